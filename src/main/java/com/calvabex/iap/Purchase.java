package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it (its purchase data JSON).
 */
public class Purchase {

    private final String mSku;
    private final int mPurchaseState;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required: without it the constructor throws JSONException.
        mSku = o.getString("productId");
        // purchaseState is optional; when missing it reads 0, the same as purchased.
        mPurchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return mSku;
    }

    /** 0 = purchased, 1 = cancelled, 2 = refunded. */
    public int getPurchaseState() {
        return mPurchaseState;
    }
}
