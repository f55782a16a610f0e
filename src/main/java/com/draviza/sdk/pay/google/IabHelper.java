/*
 * Every billing call goes through service(), which reads the connection that startSetup's
 * ServiceConnection stores in mService, so calls made before the service connects, or after it
 * disconnects, fail with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync each claim mAsyncOperation through flagStartAsync before any
 * work. The two background operations release it through flagEndAsync before posting their
 * listener. A purchase that reaches the store's screen keeps it claimed, together with the request
 * code, listener and item type, until a matching handleActivityResult releases it. queryInventory
 * fills one fresh PurchaseStore by running queryPurchases and then querySkuDetails for in-app
 * items, and for subscriptions only when asked.
 */
package com.draviza.sdk.pay.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): binds to it, asks what the user
 * owns and what products cost, buys through the store's purchase screen (its result comes back to
 * the buying activity's onActivityResult, which hands it to {@link #handleActivityResult}) and
 * consumes purchases. One asynchronous operation runs at a time; asynchronous operations run on
 * a background thread and call their listener back on the main thread.
 */
public class IabHelper {

    /** The billing service's bind action and the package that serves it. */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * The bind intent is limited to this package, so only that package's service can answer the
     * bind in startSetup.
     */
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * describe gives a text for each code from 0 to 8; USER_CANCELED is also the fallback code
     * when the purchase screen returns without a result and without a response code.
     */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // The helper's own result codes
    public static final int RESULT_SERVICE_CALL_FAILED = -1001;
    /**
     * These are negative, so they never collide with the service's codes 0 to 8, and describe
     * reports them through its default branch.
     */
    public static final int RESULT_BAD_RESPONSE = -1002;
    public static final int RESULT_SEND_INTENT_FAILED = -1004;

    /**
     * Passed as the item-type argument of the service calls; purchases are always bought as in-app
     * items, and subscriptions are read only when queryInventory gets a subscription list.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Sent as the API version of every service call, including the isBillingSupported check during
     * setup.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    private final Context mContext;
    /**
     * Bound to the main looper, so listeners of background operations run on the main thread
     * whatever thread started them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Gates only logDebug; logError always writes.
     */
    private boolean mDebugLog = false;

    /**
     * Set when the service connects; set back to null when asInterface gives nothing or the
     * service disconnects.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /** The asynchronous operation in progress, null when none runs. */
    private String mAsyncOperation;

    // The purchase waiting for the purchase screen's result
    private int mRequestCode;
    /**
     * Always ITEM_TYPE_INAPP as launchPurchaseFlow sets it; it is the item type given to the
     * Purchase built from the screen's result.
     */
    private String mPurchasingItemType;
    /**
     * Non-null only while a launched purchase waits for its result; handleActivityResult clears it
     * before calling it, so each purchase is reported once.
     */
    private OnPurchaseFinishedListener mPurchaseListener;

    public interface OnSetupFinishedListener {
        void onIabSetupFinished(InAppResult result);
    }

    public interface OnInventoryListener {
        /**
         * The inventory is null whenever the operation failed, because the background thread keeps
         * its initial null when queryInventory throws.
         */
        void onQueryInventoryFinished(InAppResult result, PurchaseStore inventory);
    }

    public interface OnPurchaseFinishedListener {
        /**
         * The purchase is null on every failure path; only a complete, parseable result carries
         * one.
         */
        void onIabPurchaseFinished(InAppResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, InAppResult result);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's key for the service's signatures. The purchases and their
     *                        signatures go to the SDK's server, which verifies them, so the helper
     *                        checks no signature itself (the SDK passes none).
     */
    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // that made it.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds to the billing service and asks whether it supports in-app items. The listener is
     * called on the main thread.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The connection is kept in a field so the same object stays attached to the binding that
        // bindService makes below.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(binder);
                // asInterface gives null for a null binder; setup then reports billing as
                // unavailable rather than failing later inside service().
                if (mService == null) {
                    listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device"));
                    return;
                }
                try {
                    // Only in-app support is checked; a device that supports in-app items but not
                    // subscriptions still finishes setup with OK.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(result(response, "Error checking for billing v3 support"));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new InAppResult(RESULT_SERVICE_CALL_FAILED,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        // When binding fails, the listener is called at once on the caller's thread instead of
        // later on the main thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Reads the owned in-app items and their details on a background thread; the listener is
     * called on the main thread.
     */
    public void queryInventoryAsync(final OnInventoryListener listener) throws IabAsyncInProgressException {
        // Throws before any thread starts when another operation holds the flag, so a rejected
        // call leaves the running operation untouched.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                InAppResult result = new InAppResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                PurchaseStore inventory = null;
                try {
                    // Reads owned in-app items and their details only; with no subscription list,
                    // subscriptions are skipped.
                    inventory = queryInventory(true, null, null);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The flag is released before the listener is posted, so the listener may start
                // the next operation right away.
                flagEndAsync();
                final InAppResult finalResult = result;
                final PurchaseStore finalInventory = inventory;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the owned items and, when querySkuDetails is set, the details of those items and of
     * the skus named. Subscriptions are read only when moreSubsSkus is given. Blocks on the
     * service.
     */
    public PurchaseStore queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                        List<String> moreSubsSkus) throws IabException {
        PurchaseStore inventory = new PurchaseStore();
        // Owned items are read first because querySkuDetails asks for the details of the skus this
        // step stored.
        queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (querySkuDetails) {
            querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
        }
        if (moreSubsSkus != null) {
            queryPurchases(inventory, ITEM_TYPE_SUBS);
            if (querySkuDetails) {
                querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
            }
        }
        return inventory;
    }

    /**
     * Asks the service for a buy intent and starts the store's purchase screen for a result with
     * the given request code. The listener is called from {@link #handleActivityResult}, or at
     * once when the purchase cannot start.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Claimed here and released on every failure path below; after a successful launch only
        // handleActivityResult releases it.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);
        InAppResult failure;
        try {
            Bundle answer = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // responseCode counts a missing RESPONSE_CODE as OK, so a missing buy intent is
            // checked separately.
            int response = responseCode(answer);
            PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                failure = result(response, "Unable to buy item");
            } else if (buyIntent == null) {
                failure = new InAppResult(RESULT_BAD_RESPONSE, "No buy intent in the service's answer.");
            } else {
                // The waiting-purchase state is stored before the screen starts, so a result that
                // arrives quickly still finds its request code and listener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = ITEM_TYPE_INAPP;
                logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IabException e) {
            failure = e.getResult();
        } catch (RemoteException e) {
            failure = new InAppResult(RESULT_SERVICE_CALL_FAILED, "Remote exception while starting purchase flow");
        } catch (IntentSender.SendIntentException e) {
            // The listener was already stored when startIntentSenderForResult threw; clearing it
            // stops a later handleActivityResult with this request code from reporting the
            // purchase a second time.
            mPurchaseListener = null;
            failure = new InAppResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        flagEndAsync();
        logError("Purchase of " + sku + " failed: " + failure);
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Hands the purchase screen's result to the purchase listener. Returns false when the result
     * is not the one the purchase in progress waits for.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return leaves all state as it is, so the activity can pass every result here and
        // handle the ones it gets back itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Released before any listener call, so each of the outcomes below frees the helper for
        // the next operation.
        flagEndAsync();

        if (data == null) {
            logError("Null data in purchase result.");
            listener.onIabPurchaseFinished(new InAppResult(RESULT_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so the result code and the two data extras
        // decide the outcome.
        int response = responseCode(data.getExtras());
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new InAppResult(RESULT_BAD_RESPONSE,
                        "Purchase data or signature missing in purchase result."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new InAppResult(RESULT_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return true;
            }
            logDebug("Purchase successful: " + purchase);
            listener.onIabPurchaseFinished(new InAppResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(result(response, "Problem purchasing item"), null);
        } else {
            // The purchase screen was left without paying
            int code = response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED;
            // Example: the user backs out, resultCode is Activity.RESULT_CANCELED (0) and the
            // intent has no RESPONSE_CODE, so response is 0 and the reported code is 1, "Purchase
            // not completed (activity result 0): User canceled".
            listener.onIabPurchaseFinished(result(code, "Purchase not completed (activity result " + resultCode + ")"), null);
        }
        return true;
    }

    /**
     * Consumes the purchase on a background thread; the listener is called on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // Claimed on the caller's thread before the worker starts, so two consumes cannot overlap.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                InAppResult result;
                try {
                    consume(purchase);
                    result = new InAppResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Released on both the success and the IabException path before the listener is
                // posted.
                flagEndAsync();
                final InAppResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void consume(Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // A purchase without a token fails here, before any call to the service.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(RESULT_BAD_RESPONSE, "Purchase is missing its token, sku: " + purchase.getSku());
        }
        try {
            logDebug("Consuming sku: " + purchase.getSku() + ", token: " + token);
            int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(result(response, "Error consuming sku " + purchase.getSku()));
            }
        } catch (RemoteException e) {
            throw new IabException(RESULT_SERVICE_CALL_FAILED, "Remote exception while consuming. Purchase: " + purchase);
        }
    }

    private void queryPurchases(PurchaseStore inventory, String itemType) throws IabException {
        String continuationToken = null;
        try {
            // The first page is asked for with a null continuation token; each answer's token asks
            // for the next page until the token is null or empty.
            do {
                Bundle answer = service().getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
                int response = responseCode(answer);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(result(response, "Error refreshing inventory (querying owned items)"));
                }
                ArrayList<String> purchaseData = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // Purchase data and signatures are paired by index, so lists of different lengths
                // are rejected rather than mismatched.
                if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
                    throw new IabException(RESULT_BAD_RESPONSE, "Owned items answer lacks its data or signature list.");
                }
                for (int i = 0; i < purchaseData.size(); i++) {
                    Purchase purchase = new Purchase(itemType, purchaseData.get(i), signatures.get(i));
                    logDebug("Owned: " + purchase);
                    // Purchases from earlier pages are already stored when a later page fails, but
                    // the exception drops the whole store, since queryInventory returns nothing.
                    inventory.addPurchase(purchase);
                }
                continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            throw new IabException(RESULT_SERVICE_CALL_FAILED, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
    }

    private void querySkuDetails(PurchaseStore inventory, String itemType, List<String> moreSkus) throws IabException {
        // Example: owned skus [a] and moreSkus [a, b] give the query list [a, b]; a sku already
        // listed is not added again.
        ArrayList<String> skus = new ArrayList<>(inventory.getSkusByItemType(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With no skus at all, the service is not called and the store gets no details.
        if (skus.isEmpty()) {
            return;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle answer = service().getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            int response = responseCode(answer);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(result(response, "Error refreshing inventory (querying prices of items)"));
            }
            ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
            if (details == null) {
                throw new IabException(RESULT_BAD_RESPONSE, "Sku details answer lacks its details list.");
            }
            for (String json : details) {
                ProductDetails productDetails = new ProductDetails(itemType, json);
                logDebug("Got sku details: " + productDetails);
                inventory.addSkuDetails(productDetails);
            }
        } catch (RemoteException e) {
            throw new IabException(RESULT_SERVICE_CALL_FAILED, "Remote exception while querying sku details.");
        } catch (JSONException e) {
            throw new IabException(RESULT_BAD_RESPONSE, "Error parsing JSON response while querying sku details.");
        }
    }

    private IInAppBillingService service() throws IabException {
        // The field is read once, so the value checked for null is the one returned even if a
        // disconnect clears mService meanwhile.
        IInAppBillingService service = mService;
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        }
        return service;
    }

    /**
     * Synchronized with flagEndAsync, so the check and the claim on mAsyncOperation happen
     * together when threads race.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        // Clears whichever operation holds the flag; it does not check that the caller is that
        // operation.
        mAsyncOperation = null;
    }

    /** The service's response code in an answer or result; the service may leave it out on success. */
    private static int responseCode(Bundle bundle) {
        // Checking for Number accepts the code whether the bundle stores it as an Integer or a
        // Long; a null bundle or a missing code gives OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static InAppResult result(int response, String message) {
        // Example: result(7, "Unable to buy item") gives the message "Unable to buy item: Item
        // already owned" with code 7.
        return new InAppResult(response, message + ": " + describe(response));
    }

    private static String describe(int response) {
        switch (response) {
            case BILLING_RESPONSE_RESULT_OK:
                return "OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "User canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return "Service unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "Billing unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "Item is not available";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "Developer error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "Item already owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "Item not owned";
            default:
                // Example: the helper's own code -1001 has no case here and is described as
                // "Unknown response -1001".
                return "Unknown response " + response;
        }
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    private void logError(String message) {
        Log.e(TAG, message);
    }
}
