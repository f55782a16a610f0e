/*
 * Runs one in-app purchase through either Google Play billing or OneStore, starting with order
 * creation on the SDK server and ending with a published result event. On creation it reads the
 * serialized SDKParams and checks the required keys. It then posts an order, and both channels
 * share the returned orderNum: Google gets it as the developer payload and OneStore as the
 * request's order id. After the store reports a purchase, the receipt is posted to that order's
 * payments endpoint; if the post fails or is not confirmed, the receipt is saved and handed to a
 * background service, yet Google still consumes the item and OneStore still reports success. Every
 * path dismisses the loading dialog, publishes event 7 on success or 8 on failure, and finishes
 * the activity.
 */
package com.draviza.sdk.pay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.google.IabException;
import com.draviza.sdk.pay.google.IabHelper;
import com.draviza.sdk.pay.google.InAppResult;
import com.draviza.sdk.pay.google.ProductDetails;
import com.draviza.sdk.pay.google.Purchase;
import com.draviza.sdk.pay.google.PurchaseStore;
import com.draviza.sdk.service.DraviZaService;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DateUtils;
import com.draviza.sdk.util.LoadingDialogManager;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.pdu.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 〈activity用来支付〉
 *
 */
public class GooglePayActivity extends FragmentActivity {

    /**
     * Request code given to launchPurchaseFlow and matched in onActivityResult; it is also reused
     * as the status code published when Google billing is unavailable.
     */
    public static final int MAPI_IN_APP_BILLING_RC = 10001;
    /**
     * Read only in mPurchaseFinishedListener: true posts the receipt for server verification
     * before consuming, false consumes the purchase straight away.
     */
    private boolean needServerVerify = true;// 是否需要服务端验证
    /**
     * Turns on IabHelper debug logging in startGooglePay.
     */
    private boolean debug = true;
    private boolean consumable;// true消耗型的商品， false非消耗型的商品
    /**
     * Created only in startGooglePay, so it stays null on the OneStore path; every Google callback
     * checks it before use.
     */
    IabHelper mHelper;

    private String payWay;
    private String mProductId;
    private String mCpOrderId;
    private String notifyUrl;
    private String mCallbackInfo;
    private String mProductName;// 商品名称
    /**
     * Server order number set by createOrder; sent to Google as the developer payload and to
     * OneStore as the request's order id.
     */
    private String orderNum;

    /**
     * OneStore settings, read only when pay_way is onestore; developer mode makes the plugin run
     * in "development" instead of "release".
     */
    private String oneStoreAppId;
    private boolean oneStoreInDeveloperMode = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending receipts saved by earlier verification failures are sent to the payment service
        // again before any new purchase starts.
        handlePaymentResult();
        // Without the sdk_params extra the activity reports a parameter error and closes.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            initPay(sdkParams);
        } else {
            payParamError("支付参数错误");
        }
    }

    /**
     * Starts the payment service once for each saved pending result; a null or empty list does
     * nothing.
     */
    private void handlePaymentResult() {
        ArrayList<PaymentResult> results = AccountStore.getPendingPaymentResults(getApplicationContext());
        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                startPaymentService(results.get(i));
            }
        }
    }

    /**
     * Checks pay_way, cp_order_id and product_id in that order and stops at the first empty one
     * with a parameter error. Otherwise it stores the optional values and creates the order.
     */
    private void initPay(SDKParams sdkParams) {

        payWay = sdkParams.get("pay_way", "");
        String cpOrderId = sdkParams.get("cp_order_id", "");
        String productId = sdkParams.get("product_id", "");

        if ("".equals(payWay)) {
            LogHelper.logWithCaller("SDKParamKey.PAY_WAY can't be null");
            payParamError("SDKParamKey.PAY_WAY can't be null");
            finish();
            return;
        }
        if ("".equals(cpOrderId)) {
            LogHelper.logWithCaller("SDKParamKey.CP_ORDER_ID can't be null");
            payParamError("SDKParamKey.CP_ORDER_ID can't be null");
            finish();
            return;
        }
        if ("".equals(productId)) {
            LogHelper.logWithCaller("SDKParamKey.PRODUCT_ID can't be null");
            payParamError("SDKParamKey.PRODUCT_ID can't be null");
            finish();
            return;
        }

        // Missing optional keys default to empty strings, which are sent to the server unchanged.
        notifyUrl = sdkParams.get("notify_url", "");
        mCallbackInfo = sdkParams.get("callback_info", "");
        mProductName = sdkParams.get("product_name", "");
        mCpOrderId = cpOrderId;
        mProductId = productId;
        consumable = true; // true:消耗型的商品 false:非消耗型的商品

        if (payWay.equals(PayWay.PAY_WAY_GOOGLE)) {

        }

        // OneStore also needs its app id; the debug flag defaults to false.
        if (payWay.equals(PayWay.PAY_WAY_ONESTORE)) {
            oneStoreInDeveloperMode = sdkParams.get("bool_onestore_debug_enable", false);
            oneStoreAppId = sdkParams.get("onestore_app_id", "");
            if ("".equals(oneStoreAppId)) {
                LogHelper.logWithCaller("SDKParamKey.ONESTORE_APP_ID can't be null");
                payParamError("SDKParamKey.ONESTORE_APP_ID can't be null");
                finish();
                return;
            }
        }
        createOrder();
    }

    /**
     * Posts the order with the user's access token. The body holds the callback info, CP order id,
     * notify URL, product id, a local timestamp and, when a role is selected, its zone and role
     * ids. On success it starts the store flow chosen by payWay.
     */
    private void createOrder() {
        // The loading dialog shown here stays up until one of the success or error helpers
        // dismisses it.
        LoadingDialogManager.getInstance().showLoading(this);
        MAPIUser user = AccountStore.getCurrentUser(this);
        // Without a logged-in user there is no token to send, so the purchase fails with code -1.
        if (user == null) {
            payError(-1, "account error, please login");
            return;
        }
        String orderUrl = ApiEndpoints.getInstance().getOrdersUrl();
        Map<String, String> request = new HashMap<>();
        request.put("attach", mCallbackInfo);
        request.put("cpOrderNum", mCpOrderId);
        request.put("notifyUrl", notifyUrl);
        request.put("productId", mProductId);
        // Every order is created with the in-app product type.
        request.put("productType", "inapp");
        // Uses the device's current time in yyyy-MM-dd HH:mm:ss form.
        request.put("outCreateTime", DateUtils.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        RoleInfo roleInfo = AccountStore.getCurrentRole(this);
        // Without a selected role the server and role ids are left out of the request.
        if (roleInfo != null) {
            request.put("serverId", roleInfo.getZoneId());
            request.put("roleId", roleInfo.getRoleId());
        }

        HttpManager.getInstance().postWithAccessToken(orderUrl, request, user.getToken(), new JsonCallback() {
            @Override
            public void onError(int code, String message) {
                payError(code, message);
            }

            @Override
            public void onSuccess(JSONObject data) {
                // A missing code field reads as -1 and falls to the default branch, which reports
                // the server's desc text.
                int code = data.optInt("code", -1);
                String message = data.optString("desc");
                switch (code) {
                    case 0: {
                        JSONObject resultData = data.optJSONObject("data");
                        if (resultData != null) {
                            orderNum = resultData.optString("orderNum");
                        }
                        break;
                    }
                    // Code 510008 is reported with a fixed message instead of the server's desc.
                    case 510008: {
                        payError(code, "創建訂單失敗");
                        return;
                    }
                    default:
                        payError(code, message);
                        return;
                }
                // A code-0 reply without data.orderNum still fails, because both store flows need
                // the order number.
                if (orderNum == null || "".equals(orderNum)) {
                    payError(code, "Create Order Exception");
                } else {
                    if (payWay.equals(PayWay.PAY_WAY_GOOGLE)) {
                        startGooglePay();
                    } else if (payWay.equals(PayWay.PAY_WAY_ONESTORE)) {
                        startOneStorePay();
                    }
                }
            }
        });
    }

    /**
     * Sends the payment request through the OneStore plugin, using the order number as the
     * request's order id. A response with result code 0000 goes on to server verification. A
     * failed conversion, any other code, an empty response or a plugin error is reported as a
     * OneStore failure.
     */
    private void startOneStorePay() {
        boolean isDebug = oneStoreInDeveloperMode;
        // [필수] 개발용은 "development", 라이브용은 "release" 로 수정해야 합니다.
        String mode = isDebug ? "development" : "release";

        // Kept in a field so that onDestroy can exit the plugin.
        iapPlugin = IapPlugin.getPlugin(this, mode);

        iapPlugin.sendPaymentRequest(
                oneStoreAppId,
                mProductId,
                mProductName,
                orderNum,
                "",
                new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse response) {
                        LogHelper.logWithCaller("===== onResponse:" + response);
                        boolean validResult = false;
                        String reason = null;
                        Response purchaseData = null;

                        if (response != null && response.getContentLength() > 0) {
                            // result 데이터에 대한 Response 객채 변환 및 검증 처리 실시
                            purchaseData = ConverterFactory.getConverter().fromJson(response.getContentToString());
                            if (purchaseData == null) {
                                payErrorOneStore("invalid response data");
                                return;
                            }
                            StringBuffer strBuffer = new StringBuffer("onResponse() \n");
                            strBuffer.append("From:" + response.getContentToString()).append("\n").append("To:" + purchaseData.toString());
                            LogHelper.logWithCaller(strBuffer.toString());

                            // Only result code 0000 counts as a purchase; any other code is
                            // reported with a generic message rather than the store's own.
                            if (purchaseData.result.code.equals("0000")) {
                                validResult = true;
                            } else {
                                reason = "Failed to request to purchase a item";
                            }
                        } else {
                            reason = "response data is null";
                        }

                        if (validResult) {
                            verifyOneStorePayResult(purchaseData);
                        } else {
                            payErrorOneStore(reason);
                        }
                    }

                    @Override
                    public void onError(String errorId, String errorCode, String errorMessage) {
                        LogHelper.logWithCaller(
                                "error, identifier:" + errorId + " code:" + errorCode + " msg:" + errorMessage);
                        payErrorOneStore(errorCode + ":" + errorMessage);
                    }
                });
    }


    /**
     * 跳转Google原生支付界面。
     */
    private void startGooglePay() {
        // Setup runs asynchronously, and its listener continues by querying owned items, so a
        // purchase this product already holds is handled before a new one is launched.
        mHelper = new IabHelper(this,null);

        if (debug) {
            mHelper.enableDebugLogging(true);
        }
        mHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(InAppResult result) {
                LogHelper.logWithCaller("Setup finished. result:" + result);
                if (!result.isSuccess()) {
                    // 3: billing unavailable
                    if (result.getResponse() == 3) {
                        // Billing unavailable uses the request code as its status; other setup
                        // failures get status 500 through inAppBillingError.
                        payError(MAPI_IN_APP_BILLING_RC, "google billing unavailable");
                        return;
                    }
                    // Oh noes, there was a problem.
                    inAppBillingError("Problem setting up in-app billing: " + result);
                    return;
                }
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (mHelper == null) {
                    inAppBillingError("mHelper is null");
                    return;
                }
                try {
                    // The owned-item result arrives in mGotInventoryCallback.
                    mHelper.queryInventoryAsync(mGotInventoryCallback);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Google支付结束 回调
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Last step of the Google path: a successful consumption publishes success with the
        // Purchase attached, and a failed one is reported as a billing error.
        @Override
        public void onConsumeFinished(Purchase purchase, InAppResult result) {
            LogHelper.logWithCaller("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }
            if (result.isSuccess()) {
                paySuccess(purchase);
            } else {
                inAppBillingError("Error while consuming: " + result);
            }
            LogHelper.logWithCaller("End consumption flow.");
        }
    };

    /**
     * 获取Google已买商品信息 回调
     */
    IabHelper.OnInventoryListener mGotInventoryCallback = new IabHelper.OnInventoryListener() {
        // Chooses between an owned purchase and a new one. If the inventory already holds this
        // product, a consumable purchase is verified and then consumed instead of being bought
        // again, and a non-consumable one just closes the activity. Otherwise the purchase flow is
        // launched.
        @Override
        public void onQueryInventoryFinished(InAppResult result, PurchaseStore inventory) {
            LogHelper.logWithCaller("Query inventory finished.");

            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                inAppBillingError("Failed to query inventory: " + result);
                return;
            }
            LogHelper.logWithCaller("Query inventory was successful.");

            // Do we have the this product?
            Purchase purchase = inventory.getPurchase(mProductId);
            if (purchase != null) {
                if (consumable) {
                    // 调用支付验证，验证ok后 消耗商品
                    LogHelper.logWithCaller("==>Inventory's Purchase Verify<==");
                    // An owned purchase carries the payload of the order it was bought under, so
                    // verification addresses that earlier order, not the one just created.
                    verifyGooglePayResult(purchase);
                } else {
                    finish();
                }
            } else {
                // Start the google purchase flow
                launchGooglePurchaseFlow();
            }
        }
    };

    /**
     * 注册Google的支付回调
     */
    IabHelper.OnPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
        // Handles the outcome of the purchase UI, which IabHelper delivers after onActivityResult
        // forwards the intent.
        @Override
        public void onIabPurchaseFinished(InAppResult result, Purchase purchase) {
            LogHelper.logWithCaller("Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                inAppBillingError("mHelper is null");
                return;
            }
            if (result.isFailure()) {
                inAppBillingError("Error purchasing: " + result);
                return;
            }
            LogHelper.logWithCaller("Purchase successful.");
            // Only a purchase whose SKU matches mProductId goes on; any other SKU takes no further
            // step here.
            if (purchase.getSku().equals(mProductId)) {
                try {
                    if (consumable) {
                        if (!needServerVerify) {
                            // 服务端不验证的情况 不需要调用支付验证直接消耗商品
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } else {
                            verifyGooglePayResult(purchase);
                        }
                    }
                } catch (IabHelper.IabAsyncInProgressException e) {
                    inAppBillingError("Error consuming gas. Another async operation in progress.");
                }
            }
        }
    };

    /**
     * The order number goes in as the developer payload, which verifyGooglePayResult later reads
     * back to build the order's payments URL.
     */
    private void launchGooglePurchaseFlow() {
        try {
            // 调用Google支付的回调并且把订单号传给Google
            mHelper.launchPurchaseFlow(this, mProductId, MAPI_IN_APP_BILLING_RC, mPurchaseFinishedListener, orderNum);
        } catch (IabHelper.IabAsyncInProgressException e) {
            inAppBillingError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Set only by startOneStorePay; null on the Google path.
     */
    private IapPlugin iapPlugin;

    /**
     * 验证google支付成功情况
     *
     * @param purchase
     */
    private void verifyGooglePayResult(Purchase purchase) {
        MAPIUser user = AccountStore.getCurrentUser(this);

        Map<String, String> params = new HashMap<>();
        params.put("orderNum", purchase.getDeveloperPayload());
        params.put("payResult", purchase.getOriginalJson());
        params.put("payToken", purchase.getToken());
        params.put("signature", purchase.getSignature());
        params.put("channelOrderNum", purchase.getOrderId());

        final PaymentResult paymentResult = new PaymentResult();
        paymentResult.setOrderNum(purchase.getDeveloperPayload());
        paymentResult.setChannelOrderNum(purchase.getOrderId());
        paymentResult.setPayResult(purchase.getOriginalJson());
        paymentResult.setPayToken(purchase.getToken());
        paymentResult.setSignature(purchase.getSignature());
        paymentResult.setPayTime(purchase.getPurchaseTime());

        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(mProductId);
            // A synchronous query with details for this SKU supplies the price and title for the
            // PaymentResult; if it throws IabException those two fields stay unset.
            PurchaseStore inventory = mHelper.queryInventory(true, skuList, null);
            ProductDetails productDetails = inventory.getSkuDetails(mProductId);
            String priceText = productDetails.getPriceCurrencyCode();
            // Micros are cut to hundredths before formatting. For example, 1,990,000 micros
            // divided by 10000 gives 199, and 199/100.0 gives 1.99, so priceText reads like
            // USD1.99. An amount of 1,995,000 also gives 1.99 because the first division
            // truncates.
            long priceCount = productDetails.getPriceAmountMicros() / 10000L;
            paymentResult.setPriceText(priceText + priceCount / 100.0);
            paymentResult.setProductName(productDetails.getTitle());
        } catch (IabException e) {
            e.printStackTrace();
        }

        String verifyUrl = ApiEndpoints.getInstance().getOrdersBaseUrl() + purchase.getDeveloperPayload() + "/payments";
        HttpManager.getInstance().postWithAccessToken(verifyUrl, params, user.getToken(), new JsonCallback() {
            @Override
            public void onError(int code, String message) {
                AccountStore.savePaymentResult(GooglePayActivity.this, paymentResult);
                startPaymentService(paymentResult);
                startConsume(purchase);
            }

            @Override
            public void onSuccess(JSONObject data) {
                int code = data.optInt("code", -1);
                switch (code) {
                    case 0: {
                        // This local orderNum shadows the field and is used only to check that the
                        // reply names an order.
                        String orderNum = null;
                        JSONObject resultData = data.optJSONObject("data");
                        if (resultData != null) {
                            orderNum = resultData.optString("orderNum");
                        }
                        if (orderNum == null || "".equals(orderNum)) {
                            AccountStore.savePaymentResult(GooglePayActivity.this, paymentResult);
                            startPaymentService(paymentResult);
                        }
                        // 继续消耗掉这项商品
                        startConsume(purchase);
                        break;
                    }
                    default:
                        AccountStore.savePaymentResult(GooglePayActivity.this, paymentResult);
                        startPaymentService(paymentResult);
                        // 继续消耗掉这项商品
                        startConsume(purchase);
                        break;
                }
            }
        });
    }

    /**
     * 验证OneStore支付成功结果
     *
     * @param response
     */
    private void verifyOneStorePayResult(Response response) {
        MAPIUser user = AccountStore.getCurrentUser(this);
        Map<String, String> params = new HashMap<>();
        params.put("orderNum", orderNum);
        params.put("channelOrderNum", response.result.txid);
        params.put("payResult", response.result.receipt);
        final PaymentResult paymentResult = new PaymentResult();
        paymentResult.setOrderNum(orderNum);
        paymentResult.setChannelOrderNum(response.result.txid);
        // payToken and signature are never set on this path, so the service receives null for
        // those extras.
        paymentResult.setPayResult(response.result.receipt);
        // only the first product is taken
        for (Response.Product product : response.result.product) {
            paymentResult.setPriceText("KRW" + product.price);
            paymentResult.setProductName(product.name);
            // Pay time is the response identifier parsed as a long. Price, name and pay time are
            // set only when the response lists at least one product.
            paymentResult.setPayTime(Long.parseLong(response.identifier));
            break;
        }

        String verifyUrl = ApiEndpoints.getInstance().getOrdersBaseUrl() + orderNum + "/payments";
        HttpManager.getInstance().postWithAccessToken(verifyUrl, params, user.getToken(), new JsonCallback() {
            @Override
            public void onError(int code, String message) {
                AccountStore.savePaymentResult(GooglePayActivity.this, paymentResult);
                startPaymentService(paymentResult);
                // Even after a transport error, success is published once the receipt has been
                // handed to the service.
                paySuccessOneStore();
            }

            @Override
            public void onSuccess(JSONObject data) {
                int code = data.optInt("code", -1);
                switch (code) {
                    case 0: {
                        String orderNum = null;
                        JSONObject resultData = data.optJSONObject("data");
                        if (resultData != null) {
                            orderNum = resultData.optString("orderNum");
                        }
                        if (orderNum == null || "".equals(orderNum)) {
                            AccountStore.savePaymentResult(GooglePayActivity.this, paymentResult);
                            startPaymentService(paymentResult);
                        }
                        break;
                    }
                    default:
                        AccountStore.savePaymentResult(GooglePayActivity.this, paymentResult);
                        startPaymentService(paymentResult);
                        break;
                }
                paySuccessOneStore();
            }
        });
    }

    /**
     * Sends only the order number, receipt, token, signature and channel order id; price, product
     * name and pay time stay in the saved PaymentResult.
     */
    private void startPaymentService(PaymentResult paymentResult) {
        Intent intent = new Intent(this, DraviZaService.class);
        intent.setAction("handle_payment_result_action");
        intent.putExtra("orderNum", paymentResult.getOrderNum());
        intent.putExtra("payResult", paymentResult.getPayResult());
        intent.putExtra("payToken", paymentResult.getPayToken());
        intent.putExtra("signature", paymentResult.getSignature());
        intent.putExtra("channelOrderNum", paymentResult.getChannelOrderNum());
        startService(intent);
    }

    /**
     * The consumption result arrives in mConsumeFinishedListener; a missing or busy helper ends
     * the flow as a billing error.
     */
    private void startConsume(Purchase purchase) {
        if (mHelper == null) {
            inAppBillingError("mHelper is null");
            return;
        }
        try {
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            inAppBillingError("Error consuming. Another async operation in progress.");
        }
    }

    /**
     * The failure helpers differ only in status: 50001 for bad parameters, 500 for billing errors,
     * the given code for server or setup errors, and ResultModel's fail code for OneStore. Each
     * one publishes event 8 and finishes.
     */
    private void payParamError(String message) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(50001);
        resultModel.setMsg(message);
        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    private void inAppBillingError(String message) {
        LoadingDialogManager.getInstance().dismissLoading();
        LogHelper.logWithCaller("Google in app billing Error: " + message);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(500);
        resultModel.setMsg(message);
        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    private void payError(int code, String message) {
        LoadingDialogManager.getInstance().dismissLoading();
        LogHelper.logWithCaller("app billing Error: " + message);
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(code);
        resultModel.setMsg(message);
        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    private void payErrorOneStore(String message) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel resultModel = new ResultModel();
        resultModel.setFailCode();
        resultModel.setMsg(message);
        EventPublisher.instance().publish(8, resultModel);
        finish();
    }

    /**
     * Publishes event 7 with the consumed Purchase as data.
     */
    private void paySuccess(Purchase purchase) {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("Google Pay success");
        resultModel.setData(purchase);
        EventPublisher.instance().publish(7, resultModel);
        finish();
    }

    /**
     * Same as paySuccess but with no data attached.
     */
    private void paySuccessOneStore() {
        LoadingDialogManager.getInstance().dismissLoading();
        ResultModel resultModel = new ResultModel();
        resultModel.setStatusCode(0);
        resultModel.setMsg("OneStore Pay success");
        EventPublisher.instance().publish(7, resultModel);
        finish();
    }

    /**
     * Only the billing request code is forwarded, and only once the helper exists. For a non-OK
     * result that has data, payWay and the order ids are added as cancel_ extras before IabHelper
     * reads the intent, so that intent carries the order context.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MAPI_IN_APP_BILLING_RC:
                if (mHelper != null) {
                    if (resultCode != RESULT_OK && data != null) {
                        data.putExtra("cancel_payWay", payWay);
                        data.putExtra("cancel_cpOrderNum", mCpOrderId);
                        data.putExtra("cancel_orderNum", orderNum);
                        data.putExtra("cancel_productId", mProductId);
                    }
                    mHelper.handleActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The plugin exists only after startOneStorePay, so Google purchases skip this step.
        if (iapPlugin != null) {
            iapPlugin.exit();
        }
    }
}
