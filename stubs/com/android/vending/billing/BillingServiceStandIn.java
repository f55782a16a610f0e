/*
 * Stand-in for Google Play's in-app billing service (the Play Store app's service that
 * IabHelper binds to with action "com.android.vending.billing.InAppBillingService.BIND" in
 * package "com.android.vending"). No store runs here, so this service answers UNPAID: billing is
 * supported, nothing is owned, product details are made for the skus asked, and a buy ends with
 * the user not paying (getBuyIntent answers RESPONSE_CODE 1, user canceled).
 *
 * A test may call setPaid(true). A buy then makes a real purchase (JSON with orderId, packageName,
 * productId, purchaseTime, purchaseState, developerPayload, purchaseToken, signed with SHA1withRSA
 * by a key of this stand-in) that is owned from then on: getPurchases lists it until
 * consumePurchase removes it. The BUY_INTENT is a PendingIntent for the store's purchase screen;
 * the intent it wraps carries the extras that screen hands back as its result (RESPONSE_CODE,
 * INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE), so the host side of a test hands that intent to the
 * buyer's onActivityResult with RESULT_OK.
 *
 * The binder comes from onBind (build the service with Robolectric.setupService); owned purchases
 * live as long as the service instance.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends Service {

    public static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The price the stand-in gives every product it is asked about. */
    private static final String PRICE = "$0.99";
    private static final long PRICE_AMOUNT_MICROS = 990000L;
    private static final String PRICE_CURRENCY = "USD";

    private static volatile boolean paid = false;
    private static KeyPair signingKey;

    /** Owned purchases keyed by purchase token, in the order they were bought. */
    private final Map<String, OwnedPurchase> owned = new LinkedHashMap<>();
    private int buyRequests = 0;

    /** Tests only: true makes buys end paid, false (the default) makes them end unpaid. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion < 3) {
                return RESULT_BILLING_UNAVAILABLE;
            }
            return isKnownType(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (!isKnownType(type) || skus == null) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<>();
            try {
                for (String sku : skus) {
                    JSONObject json = new JSONObject();
                    json.put("productId", sku);
                    json.put("type", type);
                    json.put("price", PRICE);
                    json.put("price_amount_micros", PRICE_AMOUNT_MICROS);
                    json.put("price_currency_code", PRICE_CURRENCY);
                    json.put("title", sku);
                    json.put("description", sku);
                    details.add(json.toString());
                }
            } catch (JSONException e) {
                answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                return answer;
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle answer = new Bundle();
            if (!isKnownType(type)) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            if (!paid) {
                answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return answer;
            }
            synchronized (owned) {
                for (OwnedPurchase purchase : owned.values()) {
                    if (purchase.packageName.equals(packageName) && purchase.sku.equals(sku)) {
                        answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                        return answer;
                    }
                }
                OwnedPurchase purchase;
                try {
                    purchase = buy(packageName, sku, type, developerPayload);
                } catch (JSONException | GeneralSecurityException e) {
                    answer.putInt("RESPONSE_CODE", RESULT_ERROR);
                    return answer;
                }
                owned.put(purchase.token, purchase);

                Intent screen = new Intent(PURCHASE_SCREEN_ACTION);
                screen.setPackage("com.android.vending");
                screen.putExtra("RESPONSE_CODE", RESULT_OK);
                screen.putExtra("INAPP_PURCHASE_DATA", purchase.json);
                screen.putExtra("INAPP_DATA_SIGNATURE", purchase.signature);
                PendingIntent buyIntent = PendingIntent.getActivity(BillingServiceStandIn.this, buyRequests,
                        screen, PendingIntent.FLAG_IMMUTABLE);
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT", buyIntent);
                return answer;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            if (!isKnownType(type)) {
                answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (OwnedPurchase purchase : owned.values()) {
                    if (purchase.packageName.equals(packageName) && purchase.type.equals(type)) {
                        items.add(purchase.sku);
                        data.add(purchase.json);
                        signatures.add(purchase.signature);
                    }
                }
            }
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                OwnedPurchase purchase = owned.get(purchaseToken);
                if (purchase == null || !purchase.packageName.equals(packageName)) {
                    return RESULT_ITEM_NOT_OWNED;
                }
                owned.remove(purchaseToken);
                return RESULT_OK;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private OwnedPurchase buy(String packageName, String sku, String type, String developerPayload)
            throws JSONException, GeneralSecurityException {
        long now = System.currentTimeMillis();
        buyRequests++;
        OwnedPurchase purchase = new OwnedPurchase();
        purchase.packageName = packageName;
        purchase.sku = sku;
        purchase.type = type;
        purchase.token = UUID.randomUUID().toString().replace("-", "");
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + now + "-" + buyRequests);
        json.put("packageName", packageName);
        json.put("productId", sku);
        json.put("purchaseTime", now);
        json.put("purchaseState", 0);
        json.put("developerPayload", developerPayload == null ? "" : developerPayload);
        json.put("purchaseToken", purchase.token);
        purchase.json = json.toString();
        purchase.signature = sign(purchase.json);
        return purchase;
    }

    private static synchronized String sign(String data) throws GeneralSecurityException {
        if (signingKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private static class OwnedPurchase {
        String packageName;
        String sku;
        String type;
        String token;
        String json;
        String signature;
    }
}
