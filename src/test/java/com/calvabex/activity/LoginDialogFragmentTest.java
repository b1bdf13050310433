/*
 * Checks the two ways of logging in from a story the app locks. setUp spends this month's
 * free-story allowance in the user prefs. lockedStory walks from the splash screen through
 * SectionFront to the Subscribers section and its first story, and returns that story's
 * StoryDetailFragment once its html and web view client exist. tapLink feeds a link to that
 * client. One test logs in and out through LoginDialogFragment against the news server's accounts;
 * the other switches the publication's login to a web page opened in Webkit and simulates the
 * provider's callback URL. Both judge the result by Subscription.getStatus for the story's first
 * content item.
 */
package com.calvabex.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.calvabex.AppRun;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login from a locked story of the Subscribers section (product SAMPLE): the dialog, and piano's web login. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

    @Rule
    public AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // this month's free stories (the app's own meter: 10) are used up
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
        // Ten viewed stories, together with the current month, mark this month's allowance as
        // spent. setUp runs after the rule has started the server but before any test opens the
        // app, which happens in lockedStory.
        prefs.setFreeStoryViewedCount(10);
        prefs.setLastFreeStoryViewedInMonth(Calendar.getInstance().get(Calendar.MONTH));
    }

    /** Starts the app, opens the Subscribers section and its first story; returns the story's page. */
    static StoryDetailFragment lockedStory() {
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // The start section's list has four items in the sample content; waiting for that and for
        // the spinner to stop keeps the menu click from racing the first load.
        waitFor(() -> SectionFront.mContentList != null && SectionFront.mContentList.size() == 4 && !refresh.isRefreshing());
        front.findViewById(R.id.sectionSelector_button).performClick();
        waitFor(() -> front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list) != null);
        ListView menu = front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list);
        int subscribers = 0;
        // Linear search by label; it relies on a Subscribers entry being in the menu.
        while (!"Subscribers".equals(((SectionHandler.NewsSection) menu.getItemAtPosition(subscribers)).mLabel)) {
            subscribers++;
        }
        menu.performItemClick(null, subscribers, 0);
        // The switch is complete when the list holds three items whose first has section id 800, a
        // row tagged 0 is laid out, the refresh has stopped, and no Database.saveContent() thread
        // is still running.
        waitFor(() -> SectionFront.mContentList.size() == 3 && SectionFront.mContentList.get(0).getSectionID() == 800
                && cell(front.findViewById(android.R.id.list)) != null
                && !refresh.isRefreshing() && AppRun.saved());
        // Clicking the row tagged 0 starts StoryView; open waits for that intent and builds the
        // activity from it.
        front.onClick(cell(front.findViewById(android.R.id.list)));
        StoryView story = open(front, StoryView.class);
        StoryDetailFragment[] page = new StoryDetailFragment[1];
        // The fragment manager can hold other fragments, so the page is picked by type. The wait
        // also needs the built html and the web view client, because tapLink calls that client
        // directly.
        waitFor(() -> (page[0] = (StoryDetailFragment) story.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof StoryDetailFragment).findFirst().orElse(null)) != null
                && page[0].htmlBuilder != null && page[0].htmlBuilder.storyHtml != null
                // the web view gets its client in setupWebView, posted after the html is built
                && shadowOf((WebView) page[0].getView().findViewById(R.id.webView)).getWebViewClient() != null);
        return page[0];
    }

    /**
     * Depth-first search for the first view whose tag is Integer 0. Comparing from
     * Integer.valueOf(0) copes with views that have no tag. It returns null while no such row has
     * been laid out, which is why callers wait on it.
     */
    private static View cell(View view) {
        if (Integer.valueOf(0).equals(view.getTag())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = cell(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The story page's web view follows a link of the page, as a tap on it would. */
    static void tapLink(StoryDetailFragment page, String url) {
        WebView web = page.getView().findViewById(R.id.webView);
        // The client's return value is ignored; what counts is what the app does on seeing the
        // URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static Subscription.Status status(StoryView story) {
        // Item 0 of StoryView's content list is taken as the story that was opened.
        ContentItem item = StoryView.getContentList().get(0);
        return Subscription.getStatus(story, item);
    }

    @Test
    public void theLoginDialogLogsInWithTheServersAccountAndOut() {
        StoryDetailFragment page = lockedStory();
        StoryView story = (StoryView) page.getActivity();
        // The locked page shows the subscribers' teaser instead of the full text.
        assertTrue(page.htmlBuilder.storyHtml.contains("Subscribers read on"));
        assertFalse(page.htmlBuilder.storyHtml.contains("Full story 8001"));
        // The _login_activity_ link on the news server's plain port 8787 is the page's login link.
        tapLink(page, "http://127.0.0.1:8787/_login_activity_");
        LoginDialogFragment[] dialog = new LoginDialogFragment[1];
        waitFor(() -> (dialog[0] = (LoginDialogFragment) story.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG)) != null);
        View view = dialog[0].getView();
        ((EditText) view.findViewById(R.id.userName)).setText("reader");
        ((EditText) view.findViewById(R.id.password)).setText("wrong");
        view.findViewById(R.id.login).performClick();
        // A wrong password gives a toast and leaves the subscription status at none.
        waitFor(() -> "Incorrect username/password. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, status(story));

        ((EditText) view.findViewById(R.id.password)).setText("letmein");
        view.findViewById(R.id.login).performClick();
        // On success the dialog removes itself, and the story's status becomes subscribed.
        waitFor(() -> story.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) == null);
        assertTrue(new ConfigPrefs.UserPrefs(story).isLoggedIn());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, status(story));

        // Reopens the dialog; while logged in, its login button reads Log Out.
        story.showLoginPage(true);
        waitFor(() -> (dialog[0] = (LoginDialogFragment) story.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG)) != null);
        Button logout = dialog[0].getView().findViewById(R.id.login);
        assertEquals("Log Out", logout.getText().toString());
        logout.performClick();
        // Logging out shows its toast without waiting for the server, so no wait is needed before
        // the checks.
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(Subscription.Status.SL_NO_SUBSCRIPTION, status(story));
    }

    @Test
    public void pianoLogsInThroughTheWebPageAndTheAuthorisation() throws Exception {
        File file = new File(run.folder, "publication/1.json");
        JSONObject json = read(file);
        // The login setting is also a JSON string inside config. Its web-page type points
        // authentication and authorisation at the server's HTTPS port 8788.
        json.getJSONObject("response").getJSONObject("config").put("login", new JSONObject().put("type", "piano")
                .put("authentication_url", "https://127.0.0.1:8788/piano").put("authorization_url", "https://127.0.0.1:8788/authorize").toString());
        write(file, json);
        StoryDetailFragment page = lockedStory();
        StoryView story = (StoryView) page.getActivity();
        tapLink(page, "http://127.0.0.1:8787/_login_activity_");
        // With this login type, tapping the link starts the Webkit activity instead of showing the
        // dialog.
        Webkit login = open(story, Webkit.class);
        WebView web = login.findViewById(R.id.webkit);
        assertEquals("https://127.0.0.1:8788/piano?callback_url=app%3A%2F%2Fwww.publisher.example", shadowOf(web).getLastLoadedUrl());
        // the provider's page calls the app back with the user's tokens
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://www.publisher.example?access_token=a1&refresh_token=reader-refresh&user=reader");
        // Webkit finishes with RESULT_CODE_SUCCESS once the callback's tokens have been handled,
        // after which the story counts as subscribed.
        waitFor(login::isFinishing);
        assertEquals(Webkit.RESULT_CODE_SUCCESS, shadowOf(login).getResultCode());
        assertEquals(Subscription.Status.SL_SUBSCRIBED, status(story));
    }
}
