/*
 * Runs the offline download from the OfflineOptions screen and checks what it leaves behind. After
 * a download, the Sports section's two stories are stored, the offline flag is set in the user
 * preferences and a completion notification is posted. A story image is in the image loader's disk
 * cache when the images checkbox is on. setUp rewrites the Sports category file that AppRun serves
 * so its first story points at a fresh image URL, then opens the section front. The tests wait on
 * the offline flag because the download finishes after the button's click returns.
 */
package com.calvabex.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline download, started as the settings panel's offline button does. */
@RunWith(RobolectricTestRunner.class)
public class OfflineOptionsTest {

    /** An image of the Sports stories that nothing has shown yet (the image cache outlives a test). */
    private final String image = "http://127.0.0.1:8787/images/story.png?" + System.nanoTime();

    @Rule
    public AppRun run = new AppRun();

    private SectionFront front;

    @Before
    public void setUp() throws Exception {
        // Category 12 is the Sports section, and the file is rewritten before the front opens so
        // the app loads the changed content.
        File sports = new File(run.folder, "category/12.json");
        JSONObject json = read(sports);
        json.getJSONObject("response").getJSONArray("content").getJSONObject(0).put("icon_uri", image);
        write(sports, json);
        front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
    }

    private static File cached(String url) {
        // The disk cache answers with a File for the URL; the test without images checks both for
        // null and for a file that was never written.
        return ImageLoader.getInstance().getDiskCache().get(url);
    }

    @Test
    public void downloadFetchesEverySectionWithItsImages() {
        OfflineOptions options = Robolectric.buildActivity(OfflineOptions.class).setup().get();
        ((CheckBox) options.findViewById(R.id.chkMainArticleImg)).setChecked(true);
        // The click closes the options screen at once, while the download carries on without it.
        options.findViewById(R.id.btnDownload).performClick();
        assertTrue(options.isFinishing());
        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(front);
        waitFor(prefs::isOffline);
        // Two stories are expected for section 12, whether or not images were fetched.
        assertEquals(2, new ContentTable().getAllContentList(12, false).size());
        assertTrue(cached(image).exists());
        NotificationManager notifications = (NotificationManager) front.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notice is expected to be the first notification posted.
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Download complete", shadowOf(done).getContentText());
    }

    @Test
    public void withoutImagesOnlyTheStoriesAreFetched() {
        OfflineOptions options = Robolectric.buildActivity(OfflineOptions.class).setup().get();
        ((CheckBox) options.findViewById(R.id.chkMainArticleImg)).setChecked(false);
        options.findViewById(R.id.btnDownload).performClick();
        waitFor(new ConfigPrefs.UserPrefs(front)::isOffline);
        assertEquals(2, new ContentTable().getAllContentList(12, false).size());
        // Passes when the cache has no entry for the URL or its file does not exist.
        assertFalse(cached(image) != null && cached(image).exists());
    }
}
