/*
 * Checks that a section of type webkit opens the Webkit activity, and that the activity shows the
 * section's title, loads its page and has working navigation controls. Before the app starts, the
 * test adds the section to the publication file in the rule's folder, because the splash screen
 * reads that file at startup. The test then picks the section from SectionFront's selector list by
 * position and follows the started activity into Webkit. The WebView is a Robolectric shadow, so
 * the loaded URL and the back, forward and reload calls are read from its records and counters.
 */
package com.calvabex.activity;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebkitTest {

    /**
     * The WebView must report exactly this string as its last loaded URL, so it has to match the
     * "uri" put into the added section.
     */
    private static final String PAGE = "http://127.0.0.1:8787/weather.html";

    @Rule
    public AppRun run = new AppRun();

    @Test
    public void aWebSectionOpensInWebkitWithItsControls() throws Exception {
        // The file has to change on disk before SplashScreen is built, since the app reads the
        // publication while it starts.
        File file = new File(run.folder, "publication/1.json");
        JSONObject json = read(file);
        JSONArray categories = json.getJSONObject("response").getJSONArray("categories");
        // Read before the append, so it is the index the new section gets: with 5 categories the
        // copy lands at index 5, which is the selector row clicked below.
        int position = categories.length();
        // Copying category 2 through its JSON text leaves the original unchanged, and the fields
        // not overridden keep the new section well formed.
        categories.put(new JSONObject(categories.getJSONObject(2).toString()).put("id", "700").put("atype", "webkit")
                .put("label", "Weather Page").put("uri", PAGE));
        write(file, json);
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        // The selector is opened only once the content list exists and the refresh has ended, so
        // the click is not lost to a load still in progress.
        waitFor(() -> SectionFront.mContentList != null && !((android.support.v4.widget.SwipeRefreshLayout) front.findViewById(R.id.swipe_container)).isRefreshing());
        front.findViewById(R.id.sectionSelector_button).performClick();
        // The list inside the settings fragment exists only after the fragment is inflated, so the
        // row click has to wait for it.
        waitFor(() -> front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list) != null);
        ((ListView) front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list)).performItemClick(null, position, 0);

        Webkit web = open(front, Webkit.class);
        WebView view = web.findViewById(R.id.webkit);
        ShadowWebView page = shadowOf(view);
        assertEquals("Weather Page", ((TextView) web.findViewById(android.R.id.title)).getText().toString());
        assertEquals(PAGE, page.getLastLoadedUrl());

        // a link opens in the same view; the controls move through the history (kept by the engine, here by hand)
        page.getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8787/images/story.png");
        // The shadow WebView keeps no history of its own, so both entries are pushed here to give
        // back and forward something to act on.
        page.pushEntryToHistory(PAGE);
        page.pushEntryToHistory("http://127.0.0.1:8787/images/story.png");
        // Passes only if the client's override loaded the link into this same WebView.
        assertEquals("http://127.0.0.1:8787/images/story.png", page.getLastLoadedUrl());
        web.findViewById(R.id.prev).performClick();
        // Each control is checked by its invocation count, so one click must produce exactly one
        // call.
        assertEquals(1, page.getGoBackInvocations());
        web.findViewById(R.id.next).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        web.findViewById(R.id.refresh).performClick();
        assertEquals(1, page.getReloadInvocations());
        web.findViewById(android.R.id.closeButton).performClick();
        // The close button finishes the activity instead of navigating inside the page.
        assertTrue(web.isFinishing());
    }
}
