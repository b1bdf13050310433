/*
 * Runs the ad code against ad units that never fill, and checks through log output that each
 * fallback step runs and that the section page still shows its stories. Each test edits the config
 * inside the publication JSON read in setUp. start() then writes that JSON back and launches the
 * app, so every change must be made before start() is called. The banner, native and interstitial
 * settings are stored as JSON strings inside the config, not as nested objects. Counting log lines
 * by message prefix lets a test compare how many times each waterfall step has run.
 */
package com.calvabex.ads;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Ads on the ad stand-ins, which never fill: the banner waterfall, interstitial counts, native rows. */
@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    @Rule
    public AppRun run = new AppRun();

    /**
     * Publication file and its parsed JSON, shared by the helpers; tests change json in memory,
     * and only start() writes it to disk.
     */
    private File publication;
    private JSONObject json;

    @Before
    public void setUp() throws Exception {
        publication = new File(run.folder, "publication/1.json");
        json = read(publication);
    }

    /**
     * Returns the nested object itself, so a put on it changes json directly.
     */
    private JSONObject config() throws Exception {
        return json.getJSONObject("response").getJSONObject("config");
    }

    /** Starts the app on the changed config and waits for the list of the first section. */
    private SectionFront start() throws Exception {
        // Written just before the splash screen reads the publication at startup.
        write(publication, json);
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        ListView list = front.findViewById(android.R.id.list);
        // More rows than headers means at least one story row is bound, not only the header.
        waitFor(() -> list.isShown() && list.getCount() > list.getHeaderViewsCount());
        return front;
    }

    private static long logged(String start) {
        // Counts over every log line captured so far in the test, so the totals grow as more
        // banners are tried.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith(start)).count();
    }

    private static void assertUsable(SectionFront front) {
        assertTrue(texts(front.findViewById(android.R.id.list)).contains("City council approves new bridge"));
    }

    @Test
    public void theBannerWaterfallRunsThroughToFacebook() throws Exception {
        // Configures all four steps: sold code, Verve keyword, remnant code and Facebook
        // placement, stored as a JSON string.
        config().put("banner_ads", new JSONObject().put("dfp_code_sold", "/1/sold").put("verve_partner_keyword", "news")
                .put("dfp_code_remnant", "/1/remnant").put("fb_android_section_inline_pid", "1_2").toString());
        SectionFront front = start();
        // Each waterfall logs one first Google failure when it starts and one Facebook failure
        // when it ends. Once the two counts are equal and non-zero, every started chain has
        // finished. For example, two banners give 2 and 2.
        waitFor(() -> logged("FB banner ad not loaded") > 0 && logged("FB banner ad not loaded") == logged("Google ad 1 failed."));
        // One Verve failure and one second Google failure per chain shows that no middle step was
        // skipped.
        assertEquals(logged("Google ad 1 failed."), logged("AdView no ad"));
        assertEquals(logged("Google ad 1 failed."), logged("Google ad 2 failed."));
        assertUsable(front);
    }

    @Test
    public void emptyStepsAreSkipped() throws Exception {
        // Without a Verve keyword or a remnant code, those two steps have nothing to try.
        config().put("banner_ads", new JSONObject().put("dfp_code_sold", "/1/sold").put("fb_android_section_inline_pid", "1_2").toString());
        SectionFront front = start();
        waitFor(() -> logged("FB banner ad not loaded") > 0 && logged("FB banner ad not loaded") == logged("Google ad 1 failed."));
        // A sum of zero means neither middle step logged anything, so each chain went straight
        // from sold to Facebook.
        assertEquals(0, logged("AdView no ad") + logged("Google ad 2 failed."));
    }

    @Test
    public void withDfpAdsOffThePageStaysUsable() throws Exception {
        // The flag is a string, like the other config values.
        config().put("dfp_ads", "0");
        assertUsable(start());
    }

    @Test
    public void storiesAreCountedTowardsTheNextInterstitial() throws Exception {
        // Gives the first category, the one shown after start, a full-page ad code.
        json.getJSONObject("response").getJSONArray("categories").getJSONObject(0).put("phone_dfp_fullpage", "/1/full");
        config().put("interstitial_ads", new JSONObject().put("app_content_freq", "2").toString());
        SectionFront front = start();
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(front);
        // no interstitial ever loads, so the count goes on past app_content_freq and each view tries again
        for (int view = 1; view <= 3; view++) {
            // Each call counts one story view before it tries to show an ad.
            AdUtils.showFullPageAdIfRequired(front, SectionFront.mSection);
            assertEquals(view, prefs.getStoryViewCount());
        }
        // a frequency of 0 turns interstitials off and leaves the count alone
        SectionFront.mSection.mInterstitialAdJson = new JSONObject().put("app_content_freq", "0").toString();
        AdUtils.showFullPageAdIfRequired(front, SectionFront.mSection);
        assertEquals(3, prefs.getStoryViewCount());
    }

    @Test
    public void nativeRowsFallBackToFacebook() throws Exception {
        // Turns on the Facebook fallback, sets its id and places a native ad at list index 2.
        config().put("native_ads", new JSONObject().put("fallback_to_fb", "1").put("fanid_android", "1_3")
                .put("indexes", new org.json.JSONArray().put(2)).toString());
        SectionFront front = start();
        // Matched by tag rather than message; any line tagged "Facebook Ad" shows that the
        // fallback was reached.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(item -> "Facebook Ad".equals(item.tag)));
        assertTrue(logged("Failed to load google native ad.") > 0);
        assertUsable(front);
    }

    @Test
    public void theFullPageAdStaysClosableWhenNothingFills() throws Exception {
        start();
        // Built directly with a portrait ad code after the app has started; no real ad unit is
        // needed, since nothing fills.
        FullPageAd ad = Robolectric.buildActivity(FullPageAd.class, new Intent().putExtra("AdCodePortrait", "/1/full")).setup().get();
        // The ad container stays visible even with no ad in it.
        assertEquals(View.VISIBLE, ad.findViewById(R.id.dfp_fullpage).getVisibility());
        ad.findViewById(R.id.closeButton).performClick();
        assertTrue(ad.isFinishing());
    }
}
