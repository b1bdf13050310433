// Stand-in for the Google Play Store's in-app billing service (IInAppBillingService), which the
// app's billing helper (com.calvabex.iap.IabHelper) binds to on a device. There is no store here:
// billing is reported supported, nothing is owned, no prices are known, and a purchase flow ends
// unpaid (cancelled). Only a test's own call to recordPurchase() makes an item owned and lets its
// purchase flow complete.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    /** Purchase data (the store's JSON) of each owned item, by SKU. */
    private static final Map<String, String> sPurchases = new LinkedHashMap<>();

    private InAppBillingService() {
    }

    /** Test only: records that the user has paid for sku. */
    public static synchronized void recordPurchase(String sku) {
        try {
            long now = System.currentTimeMillis();
            sPurchases.put(sku, new JSONObject().put("orderId", "GPA.test-" + now).put("productId", sku)
                    .put("purchaseTime", now).put("purchaseState", 0).put("purchaseToken", "token-" + sku).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int isBillingSupported(String itemType) {
        return RESULT_OK;
    }

    /** Purchase data of every owned item. */
    public static synchronized List<String> getPurchases(String itemType) {
        // Ignores itemType, unlike the store's separate subscription list.
        return new ArrayList<>(sPurchases.values());
    }

    /** Price text of sku in the store's catalogue; there is none here. */
    public static String getSkuPrice(String itemType, String sku) {
        return null;
    }

    /**
     * Runs the store's purchase screen for sku and returns the data it hands back:
     * RESPONSE_CODE, and INAPP_PURCHASE_DATA when the item was paid for.
     */
    public static synchronized Intent buy(String sku, String itemType, String developerPayload) {
        Intent result = new Intent();
        String purchase = sPurchases.get(sku);
        // A recorded sku buys again with RESULT_OK, where the store answers ITEM_ALREADY_OWNED
        // (7).
        result.putExtra("RESPONSE_CODE", purchase != null ? RESULT_OK : RESULT_USER_CANCELED);
        if (purchase != null)
            result.putExtra("INAPP_PURCHASE_DATA", purchase);
        return result;
    }
}
