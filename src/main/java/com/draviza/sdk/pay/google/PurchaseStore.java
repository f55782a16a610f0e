/*
 * Keeps two in-memory maps keyed by SKU, one for product details and one for purchases. The add
 * methods key each entry by its own getSku(), so adding again under the same SKU replaces the
 * earlier entry. The package-private list getters return new ArrayList copies, so callers can
 * change those lists without touching the maps, though the contained objects are shared.
 */
package com.draviza.sdk.pay.google;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchase Store
 */
public class PurchaseStore {
    Map<String, ProductDetails> skuDetails;
    Map<String, Purchase> purchases;

    PurchaseStore() {
        skuDetails = new HashMap<>();
        purchases = new HashMap<>();
    }

    public ProductDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public boolean hasSkuDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * Removing a SKU that is not stored leaves the map unchanged.
     */
    public void removePurchase(String sku) {
        if (purchases.containsKey(sku)) {
            purchases.remove(sku);
        }
    }

    List<String> getPurchaseSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    /**
     * Matches item types by exact, case-sensitive equality. The result order follows HashMap
     * iteration, which is unspecified.
     */
    List<String> getSkusByItemType(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    List<Purchase> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    void addSkuDetails(ProductDetails productDetails) {
        skuDetails.put(productDetails.getSku(), productDetails);
    }

    /**
     * A later purchase with the same SKU overwrites the earlier one.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
