package com.calvabex.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    /** The purchase of sku, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // One purchase per SKU; adding the same SKU again replaces it.
        mPurchaseMap.put(p.getSku(), p);
    }
}
