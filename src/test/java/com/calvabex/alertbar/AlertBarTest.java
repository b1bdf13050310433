/*
 * Checks the breaking news ticker and the live TV bar on the section front: what they show, where
 * a tap leads, that they fetch again after their interval, and that an empty feed hides its bar.
 * Each feed is a file in the rule's folder. change() rewrites a feed and backdates its bar's last
 * fetch, so that pausing and resuming the activity through its ActivityController makes the bar
 * fetch again. shows() searches the joined texts under a layout, so checks match on substrings.
 */
package com.calvabex.alertbar;

import android.content.Intent;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.mflib_common.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.calvabex.AppRun.openControlled;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertBarTest {

    /**
     * An RSS document with one channel and no items; it is written whenever change() gets no text
     * pairs.
     */
    static final String EMPTY_FEED = "<rss><channel></channel></rss>";

    @Rule
    public AppRun run = new AppRun();

    /**
     * Returns the controller rather than the activity, so tests can pause and resume it.
     */
    private ActivityController<SectionFront> start() {
        return openControlled(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
    }

    static boolean shows(SectionFront front, int id, String text) {
        // Joins every text under the view, so "bridge vote" matches a line such as "Breaking:
        // bridge vote passes".
        return String.join("\n", texts(front.findViewById(id))).contains(text);
    }

    /** Changes a feed on the server (pairs of old and new text; none: empties it) and moves its bar's last fetch one interval back. */
    private void change(String file, BaseAlertBar bar, String... replace) throws Exception {
        File f = new File(run.folder, file);
        // With no pairs, the file is not read at all and is replaced entirely by EMPTY_FEED.
        String text = replace.length == 0 ? EMPTY_FEED : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Steps by two: replace[i] is the old text and replace[i + 1] the new one, and each pair
        // replaces every occurrence, in order.
        for (int i = 0; i < replace.length; i += 2) {
            text = text.replace(replace[i], replace[i + 1]);
        }
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Moving the timestamp back by one full interval makes the next check see the interval as
        // passed, without waiting in real time.
        bar.lastUpdatedTimestamp -= BaseAlertBar.UPDATE_INTERVAL;
    }

    @Test
    public void theTickerShowsTheHeadlineAndATapOpensTheStory() {
        SectionFront front = start().get();
        waitFor(() -> shows(front, R.id.breakingNewsLayout, "Breaking: bridge vote passes"));
        front.findViewById(R.id.newsTitle).performClick();
        Intent story = shadowOf(front).getNextStartedActivity();
        assertEquals(StoryView.class.getName(), story.getComponent().getClassName());
        // The intent carries only a position in the shared content list, so the story is looked up
        // there and identified by its asset id.
        assertEquals("a101", StoryView.getContentList().get(story.getIntExtra("ContentIdPosition", -1)).getAssetId());
    }

    @Test
    public void theLiveTVBarShowsTheTitleAndATapOpensThePlayer() {
        SectionFront front = start().get();
        waitFor(() -> shows(front, R.id.liveTVLayout, "Live: council meeting"));
        front.findViewById(R.id.liveTVLayout).performClick();
        Intent player = shadowOf(front).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The stream URL from the live TV feed is passed on unchanged, flagged as live.
        assertEquals("http://127.0.0.1:8787/live/stream.m3u8", player.getStringExtra("url"));
        assertTrue(player.getBooleanExtra("isLive", false));
    }

    @Test
    public void bothFeedsAreFetchedAgainOnceTheirIntervalHasPassed() throws Exception {
        ActivityController<SectionFront> controller = start();
        SectionFront front = controller.get();
        waitFor(() -> shows(front, R.id.breakingNewsLayout, "bridge vote") && shows(front, R.id.liveTVLayout, "council meeting"));
        // a new story is one with an asset id the ticker doesn't hold yet
        change("breakingnews.xml", BreakingNewsAlertBar.getInstance(front, 0), "bridge vote passes", "budget approved", "a101", "a102");
        // Both bars are backdated before the single pause and resume, so one cycle must refetch
        // both feeds.
        change("livetv.xml", LiveTVAlertBar.getInstance(front, 0), "council meeting", "election night");
        // Resuming is what prompts the bars to check whether a fetch is due.
        controller.pause().resume();
        waitFor(() -> shows(front, R.id.breakingNewsLayout, "budget approved") && shows(front, R.id.liveTVLayout, "election night"));
    }

    @Test
    public void anEmptyFeedHidesItsBar() throws Exception {
        ActivityController<SectionFront> controller = start();
        SectionFront front = controller.get();
        waitFor(() -> shows(front, R.id.breakingNewsLayout, "bridge vote") && shows(front, R.id.liveTVLayout, "council meeting"));
        // No pairs, so the live TV feed becomes an empty channel.
        change("livetv.xml", LiveTVAlertBar.getInstance(front, 0));
        controller.pause().resume();
        waitFor(() -> !front.findViewById(R.id.liveTVLayout).isShown());
        // Hiding one bar leaves the other bar and its text in place.
        assertTrue(shows(front, R.id.breakingNewsLayout, "bridge vote"));

        change("breakingnews.xml", BreakingNewsAlertBar.getInstance(front, 0));
        controller.pause().resume();
        waitFor(() -> !front.findViewById(R.id.breakingNewsLayout).isShown());
    }
}
