/*
 * Reads the in-app purchase settings from a JSON string kept in app preferences and exposes each
 * one through a getter. The constructor parses the string once, and every getter returns what it
 * stored. The static useIAP only checks whether any settings text exists and whether the device is
 * a Kindle Fire; it never parses the JSON.
 */
package com.calvabex.iap;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class IABConfig {

    private String createAccountApi;
    private String setReceiptApi;
    private String checkReceiptApi;
    private String authToken;
    private String productId1M;
    private String productId1Y;
    private String googleLicenseKey;

    public IABConfig(Context context) {
        try {
            String iapJson = new ConfigPrefs.AppPrefs(context).getInAppConfig();
            // optString gives an empty string for a missing key, so an absent setting reads as "".
            // If the text is not valid JSON, the catch leaves every field null.
            JSONObject jsonObject= new JSONObject(iapJson);
            createAccountApi = jsonObject.optString("create_account_api");
            setReceiptApi = jsonObject.optString("set_receipt_api");
            checkReceiptApi = jsonObject.optString("check_receipt_api");
            authToken = jsonObject.optString("auth_token");
            productId1M = jsonObject.optString("android_product_id_1m");
            productId1Y = jsonObject.optString("android_product_id_1y");
            googleLicenseKey = jsonObject.optString("google_license_key");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCreateAccountApi() {
        return createAccountApi;
    }

    public String getSetReceiptApi() {
        return setReceiptApi;
    }

    public String getCheckReceiptApi() {
        return checkReceiptApi;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getProductId1M() {
        return productId1M;
    }

    public String getProductId1Y() {
        return productId1Y;
    }

    public String getGoogleLicenseKey() {
        return googleLicenseKey;
    }

    /**
     * Returns true only when the stored text is non-empty after trimming and the device is not a
     * Kindle Fire. Because the content is not checked, "{}" counts as enabled.
     */
    public static boolean useIAP(Context context){
        String iapJson = new ConfigPrefs.AppPrefs(context).getInAppConfig();
        // Trimming is guarded against null; isEmpty then treats both null and whitespace-only text
        // (for example "  ", which becomes "") as no settings.
        iapJson = iapJson != null ? iapJson.trim() : iapJson;
        boolean hasIAPConfig = !TextUtils.isEmpty(iapJson);
        if(hasIAPConfig && UIUtils.isKindleFire()){
            hasIAPConfig = false;
        }
        return hasIAPConfig;
    }

}
