/*
 * Tests of the search tab in the section menu. searchTab waits for the first section load, opens
 * the menu, picks search and returns the fragment container, where the tests find the search box
 * and result list. The first test runs two searches on the same list and opens a result as a
 * StoryView intent. The second adds a search banner to the publication config and checks that
 * pausing and resuming the activity leaves one banner view.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.openControlled;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Rule
    public AppRun run = new AppRun();

    /** Opens the search tab of the section menu; returns its view. */
    private static View searchTab(SectionFront front) {
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // The menu is opened only once the content list has loaded and the refresh spinner has
        // stopped.
        waitFor(() -> SectionFront.mContentList != null && !refresh.isRefreshing());
        front.findViewById(R.id.sectionSelector_button).performClick();
        waitFor(() -> front.findViewById(R.id.search) != null);
        front.findViewById(R.id.search).performClick();
        waitFor(() -> front.findViewById(R.id.searchText) != null);
        // Later lookups run inside this container, where the search fragment's views live.
        return front.findViewById(R.id.fragment_container);
    }

    @Test
    public void aSearchListsTheMatchingStoriesAndAResultOpensTheStory() {
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        View tab = searchTab(front);
        EditText box = tab.findViewById(R.id.searchText);
        ListView results = tab.findViewById(android.R.id.list);
        box.setText("river");
        // Calling onEditorAction with IME_ACTION_SEARCH acts like the keyboard's search key being
        // pressed in the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The heading quotes the query, so each search waits for its own heading; otherwise the
        // second search could be checked against the first search's results.
        waitFor(() -> results.getAdapter() != null && texts(tab).contains("Results for \"river\""));
        assertTrue(results.getAdapter().getCount() > 1);
        // a second search with fewer results
        box.setText("council bridge");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> texts(tab).contains("Results for \"council bridge\""));
        // The same ListView is reused, and its adapter count drops to 1 for the narrower query.
        assertEquals(1, results.getAdapter().getCount());
        assertTrue(texts(results).contains("City council approves new bridge"));

        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent story = shadowOf(front).getNextStartedActivity();
        assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
        // ContentIdPosition indexes StoryView's content list; the -1 default would make get fail
        // if the extra were missing.
        assertEquals("City council approves new bridge", StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getTitle());
    }

    @Test
    public void theSearchBannerIsShownOnceAcrossResumes() throws Exception {
        File file = new File(run.folder, "publication/1.json");
        JSONObject json = read(file);
        // banner_ads is a JSON string inside the config that adds a search banner unit.
        json.getJSONObject("response").getJSONObject("config").put("banner_ads", "{\"dfp_search_banner_code\":\"/1/search\"}");
        write(file, json);
        ActivityController<SectionFront> controller = openControlled(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        ViewGroup banner = searchTab(controller.get()).findViewById(R.id.dfp_banner_ad_search);
        // a story opened from the results and closed again
        controller.pause().resume();
        assertEquals(1, banner.getChildCount());
    }
}
