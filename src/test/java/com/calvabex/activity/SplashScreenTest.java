/*
 * Starts SplashScreen under Robolectric against the news server that serves a test's copy of the
 * sample content. It checks what the splash stores, whether it goes on to SectionFront, and how it
 * behaves offline or with an altered publication file. Tests that edit publication/1.json go
 * through AppRun.write, which moves the file's date on, and then either run the splash or call
 * NetworkHelper.getSections directly. One test keeps the date unchanged on purpose, to show that a
 * publication that failed to parse is read again. Section order is read back either from
 * SectionTable or from getSections.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calvabex.AppRun;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONArray;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Rule
    public AppRun run = new AppRun();

    private File publication;

    @Before
    public void setUp() throws Exception {
        // This points at the publication the server hands out, inside the folder that AppRun
        // copied for this test.
        publication = new File(run.folder, "publication/1.json");
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void goOffline() {
        // Clearing both the active network info and the list of networks leaves the shadow
        // ConnectivityManager with no connection at all, so the app takes its offline path.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
    }

    /**
     * Keeps the sections' order, so assertions compare the full ordered list of labels.
     */
    private static List<String> labels(Vector<SectionTable.Section> sections) {
        List<String> labels = new Vector<>();
        for (SectionTable.Section s : sections) {
            labels.add(s.getSectionLabel());
        }
        return labels;
    }

    @Test
    public void splashStoresThePublicationAndOpensTheSectionFront() {
        // The splash is only awaited until it starts SectionFront; by then the config and the
        // section list have been stored.
        open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        assertEquals("http://127.0.0.1:8787/search/", new ConfigPrefs.AppPrefs(app()).getSearchUrl());
        // Eleven labels in the publication's order, read back from the database rather than from
        // the fetch.
        assertEquals(List.of("Top Stories", "Local", "Sports", "Multimedia", "Podcasts", "Radio", "Video", "Subscribers", "Forecast", "Weather Alerts", "Radar"), labels(new SectionTable().getSectionList(-1, "\"order\"")));
    }

    @Test
    public void offlineWithCacheLoadsFromTheDatabase() {
        SectionFront online = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        // Before going offline, the test waits until the front has its content list and the
        // section table reports a positive last-updated value, so a cache exists to fall back on.
        waitFor(() -> SectionFront.mContentList != null && new SectionTable().getLastUpdated(10) > 0);
        // The online front is finished so that the second splash runs as a fresh start.
        online.finish();
        goOffline();
        open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        assertTrue(ShadowToast.showedToast("Error fetching data from server. Loading app with cached data..."));
        // The cached content loads after the toast; the test waits until all four stored items are
        // back, then checks the first title.
        waitFor(() -> SectionFront.mContentList != null && SectionFront.mContentList.size() == 4);
        assertEquals("City council approves new bridge", SectionFront.mContentList.get(0).getTitle());
    }

    @Test
    public void offlineWithoutCacheToastsAndFinishes() {
        // No network and no earlier run, so nothing is cached.
        goOffline();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        assertEquals("Error fetching data from server. Please try again later...", ShadowToast.getTextOfLatestToast());
        // The splash finishes with the "try again later" toast and starts no further activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aDefaultSectionWithOnlyWebSubsectionsStillStartsTheApp() throws Exception {
        JSONObject json = read(publication);
        JSONArray categories = json.getJSONObject("response").getJSONArray("categories");
        // A copy of the first category becomes a webkit-typed child (id 20) of category 10. The
        // start must still reach SectionFront instead of finishing as failed.
        categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("id", "20").put("parent_id", "10").put("atype", "webkit").put("label", "Traffic"));
        write(publication, json);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the start finished as failed", next);
        assertEquals(SectionFront.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aChangedPublicationIsReadAgain() throws Exception {
        // Index 2 is Sports in the sample. After the label at that index is rewritten and the date
        // is moved on, getSections returns the new label.
        assertEquals("Sports", NetworkHelper.getSections(app()).get(2).getSectionLabel());
        JSONObject json = read(publication);
        json.getJSONObject("response").getJSONArray("categories").getJSONObject(2).put("label", "Scores");
        write(publication, json);
        assertEquals("Scores", NetworkHelper.getSections(app()).get(2).getSectionLabel());
    }

    @Test
    public void aPublicationThatFailedToParseIsParsedAgainWithTheSameDate() throws Exception {
        long date = publication.lastModified();
        byte[] good = Files.readAllBytes(publication.toPath());
        // Writing "{}" while restoring the old date makes the file unparseable but leaves its date
        // unchanged, so only the contents differ.
        Files.write(publication.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        publication.setLastModified(date);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        // With the unparseable publication the splash finishes and starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The good bytes are restored with the same date. getSections still parses them and
        // returns Sports, so the earlier failure did not mark this date as already read.
        Files.write(publication.toPath(), good);
        publication.setLastModified(date);
        assertEquals("Sports", NetworkHelper.getSections(app()).get(2).getSectionLabel());
    }

    @Test
    public void aCategoryMissingAFieldIsLeftOut() throws Exception {
        JSONObject json = read(publication);
        // Removing icon_uri from category 1 (Local) drops only that category; the remaining ten
        // keep their order.
        json.getJSONObject("response").getJSONArray("categories").getJSONObject(1).remove("icon_uri");
        write(publication, json);
        assertEquals(List.of("Top Stories", "Sports", "Multimedia", "Podcasts", "Radio", "Video", "Subscribers", "Forecast", "Weather Alerts", "Radar"), labels(NetworkHelper.getSections(app())));
    }
}
