/*
 * Stand-in for OneStore's in-app purchase plugin (com.skplanet.dodo.IapPlugin of the OneStore
 * IAP SDK), which opens the store's payment screen and answers through a RequestCallback. No store
 * runs here, so a payment request answers UNPAID: onError with ERROR_USER_CANCELED, as when the user
 * leaves the payment screen. Answers come on the main thread, after the request returns.
 *
 * A test may call setPaid(true): a request then answers onResponse with the store's purchase
 * result as JSON (result code "0000", a transaction id, a receipt, the product with its price,
 * and the request identifier, the time of the request in milliseconds), which
 * helper.ConverterFactory parses into pdu.Response.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IapPlugin {

    public static final String DEVELOPMENT_MODE = "development";
    public static final String RELEASE_MODE = "release";

    /** The stand-in's code for a payment the user did not make. */
    public static final String ERROR_USER_CANCELED = "9100";
    public static final String RESULT_CODE_SUCCESS = "0000";

    /** The price, in KRW, the stand-in gives every product it sells. */
    private static final int PRICE = 1100;

    private static volatile boolean paid = false;

    /** Tests only: true makes payment requests end paid, false (the default) makes them end unpaid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqid, String errcode, String errmsg);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    private final String mode;

    private IapPlugin(Context context, String mode) {
        this.context = context;
        this.mode = mode;
    }

    /** mode: DEVELOPMENT_MODE or RELEASE_MODE. */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin(context, mode);
    }

    /**
     * Asks the store to sell productId of appId; tid is the seller's order number and bpInfo the
     * seller's extra data, both kept in the receipt.
     */
    public void sendPaymentRequest(String appId, String productId, String productName, String tid, String bpInfo,
                                   final RequestCallback callback) {
        final String identifier = String.valueOf(System.currentTimeMillis());
        if (!paid) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(identifier, ERROR_USER_CANCELED, "The payment was canceled by the user.");
                }
            });
            return;
        }
        final String content;
        try {
            String txid = "TX" + identifier + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
            JSONObject receipt = new JSONObject();
            receipt.put("appid", appId);
            receipt.put("product_id", productId);
            receipt.put("txid", txid);
            receipt.put("tid", tid);
            receipt.put("bp_info", bpInfo);
            receipt.put("purchase_time", identifier);
            receipt.put("mode", mode);

            JSONObject product = new JSONObject();
            product.put("id", productId);
            product.put("name", productName);
            product.put("price", PRICE);
            JSONArray products = new JSONArray();
            products.put(product);

            JSONObject result = new JSONObject();
            result.put("code", RESULT_CODE_SUCCESS);
            result.put("message", "purchase success");
            result.put("txid", txid);
            result.put("receipt", Base64.encodeToString(receipt.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            result.put("product", products);

            JSONObject response = new JSONObject();
            response.put("identifier", identifier);
            response.put("result", result);
            content = response.toString();
        } catch (JSONException e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(identifier, "9999", "Failed to build the purchase result.");
                }
            });
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(content.getBytes(StandardCharsets.UTF_8)));
            }
        });
    }

    /** Releases the plugin; the caller makes no request after it. */
    public void exit() {
        context = null;
    }
}
