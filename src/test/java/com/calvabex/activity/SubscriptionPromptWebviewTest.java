/*
 * Tests of the subscription prompt opened from a locked story's subscribe link. setUp writes an
 * inapp_params block with product ids and HTML for both the prompt and the story stub, then seeds
 * the meter past its limit so the story is locked. Purchases are recorded on InAppBillingService's
 * static map, which tearDown empties through reflection. One test shows that a buy without a
 * recorded purchase leaves the prompt open and the status unsubscribed, while a recorded purchase
 * finishes the prompt into CreateAccount. The other shows that a recorded purchase disables the
 * buy buttons and lets restore set the subscribed flags.
 */
package com.calvabex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.calvabex.AppRun;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static com.calvabex.activity.LoginDialogFragmentTest.lockedStory;
import static com.calvabex.activity.LoginDialogFragmentTest.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Play Store subscriptions on the billing stand-in, which answers unpaid unless a test records a
 * purchase. inapp_params gets a google_license_key only so that Utils.getIabHelper makes a helper:
 * no signature is checked with it, and it decides nothing (the first buy below stays unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPromptWebviewTest {

    @Rule
    public AppRun run = new AppRun();

    /**
     * The same user preferences the app reads, reached through the Robolectric application.
     */
    private final ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        File file = new File(run.folder, "publication/1.json");
        JSONObject json = read(file);
        // inapp_params is stored as a JSON string; the two restore_msg values repeat parts of the
        // HTML, and the tests check that those parts appear only when the store already holds a
        // purchase.
        json.getJSONObject("response").getJSONObject("config").put("inapp_params", new JSONObject()
                .put("create_account_api", "https://127.0.0.1:8788/account/create")
                .put("set_receipt_api", "https://127.0.0.1:8788/account/receipt")
                .put("auth_token", "sample")
                .put("android_product_id_1m", "sample.monthly").put("android_product_id_1y", "sample.yearly")
                .put("google_license_key", "not-a-key")
                .put("android_html", "<a class=\"btnEnabled\" href=\"buy1m\">Month</a><a class=\"btnEnabled\" href=\"buy12m\">Year</a>"
                        + "<p>You own a subscription.</p><a href=\"restore\">Restore</a><a href=\"cancel\">Cancel</a>")
                .put("android_html_restore_msg", "<p>You own a subscription.</p>")
                .put("android_login_stub", "<p>Subscribe to read on: <a href=\"whiz:subscribe\">subscribe</a></p><p>Or restore.</p>")
                .put("android_login_stub_restore_msg", "<p>Or restore.</p>").toString());
        write(file, json);
        // A count of 10 in the current month is past the meter's limit, so the story opens locked
        // behind the stub.
        prefs.setFreeStoryViewedCount(10);
        prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
    }

    @After
    public void tearDown() throws Exception {
        // the store's purchases last as long as the process
        Field purchases = InAppBillingService.class.getDeclaredField("sPurchases");
        purchases.setAccessible(true);
        ((Map<?, ?>) purchases.get(null)).clear();
    }

    private static SubscriptionPromptWebview prompt(StoryDetailFragment page) {
        // Tapping the stub's whiz:subscribe link starts the prompt, and open returns that
        // activity.
        tapLink(page, "whiz:subscribe");
        return open(page.getActivity(), SubscriptionPromptWebview.class);
    }

    private static String html(WebView web) {
        // The prompt's HTML is read from the last loadDataWithBaseURL call recorded by
        // Robolectric's shadow.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static Subscription.Status status(StoryView story) {
        // The subscription status is taken for the first story in StoryView's content list.
        return Subscription.getStatus(story, StoryView.getContentList().get(0));
    }

    @Test
    public void buyingRunsThePlayStorePurchaseAndOnlyAPaidOneOpensTheStory() {
        StoryDetailFragment page = lockedStory();
        StoryView story = (StoryView) page.getActivity();
        // With nothing to restore, the stub keeps its subscribe line and drops the Or restore
        // line.
        assertTrue(page.htmlBuilder.storyHtml.contains("Subscribe to read on"));
        assertFalse(page.htmlBuilder.storyHtml.contains("Or restore."));
        SubscriptionPromptWebview prompt = prompt(page);
        WebView web = prompt.findViewById(R.id.subscriptionHtml);
        assertEquals("<a class=\"btnEnabled\" href=\"buy1m\">Month</a><a class=\"btnEnabled\" href=\"buy12m\">Year</a>"
                + "<a href=\"restore\">Restore</a><a href=\"cancel\">Cancel</a>", html(web));

        // Calling the WebView client's shouldOverrideUrlLoading directly acts as a tap on the
        // Month link, whose path is buy1m; idling the main looper runs the work the tap posts.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8787/buy1m");
        shadowOf(getMainLooper()).idle();
        assertFalse(prompt.isFinishing());
        assertFalse(prefs.isSubscribedToFreeContent());
        assertNotEquals(Subscription.Status.SL_SUBSCRIBED, status(story));

        // With the monthly product id recorded, the same tap goes through: the prompt starts
        // CreateAccount, finishes, and the status becomes SL_SUBSCRIBED.
        InAppBillingService.recordPurchase("sample.monthly");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8787/buy1m");
        waitFor(() -> {
            Intent next = shadowOf(prompt).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(CreateAccount.class.getName());
        });
        assertTrue(prompt.isFinishing());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, status(story));
    }

    @Test
    public void aSubscriptionTheStoreKnowsIsRestoredNotBoughtAgain() {
        // The purchase is recorded before the story opens, so the check made on opening finds it
        // and sets the restore flag that is polled next.
        InAppBillingService.recordPurchase("sample.yearly");
        StoryDetailFragment page = lockedStory();
        waitFor(prefs::isRestoreSubscription);
        SubscriptionPromptWebview prompt = prompt(page);
        WebView web = prompt.findViewById(R.id.subscriptionHtml);
        // With a purchase known, the buy links are marked btnDisabled instead of btnEnabled, and
        // the restore message is kept.
        assertTrue(html(web).contains("class=\"btnDisabled\" href=\"buy1m\""));
        assertTrue(html(web).contains("You own a subscription."));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8787/restore");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Subscription Restored Successfully".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the negative button on the success dialog is followed by the subscribed flag
        // being set, the restore flag cleared and the prompt finishing.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(prefs::isSubscribedToFreeContent);
        assertFalse(prefs.isRestoreSubscription());
        assertTrue(prompt.isFinishing());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, status((StoryView) page.getActivity()));
    }
}
