/*
 * Tests of the monthly free-story meter. setUp rewrites the publication config in the run folder
 * so the meter has entries at counts 2 and 4. Each test seeds the viewed count and month in
 * UserPrefs before opening a locked story. The first test checks the overlay's message and that
 * its login link hands over to the login dialog. The second calls showOverlayIfRequired directly
 * six times, then sets the stored month to last month to show that the count starts again.
 */
package com.calvabex.activity;

import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A pay meter with overlays at 2 and 4 free stories a month, stories locked from the 4th on. */
@RunWith(RobolectricTestRunner.class)
public class PayMeterOverlayTest {

    @Rule
    public AppRun run = new AppRun();

    /**
     * The same user preferences the app reads, reached through the Robolectric application, so
     * values seeded here are the ones the meter sees.
     */
    private final ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(RuntimeEnvironment.getApplication());
    /**
     * Calendar.MONTH is zero-based (0 to 11), and it is stored as the last viewed month so the
     * seeded count counts as this month's.
     */
    private final int month = Calendar.getInstance().get(Calendar.MONTH);

    @Before
    public void setUp() throws Exception {
        File file = new File(run.folder, "publication/1.json");
        JSONObject json = read(file);
        // The meter config goes in as a JSON string inside the JSON, not as a nested object; the
        // count-2 entry has an empty message and the count-4 entry carries the text the first test
        // expects.
        json.getJSONObject("response").getJSONObject("config").put("paymeter_config_android", "{\"paymeter_config\":["
                + "{\"count\":2,\"message\":\"\"},{\"count\":4,\"message\":\"You have read all your free stories this month.\"}]}");
        write(file, json);
    }

    @Test
    public void theLastFreeStoryShowsTheOverlayWhoseLoginOpensTheLoginDialog() {
        // With 3 already viewed, opening the locked story makes it the 4th, which matches the
        // count-4 entry; the next assertions check that text and the count of 4.
        prefs.setFreeStoryViewedCount(3);
        prefs.setLastFreeStoryViewedInMonth(month);
        StoryView story = (StoryView) LoginDialogFragmentTest.lockedStory().getActivity();
        PayMeterOverlay overlay = open(story, PayMeterOverlay.class);
        assertEquals("You have read all your free stories this month.", ((TextView) overlay.findViewById(R.id.message)).getText().toString());
        assertEquals(4, prefs.getFreeStoryViewedCount());
        assertTrue(PayMeterOverlay.isPayMeterEnabled(story));
        overlay.findViewById(R.id.login).performClick();
        // The overlay finishes on the login click, but the dialog appears later on the story's own
        // fragment manager, so it is polled with waitFor rather than checked at once.
        assertTrue(overlay.isFinishing());
        waitFor(() -> story.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null);
    }

    @Test
    public void theOverlayShowsAtTheConfiguredCountsAndTheCountStartsAgainEachMonth() {
        StoryView story = (StoryView) LoginDialogFragmentTest.lockedStory().getActivity();
        ContentItem item = StoryView.getContentList().get(1);
        prefs.setFreeStoryViewedCount(0);
        List<Boolean> shown = new ArrayList<>();
        // Each call counts one view, giving counts 1 to 6; the expected list is false at 1, true
        // at 2, false at 3, and true at 4, 5 and 6, so from the 4th story on every view shows the
        // overlay.
        for (int i = 0; i < 6; i++) {
            shown.add(PayMeterOverlay.showOverlayIfRequired(story, item));
        }
        assertEquals(List.of(false, true, false, true, true, true), shown);
        assertEquals(6, prefs.getFreeStoryViewedCount());
        assertTrue(PayMeterOverlay.isPayMeterEnabled(story));

        // (month + 11) % 12 is the previous month and wraps January to December (0 + 11 = 11);
        // with that stale month the meter reports disabled, and the count then reads 0.
        prefs.setLastFreeStoryViewedInMonth((month + 11) % 12);
        assertFalse(PayMeterOverlay.isPayMeterEnabled(story));
        assertEquals(0, prefs.getFreeStoryViewedCount());
    }
}
