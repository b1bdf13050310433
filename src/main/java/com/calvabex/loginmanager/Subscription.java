/*
 * Decides how much access a content item or product code grants. The checks run in a fixed order,
 * and the first that applies wins: an authorisation flag with its expiry date, the in-app
 * free-content subscription, the absence of any login endpoint, an unpaid item, and finally the
 * stored products of a logged-in user. A logged-out user asking for a product code, or any
 * exception, gets SL_NO_SUBSCRIPTION.
 */
package com.calvabex.loginmanager;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;

public class Subscription {
	
	public static enum Status {
		SL_NO_SUBSCRIPTION,
		SL_LIMITED,
		SL_SUBSCRIBED
	}
	
	public static Status getStatus(Context context, String productCode) {
        return getStatus(context, null, productCode);
    }

    public static Status getStatus(Context context, ContentTable.ContentItem item) {
        return getStatus(context, item, null);
    }

    /**
     * Example: a paid item whose section has code "X", for a logged-in user whose stored products
     * lack "X", gives SL_LIMITED; the same item for a logged-out user gives SL_NO_SUBSCRIPTION.
     */
    public static Status getStatus(Context context, ContentTable.ContentItem item, String productCode) {
		try {
            ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
			// An authorised user with an expired date still gets SL_LIMITED, never
			// SL_NO_SUBSCRIPTION.
			if ( userPrefs.getAuthorisation() ) {
				if ( ProductsTable.isSubscriptionActive(userPrefs.getExpiryDate()) )
					return Status.SL_SUBSCRIBED;
				else
					return Status.SL_LIMITED;
			}

            if (IABConfig.useIAP(context)) {
                if (userPrefs.isSubscribedToFreeContent()) {
                    return Status.SL_SUBSCRIBED;
                }
            }

			String str = new ConfigPrefs.AppPrefs(context).getLoginUrl();
			str = TextUtils.isEmpty(str)?new ConfigPrefs.AppPrefs(context).getAuthenticationUrl():str;
			// With no login endpoint configured, everything counts as subscribed.
			if(str == null || str.length() == 0){
				return Status.SL_SUBSCRIBED;
			}if(item !=null ) {
                // A paid item takes its section's product code in place of the passed one. If the
                // section is not found, the passed code stays, and through the two-argument
                // overload that code is null, which yields SL_SUBSCRIBED.
                if(item.isPaid()){
                    SectionHandler.NewsSection section = SectionHandler.getSection(item.getSectionID());
                    if(section != null)
                        productCode = section.mProductCode;
                } else {
                    return Status.SL_SUBSCRIBED;
                }
            }
            // The text "null" counts as no product code.
            if (!TextUtils.isEmpty(productCode) && !productCode.equalsIgnoreCase("null")) {
				boolean isLoggedIn = false;
				if(userPrefs.isLoggedIn() || userPrefs.isLoggedInWithFacebook()){
					isLoggedIn = true;
				}
				if(isLoggedIn){
					ProductsTable productsTable = new ProductsTable();
					// The product list is read from storage on every call, so results follow the
					// last successful login.
					productsTable.readProductList();
					return productsTable.isSubscribedProduct(productCode) ? Status.SL_SUBSCRIBED : Status.SL_LIMITED;
				}
			} else {
				return Status.SL_SUBSCRIBED;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Status.SL_NO_SUBSCRIPTION;
	}

}
