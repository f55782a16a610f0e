/*
 * Drives the payment flows end to end: PlatformDraviza.pay or DraviZaSdk.pay opens
 * GooglePayActivity, which creates an order on the class-wide server and buys through the billing
 * service bound by the test or through IapPlugin. The outcome of each pay is read from the base
 * class's events list as the first "7:" or "8:" entry. Orders are read from the server starting at
 * a count taken before each test, and payments not yet verified are read from AccountStore. Tests
 * must log in, and submit a role where the order should carry one, before they pay. A billing
 * service is bound only where the test needs it. The paid flags on BillingServiceStandIn and
 * IapPlugin decide whether a purchase succeeds, and they are reset after every test.
 */
package com.draviza.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.google.IabHelper;
import com.draviza.sdk.pay.google.InAppResult;
import com.draviza.sdk.pay.google.Purchase;
import com.draviza.sdk.pay.google.PurchaseStore;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.ui.MAPIAccountActivity;
import com.draviza.sdk.util.AccountStore;
import com.game.example.GameTestBase;
import com.game.platform.PlatformDraviza;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The pay jobs: PlatformDraviza.pay -> DraviZaSdk.pay -> GooglePayActivity against the server
 * stand-in and the billing stand-ins, and DraviZaService uploading the payments kept as pending.
 */
public class PayJobsTest extends GameTestBase {

    /**
     * The orders are expected to record this exact value as their notifyUrl.
     */
    static final String NOTIFY_URL = "http://127.0.0.1/notify";

    protected Application app;
    /**
     * Filled by the event 7 receiver. For a Google pay, the model's data is the Purchase.
     */
    protected final List<ResultModel> paid = new ArrayList<>();
    /**
     * The server's order count when the test started. orders() skips everything before it.
     */
    private int ordersBefore;
    private final SDKEventReceiver paidRecorder = new SDKEventReceiver() {
        // Event 7 is the one the tests read as success ("7:0:...").
        @Subscribe(event = 7) void paySuccess(ResultModel r) { paid.add(r); }
    };

    @Before
    public void startPay() {
        app = RuntimeEnvironment.getApplication();
        // The server serves the whole class, so earlier tests' orders are already there.
        ordersBefore = server.getOrders().size();
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(paidRecorder);
    }

    @After
    public void stopPay() {
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(paidRecorder);
        // Resets both paid flags so that no later test starts with purchases that succeed.
        BillingServiceStandIn.setPaid(false);
        IapPlugin.setPaid(false);
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void missingPayParamsEndInEvent8AndCloseTheScreen() throws Exception {
        // An empty cp order id counts as missing in the same way as the null product id below.
        PlatformDraviza.pay(5, "", 99, "Gems", "gems_100", "u1", "Hero", "10", "s1", "Server 1", NOTIFY_URL);
        assertParamError(launchNext(game, GooglePayActivity.class), "CP_ORDER_ID");
        PlatformDraviza.pay(5, "cp-1", 99, "Gems", null, "u1", "Hero", "10", "s1", "Server 1", NOTIFY_URL);
        assertParamError(launchNext(game, GooglePayActivity.class), "PRODUCT_ID");

        // The bridge always sets a pay way, so only a direct sdkPay can reach the PAY_WAY check.
        SDKParams params = params(null, "cp-1", "gems_100");
        assertParamError(sdkPay(params), "PAY_WAY");
        params = params(PayWay.PAY_WAY_ONESTORE, "cp-1", "gems_100");
        assertParamError(sdkPay(params), "ONESTORE_APP_ID");
        // An empty OneStore app id is refused just as an absent one is.
        params.put("onestore_app_id", "");
        assertParamError(sdkPay(params), "ONESTORE_APP_ID");
        // The parameter checks run before any order is created.
        assertTrue(orders().isEmpty());
    }

    @Test
    public void payWithoutLoginEndsInAccountErrorAndTheServiceSendsNothing() throws Exception {
        // A pending result saved before any login, used to see whether the pay screen passes it
        // on.
        PaymentResult kept = new PaymentResult();
        kept.setOrderNum("202601010000000001");
        AccountStore.savePaymentResult(app, kept);

        GooglePayActivity pay = payGoogle("cp-1", "gems_100");
        // With no logged-in user, the pay fails before any order is created.
        assertEquals("8:-1:account error, please login", awaitPayEvent());
        assertTrue(pay.isFinishing());
        assertTrue(orders().isEmpty());

        // the pay screen handed the kept result to the service; with no user it sends nothing,
        // and its analytics event does not stop it
        Intent upload = startedUploads().get(0);
        assertEquals(kept.getOrderNum(), upload.getStringExtra("orderNum"));
        runService(upload);
        // Idles before the check so that a late send would have had time to show.
        idle(300);
        // The result stays pending because the service had no user to send it for.
        assertEquals(1, AccountStore.getPendingPaymentResults(app).size());
    }

    @Test
    public void googleOrderWithRoleUnpaidThenReusedOrderRefused() throws Exception {
        guestLogin();
        // Submits the role so the order records role-7 and s1.
        submitRole();
        bindBilling();

        GooglePayActivity pay = payGoogle("cp-1", "gems_100");
        // Without setPaid(true), the billing answers the buy with response 1, which the pay screen
        // reports as error 500.
        assertEquals("8:500:Error purchasing: InAppResult: Unable to buy item: User canceled (response 1)", awaitPayEvent());
        assertTrue(pay.isFinishing());
        JSONObject order = orders().get(0);
        assertEquals("gems_100", order.getString("productId"));
        assertEquals("cp-1", order.getString("cpOrderNum"));
        assertEquals(NOTIFY_URL, order.getString("notifyUrl"));
        // The order's attach field holds the product id.
        assertEquals("gems_100", order.getString("attach"));
        assertEquals("role-7", order.getString("roleId"));
        assertEquals("s1", order.getString("serverId"));
        assertEquals("CREATED", order.getString("status"));

        events.clear();
        pay = payGoogle("cp-1", "gems_100");
        // The same cp order id is refused by the server with 510008, and no second order is
        // created.
        assertEquals("8:510008:創建訂單失敗", awaitPayEvent());
        assertTrue(pay.isFinishing());
        assertEquals(1, orders().size());
    }

    @Test
    public void oneStoreUnpaidThenPaid() throws Exception {
        guestLogin();
        submitRole();
        SDKParams params = params(PayWay.PAY_WAY_ONESTORE, "cp-1", "gems_100");
        params.put("onestore_app_id", "OA001");
        GooglePayActivity pay = sdkPay(params);
        // An unpaid OneStore purchase ends with the plugin's own code and message after -1.
        assertEquals("8:-1:9100:The payment was canceled by the user.", awaitPayEvent());
        assertTrue(pay.isFinishing());
        JSONObject order = orders().get(0);
        assertEquals("gems_100", order.getString("productId"));
        assertEquals("role-7", order.getString("roleId"));
        assertEquals("CREATED", order.getString("status"));

        events.clear();
        IapPlugin.setPaid(true);
        // A new cp order id is needed, since the server refuses cp-1 once it has been used.
        params.put("cp_order_id", "cp-2");
        pay = sdkPay(params);
        assertEquals("7:0:OneStore Pay success", awaitPayEvent());
        assertTrue(pay.isFinishing());
        order = orders().get(1);
        assertEquals("PAID", order.getString("status"));
        // The OneStore transaction number saved as channelOrderNum starts with "TX".
        assertTrue(order.getString("channelOrderNum").startsWith("TX"));
        // A verified payment leaves nothing pending.
        assertTrue(AccountStore.getPendingPaymentResults(app).isEmpty());
    }

    @Test
    public void googlePaidIsVerifiedConsumedAndReachesTheGame() throws Exception {
        guestLogin();
        submitRole();
        bindBilling();
        BillingServiceStandIn.setPaid(true);

        GooglePayActivity pay = payGoogle("cp-1", "gems_100");
        // The purchase screen returns RESULT_OK together with the intent the billing saved.
        handBackPurchaseScreen(pay);
        assertEquals("7:0:Google Pay success", awaitPayEvent());
        assertTrue(pay.isFinishing());
        JSONObject order = orders().get(0);
        Purchase purchase = (Purchase) paid.get(0).getData();
        assertEquals("gems_100", purchase.getSku());
        // The developer payload is the server's orderNum, which ties the purchase to its order.
        assertEquals(order.getString("orderNum"), purchase.getDeveloperPayload());
        assertEquals("PAID", order.getString("status"));
        assertEquals(purchase.getOrderId(), order.getString("channelOrderNum"));
        assertEquals(purchase.getToken(), order.getString("payToken"));
        assertTrue(AccountStore.getPendingPaymentResults(app).isEmpty());

        // consumed: the same product is bought again, not found owned
        events.clear();
        // handBackPurchaseScreen waits for a purchase screen, which appears only because the first
        // purchase was consumed.
        pay = payGoogle("cp-2", "gems_100");
        handBackPurchaseScreen(pay);
        assertEquals("7:0:Google Pay success", awaitPayEvent());
        assertEquals("PAID", orders().get(1).getString("status"));
    }

    @Test
    public void ownedPurchaseIsVerifiedAndConsumedFirst() throws Exception {
        guestLogin();
        bindBilling();
        BillingServiceStandIn.setPaid(true);
        // bought, but the purchase screen's result never came back: the purchase stays owned
        GooglePayActivity first = payGoogle("cp-1", "gems_100");
        waitFor("purchase screen", purchaseScreenOf(first));

        GooglePayActivity pay = payGoogle("cp-2", "gems_100");
        // The second pay verifies the owned purchase and delivers it without ever opening a
        // purchase screen.
        assertEquals("7:0:Google Pay success", awaitPayEvent());
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(pay).getLastIntentSenderRequest());
        List<JSONObject> orders = orders();
        assertEquals("PAID", orders.get(0).getString("status"));
        // Verification marks the first order PAID, because the owned purchase carries its
        // orderNum. The second order is left CREATED.
        assertEquals("CREATED", orders.get(1).getString("status"));
        assertEquals(orders.get(0).getString("orderNum"), ((Purchase) paid.get(0).getData()).getDeveloperPayload());

        // consumed: the next pay goes to the store's purchase screen
        events.clear();
        // Consuming the purchase freed the product, so this pay goes through the purchase screen
        // again.
        pay = payGoogle("cp-3", "gems_100");
        handBackPurchaseScreen(pay);
        assertEquals("7:0:Google Pay success", awaitPayEvent());
        assertEquals("PAID", orders().get(2).getString("status"));
    }

    @Test
    public void refusedVerificationIsKeptUploadedByTheServiceAndAfterTheNextLogin() throws Exception {
        // Kept so that player A's device can be restored later.
        String deviceA = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        guestLogin();
        bindBilling();
        BillingServiceStandIn.setPaid(true);
        // player A buys, the purchase screen's result never comes back
        GooglePayActivity first = payGoogle("cp-1", "gems_100");
        waitFor("purchase screen", purchaseScreenOf(first));
        String orderA = orders().get(0).getString("orderNum");

        // player B, on the same phone, pays: the owned purchase is A's order, which the server refuses for B
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b-" + System.nanoTime());
        guestLogin();
        // Clears the started services so that startedUploads only shows what B's pay starts.
        shadowOf(app).clearStartedServices();
        payGoogle("cp-2", "gems_100");
        // The game is still told of success: the owned purchase is consumed and delivered even
        // though the server refused to verify it.
        assertEquals("7:0:Google Pay success", awaitPayEvent());
        List<PaymentResult> pending = AccountStore.getPendingPaymentResults(app);
        assertEquals(1, pending.size());
        assertEquals(orderA, pending.get(0).getOrderNum());
        // A's order stays unpaid while the refused payment waits in the pending list.
        assertEquals("CREATED", orders().get(0).getString("status"));

        // the service uploads it with B's token: refused again, kept
        assertEquals(1, startedUploads().size());
        runService(startedUploads().get(0));
        // Waits a full second so that a send accepted by the server would have removed the entry.
        idle(1000);
        assertEquals(1, AccountStore.getPendingPaymentResults(app).size());

        // A logs in again: the login hands the pending result to the service, which the server takes
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceA);
        shadowOf(app).clearStartedServices();
        // Logging in as A again starts an upload of the pending result, and this time the server
        // accepts it.
        guestLogin();
        Intent upload = startedUploads().get(0);
        assertEquals(orderA, upload.getStringExtra("orderNum"));
        runService(upload);
        waitFor("upload", new Callable<Boolean>() {
            public Boolean call() { return AccountStore.getPendingPaymentResults(app).isEmpty(); }
        });
        assertEquals("PAID", orders().get(0).getString("status"));
    }

    // ---------------------------------------------------------------- the rules they rest on

    @Test
    public void billingUnavailableOrPurchaseScreenLeftEndInEvent8() throws Exception {
        guestLogin();
        GooglePayActivity pay = payGoogle("cp-1", "gems_100");
        // With no billing bound, the pay fails with 10001. Its order is the first one of this
        // test, which is why the next pay's order sits at index 1.
        assertEquals("8:10001:google billing unavailable", awaitPayEvent());
        assertTrue(pay.isFinishing());

        bindBilling();
        BillingServiceStandIn.setPaid(true);
        events.clear();
        pay = payGoogle("cp-2", "gems_100");
        waitFor("purchase screen", purchaseScreenOf(pay));
        // Cancelling the purchase screen ends the pay with error 500 and leaves the order unpaid.
        shadowOf(pay).callOnActivityResult(GooglePayActivity.MAPI_IN_APP_BILLING_RC, Activity.RESULT_CANCELED, new Intent());
        assertEquals("8:500:Error purchasing: InAppResult: Purchase not completed (activity result 0): User canceled (response 1)",
                awaitPayEvent());
        assertTrue(pay.isFinishing());
        assertEquals("CREATED", orders().get(1).getString("status"));
    }

    @Test
    public void unverifiedPaymentIsKeptUntilTheServerTakesIt() throws Exception {
        guestLogin();
        bindBilling();
        BillingServiceStandIn.setPaid(true);
        GooglePayActivity pay = payGoogle("cp-1", "gems_100");
        // Read before the server is stopped.
        String orderNum = orders().get(0).getString("orderNum");
        waitFor("purchase screen", purchaseScreenOf(pay));
        Intent upload;
        // The server is stopped only after the order exists, so only the verification and the
        // uploads fail.
        server.stop();
        try {
            // the server cannot take the verification: paid to the game, consumed, kept as pending
            handBackPurchaseScreen(pay);
            assertEquals("7:0:Google Pay success", awaitPayEvent());
            Purchase purchase = (Purchase) paid.get(0).getData();
            List<PaymentResult> pending = AccountStore.getPendingPaymentResults(app);
            assertEquals(1, pending.size());
            assertEquals(orderNum, pending.get(0).getOrderNum());
            assertEquals(purchase.getOrderId(), pending.get(0).getChannelOrderNum());
            assertEquals(purchase.getToken(), pending.get(0).getPayToken());
            // The pending record holds everything the upload needs: the order, the channel order
            // id, the token and the purchase's original JSON.
            assertEquals(purchase.getOriginalJson(), pending.get(0).getPayResult());
            // the product's details from the billing's answer
            assertEquals("gems_100", pending.get(0).getProductName());
            // These come from the product details the billing returned, not from the server.
            assertEquals("USD0.99", pending.get(0).getPriceText());
            upload = startedUploads().get(0);
            assertEquals(orderNum, upload.getStringExtra("orderNum"));
            // The upload intent also carries the purchase signature.
            assertEquals(purchase.getSignature(), upload.getStringExtra("signature"));

            // the service cannot upload it either: still kept
            runService(upload);
            idle(500);
            assertEquals(1, AccountStore.getPendingPaymentResults(app).size());

            // the next pay screen hands it to the service again; its order cannot be made
            shadowOf(app).clearStartedServices();
            events.clear();
            pay = payGoogle("cp-2", "gems_100");
            // Every pay screen passes the pending result on again before it tries to create its
            // own order.
            assertEquals(orderNum, startedUploads().get(0).getStringExtra("orderNum"));
            // The server is down, so the new order cannot be created and the pay ends with -1.
            assertTrue(awaitPayEvent().startsWith("8:-1:"));
            assertTrue(pay.isFinishing());
        } finally {
            // Runs even if an assertion failed, so the later tests still have a server.
            server.start();
        }
        // Starts the SDK again for region 000082 before the final upload.
        initSdk("000082");
        runService(upload);
        waitFor("upload", new Callable<Boolean>() {
            public Boolean call() { return AccountStore.getPendingPaymentResults(app).isEmpty(); }
        });
        assertEquals("PAID", orders().get(0).getString("status"));
        // The failed second pay created no order.
        assertEquals(1, orders().size());
    }

    @Test
    public void inventoryIsFilledFromTheBillingAnswers() throws Exception {
        BillingServiceStandIn billing = bindBilling();
        // The same binder IabHelper binds to, called directly to buy and consume.
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(billing.onBind(null));
        BillingServiceStandIn.setPaid(true);
        // With paid set, this buy leaves gems_100 owned with the developer payload "order-1".
        store.getBuyIntent(3, app.getPackageName(), "gems_100", IabHelper.ITEM_TYPE_INAPP, "order-1");
        IabHelper helper = new IabHelper(app, null);
        final List<InAppResult> setup = new ArrayList<>();
        helper.startSetup(new IabHelper.OnSetupFinishedListener() {
            public void onIabSetupFinished(InAppResult result) { setup.add(result); }
        });
        // Setup runs asynchronously and reports through the listener, so the test idles before
        // checking.
        idle(100);
        assertTrue(setup.get(0).isSuccess());

        // Queries the owned items together with details for coins_10, which is asked for even
        // though it is not owned.
        PurchaseStore inventory = helper.queryInventory(true, Arrays.asList("coins_10"), null);
        Purchase owned = inventory.getPurchase("gems_100");
        assertEquals("order-1", owned.getDeveloperPayload());
        assertEquals(IabHelper.ITEM_TYPE_INAPP, owned.getItemType());
        assertFalse(inventory.hasPurchase("coins_10"));
        // The owned product's details come back along with the extra product's.
        assertEquals("gems_100", inventory.getSkuDetails("gems_100").getTitle());
        // Prices are in micros, so 990000 is 0.99 (990000 / 1000000) in the store's currency.
        assertEquals(990000L, inventory.getSkuDetails("coins_10").getPriceAmountMicros());
        // A query made without details returns none, even for an owned product.
        assertFalse(helper.queryInventory(false, null, null).hasSkuDetails("gems_100"));

        store.consumePurchase(3, app.getPackageName(), owned.getToken());
        // Once consumed, the product no longer appears as owned.
        assertFalse(helper.queryInventory(false, null, null).hasPurchase("gems_100"));
    }

    // ---------------------------------------------------------------- helpers

    /** The orders this test made on the server stand-in (one server serves the whole class). */
    protected List<JSONObject> orders() {
        List<JSONObject> all = server.getOrders();
        // A view of the shared list from the baseline on. Index 0 is this test's first order.
        return all.subList(ordersBefore, all.size());
    }

    /** Guest login on the login screen as a person does it (another account shown: switch first). */
    protected void guestLogin() throws Exception {
        // Clears the events so that the wait for "4:" cannot match an earlier login.
        events.clear();
        PlatformDraviza.login(1);
        ActivityController<MAPIAccountActivity> screen = track(Robolectric.buildActivity(MAPIAccountActivity.class,
                shadowOf(game).getNextStartedActivity())).setup();
        MAPIAccountActivity account = screen.get();
        // If an account is already stored, the screen shows it, and clear_btn switches to the
        // guest choice.
        if (AccountStore.getCurrentUser(app) != null) {
            account.findViewById(R.id.clear_btn).performClick();
        }
        // Grants the permission before the click so that the guest login does not stop to ask for
        // it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        account.findViewById(R.id.guest_login_btn).performClick();
        idle(100);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Guest login waits for this dialog to be confirmed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("login", eventStarting("4:"));
        assertTrue(account.isFinishing());
        // Ends the screen's lifecycle so that it does not linger into the next login.
        screen.pause().stop().destroy();
        // Clears the login's own events so that awaitPayEvent sees only the pay outcome.
        events.clear();
    }

    protected void submitRole() throws Exception {
        // Waits until the server has the role, so any order made afterwards carries role-7 and s1.
        PlatformDraviza.submitLoginInfo("loginSuccess", "role-7", "Hero", "s1", "Server 1", "10", "0");
        waitFor("role", new Callable<Boolean>() {
            public Boolean call() { return server.getLastRole() != null; }
        });
    }

    /** The host's part: the bound billing service reaches IabHelper. */
    protected BillingServiceStandIn bindBilling() {
        BillingServiceStandIn billing = Robolectric.setupService(BillingServiceStandIn.class);
        // The action and package IabHelper binds with. Any bind with this intent gets the test's
        // binder.
        Intent bind = new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(IabHelper.BILLING_SERVICE_PACKAGE, BillingServiceStandIn.class.getName()),
                billing.onBind(bind));
        return billing;
    }

    protected GooglePayActivity payGoogle(String cpOrderId, String productId) {
        PlatformDraviza.pay(5, cpOrderId, 99, "Gems", productId, "u1", "Hero", "10", "s1", "Server 1", NOTIFY_URL);
        // Amount 99 and the fixed user, role and server values. Only the cp order id and product
        // vary.
        return launchNext(game, GooglePayActivity.class);
    }

    protected static SDKParams params(String payWay, String cpOrderId, String productId) {
        SDKParams params = new SDKParams();
        // Leaving pay_way out is how the PAY_WAY check is reached.
        if (payWay != null) params.put("pay_way", payWay);
        params.put("cp_order_id", cpOrderId);
        params.put("product_id", productId);
        params.put("product_name", "Gems");
        params.put("notify_url", NOTIFY_URL);
        return params;
    }

    /** Starts the pay screen as the bridge does, with params the bridge does not set. */
    protected GooglePayActivity sdkPay(SDKParams params) {
        DraviZaSdk.defaultSdk().pay(game, params);
        return launchNext(game, GooglePayActivity.class);
    }

    /** The host's part: the store's purchase screen hands its result back to the buyer. */
    protected void handBackPurchaseScreen(GooglePayActivity pay) throws Exception {
        waitFor("purchase screen", purchaseScreenOf(pay));
        // Takes the last purchase request, whose pending intent holds the result the billing saved
        // for it.
        ShadowActivity.IntentSenderRequest request = shadowOf(pay).getLastIntentSenderRequest();
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Uses the same request code the pay screen gave, so its onActivityResult handles the
        // result as the purchase's answer.
        shadowOf(pay).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
    }

    protected static Callable<Boolean> purchaseScreenOf(final GooglePayActivity pay) {
        return new Callable<Boolean>() {
            // True once the pay screen has started the store's purchase screen through an intent
            // sender.
            public Boolean call() { return shadowOf(pay).getLastIntentSenderRequest() != null; }
        };
    }

    /** The DraviZaService intents started since the last clearStartedServices (binds are listed there too). */
    protected List<Intent> startedUploads() {
        List<Intent> uploads = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // Binds have no DraviZaService component, so this keeps only the upload starts.
            if (intent.getComponent() != null && DraviZaService.class.getName().equals(intent.getComponent().getClassName())) {
                uploads.add(intent);
            }
        }
        return uploads;
    }

    protected static void runService(Intent intent) {
        assertNotNull(intent);
        // Runs the whole service lifecycle for a single intent in this thread.
        Robolectric.buildIntentService(DraviZaService.class, intent).create().handleIntent().destroy();
    }

    protected String awaitPayEvent() throws Exception {
        waitFor("pay event", new Callable<Boolean>() {
            public Boolean call() { return payEvent() != null; }
        });
        // Reads the list again, since the first matching entry was found by the wait.
        return payEvent();
    }

    private String payEvent() {
        for (String e : events) {
            // Returns the first outcome in event order, which is why tests clear events between
            // pays.
            if (e.startsWith("7:") || e.startsWith("8:")) return e;
        }
        return null;
    }

    protected Callable<Boolean> eventStarting(final String prefix) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (String e : events) {
                    if (e.startsWith(prefix)) return true;
                }
                return false;
            }
        };
    }

    private void assertParamError(GooglePayActivity pay, String key) throws Exception {
        // Every missing key is reported as event 8 with code 50001 and the key's name.
        assertEquals("8:50001:SDKParamKey." + key + " can't be null", awaitPayEvent());
        assertTrue(pay.isFinishing());
        // Clears the events so that the next assertParamError finds only its own event.
        events.clear();
    }
}
