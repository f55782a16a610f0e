/*
 * Parses the product JSON once, at construction, into final fields. The getters only return those
 * stored values, and toString shows the item type beside the raw JSON.
 */
package com.draviza.sdk.pay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details (sku details) as the billing service describes them.
 */
public class ProductDetails {
    private final String itemType;
    private final String json;
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;

    public ProductDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = json;
        // new JSONObject throws JSONException when the text is not a JSON object. After that,
        // every field uses opt*, so a missing key gives "" for strings and 0 for priceAmountMicros
        // instead of failing.
        JSONObject object = new JSONObject(json);
        sku = object.optString("productId");
        price = object.optString("price");
        // The amount is in millionths of the currency unit, so 1990000 stands for 1.99 in
        // priceCurrencyCode.
        priceAmountMicros = object.optLong("price_amount_micros");
        priceCurrencyCode = object.optString("price_currency_code");
        title = object.optString("title");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "ProductDetails(type:" + itemType + "):" + json;
    }
}
