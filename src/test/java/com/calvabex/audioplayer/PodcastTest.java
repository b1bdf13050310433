/*
 * Plays podcast episodes from the Podcasts section through the static AudioPlayer and checks the
 * top bar, the list row and the notification. The media info provider set in setUp gives every
 * source the same duration, and a test may replace it before playing. Player state is static, so
 * tearDown stops playback to keep it from carrying into the next test. Notification buttons are
 * pressed by inflating the first posted notification's RemoteViews and clicking the button there.
 */
package com.calvabex.audioplayer;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.AudioSectionAdapter;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    @Rule
    public AppRun run = new AppRun();

    private SectionFront front;

    @Before
    public void setUp() throws Exception {
        // every episode plays for a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        waitFor(() -> SectionFront.mContentList != null);
    }

    @After
    public void tearDown() {
        // Static state, so stopping here keeps it out of the next test.
        AudioPlayer.stopPlaying();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps a button of the player's notification. */
    private void tapNotification(int id) {
        FrameLayout shade = new FrameLayout(front);
        // Index 0 is the player's notification; the first test asserts there is exactly one.
        shade.addView(shadowOf(notificationManager()).getAllNotifications().get(0).contentView.apply(front, shade));
        shade.findViewById(id).performClick();
    }

    /** Opens the Podcasts section and plays the episode in the given row. */
    private ListView play(int row) {
        front.onSectionChanged(SectionHandler.getSection(650));
        ListView list = front.findViewById(android.R.id.list);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // Waits for the audio adapter, an episode title and the end of the refresh, so the rows
        // are laid out before getChildAt.
        waitFor(() -> list.getAdapter() instanceof AudioSectionAdapter && texts(list).contains("Weekend sports talk") && !refresh.isRefreshing());
        // getChildAt indexes the child views currently laid out, not adapter positions.
        list.getChildAt(row).findViewById(R.id.col1).performClick();
        waitFor(() -> AudioPlayer.getState() == AudioPlayer.State.PLAYING);
        return list;
    }

    @Test
    public void aPodcastSectionPlaysAnEpisodeInTheTopBarAndFromTheNotification() {
        ListView list = play(1);
        assertTrue(front.findViewById(R.id.podcastPlayer).isShown());
        assertTrue(texts(list).contains("12:10"));
        View bar = front.findViewById(R.id.podcastPlayer);
        assertEquals("Weekend sports talk", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        // Playing posts exactly one notification.
        assertEquals(1, shadowOf(notificationManager()).size());

        tapNotification(R.id.playPause);
        waitFor(() -> AudioPlayer.getState() == AudioPlayer.State.PAUSED);
        tapNotification(R.id.playPause);
        waitFor(() -> AudioPlayer.getState() == AudioPlayer.State.PLAYING);
        tapNotification(R.id.stopPlayback);
        waitFor(() -> AudioPlayer.getState() == AudioPlayer.State.STOPPED && shadowOf(notificationManager()).size() == 0);
        // the bar plays the chosen episode again
        bar.findViewById(R.id.playPause).performClick();
        waitFor(() -> AudioPlayer.getState() == AudioPlayer.State.PLAYING);
    }

    @Test
    public void anEpisodeThatEndsStopsThePlayerAndTakesTheNotificationAway() {
        // A 3000 ms episode ends soon after it starts, and the wait below sees the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        play(0);
        waitFor(() -> AudioPlayer.getState() == AudioPlayer.State.STOPPED && shadowOf(notificationManager()).size() == 0);
    }
}
