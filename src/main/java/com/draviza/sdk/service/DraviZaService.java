/*
 * IntentService that handles intents on its worker thread. For the "handle_payment_result_action"
 * action, it rebuilds a PaymentResult from five string extras and posts it to the order's payments
 * endpoint. It then logs a Firebase Analytics event carrying device details. The report is posted
 * only when AccountStore has a current user. The stored payment result is removed from
 * AccountStore only when the server answers code 0 with a non-empty data.orderNum; in every other
 * case it stays stored. The analytics event is logged whether or not a user exists.
 */
package com.draviza.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.draviza.sdk.api.ApiEndpoints;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.lib.network.HttpManager;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class DraviZaService extends IntentService{

    public DraviZaService(){
        super("DraviZaService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // The constant is compared first, so a null action simply fails the match. Any other
        // action is ignored.
        if ("handle_payment_result_action".equals(intent.getAction())) {
            PaymentResult result = new PaymentResult();
            result.setSignature(intent.getStringExtra("signature"));
            result.setPayToken(intent.getStringExtra("payToken"));
            result.setPayResult(intent.getStringExtra("payResult"));
            result.setChannelOrderNum(intent.getStringExtra("channelOrderNum"));
            result.setOrderNum(intent.getStringExtra("orderNum"));

            handlePaymentResult(result);

            // Device lookups and analytics are wrapped so that any exception there only prints a
            // stack trace and does not fail the intent.
            try{
                Bundle bundle = new Bundle();
                bundle.putString("PackageName", DeviceInfo.getAppPackageName(this));
                bundle.putString("DeviceId", ApiEndpoints.getInstance().getGameInfo().getDeviceId());
                // The OS release and the model both get an "Android " prefix. For example, release
                // 9 becomes "Android 9".
                bundle.putString("Version", "Android " + Build.VERSION.RELEASE);
                bundle.putString("Model", "Android " + Build.MODEL);
                bundle.putString("Brand", Build.BRAND);
                bundle.putString("NetWork", DeviceInfo.getNetworkType(this));
                bundle.putString("Language", Locale.getDefault().getLanguage());

                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                firebaseAnalytics.logEvent("loseOrder", bundle);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void handlePaymentResult(final PaymentResult result) {
        // Without a signed-in user nothing is posted, and the stored payment result is left in
        // place.
        MAPIUser user = AccountStore.getCurrentUser(this);
        if (user != null) {
            HashMap<String, String > parameters = new HashMap<>();
            parameters.put("orderNum", result.getOrderNum());
            parameters.put("payResult", result.getPayResult());
            parameters.put("payToken", result.getPayToken());
            parameters.put("signature", result.getSignature());
            parameters.put("channelOrderNum", result.getChannelOrderNum());
            String urlHead = ApiEndpoints.getInstance().getOrdersBaseUrl();
            // Order number "A1" gives the base orders URL followed by "A1/payments".
            String url = urlHead + result.getOrderNum() + "/payments";
            HttpManager.getInstance().postWithAccessToken(url, parameters, user.getToken(), new JsonCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A reply without "code" defaults to -1 and takes the default branch, which
                    // does nothing.
                    int code = jsonObject.optInt("code", -1);
                    LogHelper.logWithCaller("handlePaymentResult=" + jsonObject.toString());
                    switch (code) {
                        case 0:
                            JSONObject data = jsonObject.optJSONObject("data");
                            String orderNum = null;
                            if (data != null) {
                                orderNum = data.optString("orderNum");
                            }

                            // optString returns "" for a missing key, so both null and empty are
                            // checked. A code-0 reply without data.orderNum therefore keeps the
                            // stored result.
                            if (orderNum != null && !"".equals(orderNum)) {
                                AccountStore.removePaymentResult(getApplicationContext(), result);
                            }
                            break;

                        default:
                            break;
                    }
                }

                @Override
                public void onError(int code, String errorMessage) {

                }
            });
        }
    }

    @Override
    public void onCreate() {
        LogHelper.logWithCaller("DraviZa Service onCreate");
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        LogHelper.logWithCaller("DraviZa Service onDestroy");
        super.onDestroy();
    }
}
