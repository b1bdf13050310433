/*
 * Wraps the static calls of InAppBillingService in the helper's listener style. startSetup must
 * run first: it sets the two flags that decide whether inventory queries include subscriptions and
 * whether getPurchaseReceipt answers at all. Inventory queries run on their own worker thread. A
 * purchase keeps its request code, item type and listener in fields, calls the service's buy at
 * once, and delivers the answer by posting handleActivityResult, which pairs the answer with the
 * pending listener and consumes it. dispose ends the setup and drops any pending purchase
 * listener.
 */
package com.calvabex.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Helper over the Play Store's in-app billing service: setup, inventory query, subscription
 * purchase flow and the receipt of an owned subscription. Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * Response 0 means success throughout; -1002 is the helper's own code, used when a response
     * code is missing or purchase JSON fails to parse.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    /**
     * Bound to the main looper whatever thread builds the helper, so results posted from the
     * inventory worker thread run there.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set only by a successful startSetup and cleared by dispose; getPurchaseReceipt checks it.
     */
    private boolean mSetupDone = false;
    /**
     * Stays false until startSetup finds subscriptions supported; dispose does not reset it.
     */
    private boolean mSubscriptionsSupported = false;

    /**
     * State of the one pending purchase flow; a new launchPurchaseFlow replaces all three fields.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * base64PublicKey is the app's licence key from the store (inapp_params.google_license_key).
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Connects to the billing service and checks that in-app billing (and subscriptions) are
     * supported.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // When in-app billing is unsupported, subscriptions are never checked and mSetupDone stays
        // false; the result carries the service's own code.
        int response = InAppBillingService.isBillingSupported(ITEM_TYPE_INAPP);
        final IabResult result;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Error checking for billing v3 support.");
        } else {
            // Setup still succeeds without subscription support; only this flag records the
            // difference.
            mSubscriptionsSupported = InAppBillingService.isBillingSupported(ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            mSetupDone = true;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        }
        // A null listener is allowed; the setup state is changed either way.
        if (listener != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Queries the owned in-app items and subscriptions on a background thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    for (String type : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS }) {
                        // Read on the worker thread; before startSetup it is false, so
                        // subscriptions are skipped.
                        if (type.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported)
                            continue;
                        // Inventory keys purchases by SKU, so a SKU owned as both types keeps the
                        // subscription purchase, added last.
                        for (String purchaseData : InAppBillingService.getPurchases(type)) {
                            inv.addPurchase(new Purchase(purchaseData));
                        }
                    }
                } catch (JSONException e) {
                    // Parsing stops at the first bad purchase; the listener still gets the
                    // purchases parsed before it, together with -1002.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the store's purchase screen for sku; its answer arrives, as on a device, through
     * handleActivityResult with requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        // Runs on the caller's thread. RESPONSE_CODE 0 becomes RESULT_OK; any other code, or none,
        // becomes RESULT_CANCELED.
        final Intent data = InAppBillingService.buy(sku, itemType, extraData);
        final int resultCode = data.getIntExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE) == BILLING_RESPONSE_RESULT_OK
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // Posted, so the answer arrives after launchPurchaseFlow returns, as an activity result
        // would.
        mHandler.post(new Runnable() {
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Handles the purchase screen's result. Returns false when the result is not for a purchase
     * flow of this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no flow is pending or its answer was already handled; false tells
        // the caller the result is not this helper's.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code returns false
        // instead of reporting twice.
        mPurchaseListener = null;

        // An absent Intent counts as -1002.
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", IABHELPER_BAD_RESPONSE) : IABHELPER_BAD_RESPONSE;
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            logDebug("Purchase not completed. Result code: " + resultCode + ", response: " + response);
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }
        try {
            // productId is required; when it is missing, the JSONException leads to the -1002
            // result below.
            Purchase purchase = new Purchase(purchaseData);
            logDebug("Purchase successful: " + mPurchasingItemType + " " + purchase.getSku());
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** The store's price text of sku, or null when the store doesn't know it. */
    public String querySkuPriceDetails(String itemType, String sku) {
        return InAppBillingService.getSkuPrice(itemType, sku);
    }

    /**
     * The receipt (purchase data) of the owned subscription, or null when none is owned or setup
     * has not finished.
     */
    public String getPurchaseReceipt() {
        // Also null when subscriptions are unsupported, even after setup.
        if (!mSetupDone || !mSubscriptionsSupported)
            return null;
        List<String> purchases = InAppBillingService.getPurchases(ITEM_TYPE_SUBS);
        // With several subscriptions owned, only the first in the service's order is returned.
        return purchases.isEmpty() ? null : purchases.get(0);
    }

    public void dispose() {
        logDebug("Disposing.");
        // A result arriving after dispose finds no listener and returns false.
        mSetupDone = false;
        mPurchaseListener = null;
    }

    private void logDebug(String msg) {
        // Logs only after enableDebugLogging(true).
        if (mDebugLog)
            Log.d(TAG, msg);
    }
}
