/*
 * Checks how Subscription.getStatus decides access to a story from the app preferences, the user
 * preferences and the products table. Each test starts with a login URL set in the app preferences
 * file. From there, UserPrefs sets login, authorisation and expiry flags, products stores one
 * product row, and the status is read back for product code SAMPLE or another code. Times are
 * seconds since the epoch, so NOW plus or minus 3600 is an hour ahead or behind.
 */
package com.calvabex.loginmanager;

import android.content.Context;

import com.calvabex.database.ProductsTable;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.calvabex.loginmanager.Subscription.Status.SL_LIMITED;
import static com.calvabex.loginmanager.Subscription.Status.SL_NO_SUBSCRIPTION;
import static com.calvabex.loginmanager.Subscription.Status.SL_SUBSCRIBED;
import static org.junit.Assert.assertEquals;

/** The access decisions of Subscription.getStatus for a story of product SAMPLE. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Seconds, not milliseconds, to match the expire_date and expiry values the code under test
     * compares.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConfigPrefs.UserPrefs user = new ConfigPrefs.UserPrefs(context);

    private void config(String key, String value) {
        // commit writes synchronously, so the value is in place before getStatus reads the
        // preferences.
        context.getSharedPreferences(ConfigPrefs.AppPrefs.PREF_ID, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static void products(String code, long expiry) throws Exception {
        // Always uses id "1", so the later expired row stands in the table for the same product as
        // the first.
        new ProductsTable().addProducts(new JSONArray().put(new JSONObject().put("id", "1").put("product_code", code).put("expire_date", "" + expiry)));
    }

    @Before
    public void setUp() {
        config("login_url", "https://127.0.0.1:8788/login");
    }

    @Test
    public void withoutALoginUrlOrAProductCodeEverythingIsOpen() {
        // Empty and "null" product codes are treated as open content, while a real code with
        // nobody logged in is refused.
        assertEquals(SL_SUBSCRIBED, Subscription.getStatus(context, ""));
        assertEquals(SL_SUBSCRIBED, Subscription.getStatus(context, "null"));
        assertEquals(SL_NO_SUBSCRIPTION, Subscription.getStatus(context, "SAMPLE"));
        // With no login URL configured, even a product code is open.
        config("login_url", "");
        assertEquals(SL_SUBSCRIBED, Subscription.getStatus(context, "SAMPLE"));
    }

    @Test
    public void aLoggedInUserReadsTheProductsTheServerGaveUntilTheyExpire() throws Exception {
        user.setLoggedIn(true);
        products("SAMPLE", NOW + 3600);
        assertEquals(SL_SUBSCRIBED, Subscription.getStatus(context, "SAMPLE"));
        // Logged in but holding only SAMPLE, the user is limited for any other product.
        assertEquals(SL_LIMITED, Subscription.getStatus(context, "OTHER"));
        products("SAMPLE", NOW - 3600);
        assertEquals(SL_LIMITED, Subscription.getStatus(context, "SAMPLE"));
        user.setLoggedIn(false);
        // Only the first login flag makes the products table count; with the other flag alone the
        // same product is limited.
        user.setLoggedInWithFacebook(true);
        assertEquals(SL_LIMITED, Subscription.getStatus(context, "SAMPLE"));
    }

    @Test
    public void aPianoAuthorisationCountsUntilItsExpiryDate() {
        user.setAuthorisation(true);
        user.setExpiryDate("" + (NOW + 3600));
        // The authorisation counts while its expiry is in the future and gives way to limited once
        // it is past.
        assertEquals(SL_SUBSCRIBED, Subscription.getStatus(context, "SAMPLE"));
        user.setExpiryDate("" + (NOW - 3600));
        assertEquals(SL_LIMITED, Subscription.getStatus(context, "SAMPLE"));
    }

    @Test
    public void aPlayStoreSubscriptionCountsOnlyWithInAppBillingConfigured() {
        user.setSubscribedToFreeContent(true);
        // The subscription flag alone is not enough; any in-app billing config, even an empty JSON
        // object, makes it count.
        assertEquals(SL_NO_SUBSCRIPTION, Subscription.getStatus(context, "SAMPLE"));
        config("inapp_params", "{}");
        assertEquals(SL_SUBSCRIBED, Subscription.getStatus(context, "SAMPLE"));
    }
}
