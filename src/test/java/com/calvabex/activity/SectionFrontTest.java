/*
 * End-to-end tests of the section front: default list, pull-to-refresh, switching sections from
 * the menu, a menu-type section showing the home grid, and a timeline section that merges chosen
 * sections. Each test edits the JSON files in the run folder before or while the app runs, starts
 * from the splash screen, and polls SectionFront's static content list through titles. tearDown
 * resets two statics, so a test that turns on the home page or a timeline does not leak into the
 * next one.
 */
package com.calvabex.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLine;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SectionFrontTest {

    @Rule
    public AppRun run = new AppRun();

    @After
    public void tearDown() throws Exception {
        // the home page switch and the timeline section last as long as the process
        for (Object[] f : new Object[][]{{SectionHandler.class, "showHomePage", false}, {TimeLine.class, "timelineNewsSection", null}}) {
            // Each row holds a class, a field name and its reset value (false and null);
            // setAccessible lets the write through whatever the field's access.
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
    }

    private File file(String path) {
        return new File(run.folder, path);
    }

    private SectionFront start() {
        return open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
    }

    /**
     * Copies the titles from the static content list and returns an empty list while that list is
     * still null, so waitFor can poll it before the first load.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        Vector<ContentItem> list = SectionFront.mContentList;
        for (int i = 0; list != null && i < list.size(); i++) {
            titles.add(list.get(i).getTitle());
        }
        return titles;
    }

    private static String sectionName(SectionFront front) {
        return ((TextView) front.findViewById(R.id.sectionName)).getText().toString();
    }

    @Test
    public void theListShowsTheDefaultSectionsStories() {
        SectionFront front = start();
        // The fixture's default section holds 4 stories.
        waitFor(() -> titles().size() == 4);
        assertEquals("Top Stories", sectionName(front));
        assertTrue(texts(front.findViewById(android.R.id.list)).contains("City council approves new bridge"));
    }

    @Test
    public void pullToRefreshFetchesTheSectionAgain() throws Exception {
        SectionFront front = start();
        waitFor(() -> titles().size() == 4);
        // The served category file is edited after the first load, so the new title can only
        // appear if onRefresh fetches the section again.
        JSONObject json = read(file("category/10.json"));
        json.getJSONObject("response").getJSONArray("content").getJSONObject(0).put("title", "Bridge vote: what comes next");
        write(file("category/10.json"), json);
        front.onRefresh();
        waitFor(() -> titles().contains("Bridge vote: what comes next"));
    }

    @Test
    public void theSectionMenuSwitchesSections() {
        SectionFront front = start();
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // The menu is opened only after loading and refreshing have both finished.
        waitFor(() -> titles().size() == 4 && !refresh.isRefreshing());
        front.findViewById(R.id.sectionSelector_button).performClick();
        waitFor(() -> front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list) != null);
        ListView menu = front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list);
        // A null view is allowed here; position 2 of the menu is the entry that leads to Sports in
        // the fixture.
        menu.performItemClick(null, 2, 0);
        waitFor(() -> titles().contains("Reds win home opener"));
        assertEquals("Sports", sectionName(front));
    }

    @Test
    public void aMenuSectionShowsTheHomeGrid() throws Exception {
        JSONObject json = read(file("publication/1.json"));
        JSONArray categories = json.getJSONObject("response").getJSONArray("categories");
        // The toString and reparse round trip makes a separate copy of the first category, keeping
        // its other fields, before id, atype and label are overwritten to make a menu section.
        categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("id", "20").put("atype", "menu").put("label", "Sections"));
        for (String id : new String[]{"13", "14"}) {
            // Two subsections with parent_id 12 are added, labelled Team 13 and Team 14, so one
            // section has children in the grid.
            categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("id", id).put("parent_id", "12").put("label", "Team " + id));
        }
        write(file("publication/1.json"), json);
        SectionFront front = start();
        GridView grid = front.findViewById(R.id.homePageGrid);
        waitFor(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals("Sections", sectionName(front));
        // The expected grid order is flattened from the section list: each section, followed by
        // its subsections.
        List<SectionHandler.NewsSection> cells = new ArrayList<>();
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            cells.add(section);
            cells.addAll(section.mSubSectionList);
        }
        assertEquals(13, grid.getAdapter().getCount());
        // the menu entry comes last: each section with a category feed still gets its tile image,
        // Sports (with subsections) too
        for (int i = 0; i < 13; i++) {
            SectionHandler.NewsSection section = cells.get(i);
            // Sections with a category feed file in the run folder hide the default icon (GONE),
            // and those without one show it; the section label is the assertion message, so a
            // failure names the tile.
            boolean feed = file("category/" + section.mSectionId + ".json").exists();
            assertEquals(section.mLabel, feed ? View.GONE : View.VISIBLE, grid.getAdapter().getView(i, null, grid).findViewById(R.id.default_icon).getVisibility());
        }
    }

    @Test
    public void theTimelineMergesTheChosenSections() throws Exception {
        JSONObject json = read(file("publication/1.json"));
        // The timeline entry is a copy of the first category with id 99 and atype timeline, stored
        // as a string under config.timeline.
        JSONObject timeline = new JSONObject(json.getJSONObject("response").getJSONArray("categories").getJSONObject(0).toString());
        json.getJSONObject("response").getJSONObject("config").put("timeline", timeline.put("id", "99").put("atype", "timeline").put("label", "My News").toString());
        write(file("publication/1.json"), json);
        SectionFront front = start();
        // Top Stories and Local are the default choice (my_mf), Sports is not
        waitFor(() -> titles().size() == 6);
        assertEquals("My News", sectionName(front));
        assertTrue(titles().containsAll(List.of("City council approves new bridge", "New bus line starts Monday")));
        // once both sections are fresh, the timeline still holds them both
        waitFor(() -> new SectionTable().getLastUpdated(10) > 0 && new SectionTable().getLastUpdated(11) > 0);
        assertEquals(6, TimeLine.getTimelineContent(front, false).size());
    }
}
