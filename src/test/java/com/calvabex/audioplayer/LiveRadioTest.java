/*
 * Plays the Radio section through AudioService and checks the in-page player, the foreground
 * notification, and how a broken stream ends playback. Robolectric only records service starts, so
 * runServices() does the system's part: it builds one AudioService on the first start and delivers
 * each recorded intent to it. Each wait during playback calls runServices() first, so commands
 * sent by taps reach the service before the view state is checked. The stream's duration and
 * preparation delay come from media info registered with ShadowMediaPlayer for its data source.
 */
package com.calvabex.audioplayer;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvabex.AppRun;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {

    @Rule
    public AppRun run = new AppRun();

    /**
     * The shadow player matches media info by this data source, so it must equal the URL the Radio
     * section plays.
     */
    private static final DataSource STREAM = DataSource.toDataSource("http://127.0.0.1:8787/radio/stream.mp3");

    private ServiceController<AudioService> service;
    private SectionFront front;

    @Before
    public void setUp() throws Exception {
        // An hour-long stream (3600000 ms) with a 200 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(3600000, 200));
        front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        waitFor(() -> SectionFront.mContentList != null);
    }

    @After
    public void tearDown() {
        // A controller exists only if some start was recorded, so it is destroyed only then.
        if (service != null)
            service.destroy();
    }

    /** The system's part: each service start goes to the one AudioService. */
    private boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains, in order, every start recorded since the last call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null)
                service = Robolectric.buildService(AudioService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Always true, so it can lead an && chain inside waitFor and run on each poll.
        return true;
    }

    private boolean shows(int id) {
        return front.findViewById(R.id.liveAudioPlayer).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Taps a button of the service's notification. */
    private void tapNotification(int id) {
        FrameLayout shade = new FrameLayout(front);
        // Inflates the notification's RemoteViews into a throwaway parent, so its buttons can be
        // clicked like ordinary views.
        shade.addView(notification().contentView.apply(front, shade));
        shade.findViewById(id).performClick();
    }

    /** Opens the Radio section and plays it. */
    private void playRadio() {
        front.onSectionChanged(SectionHandler.getSection(651));
        // The player becomes visible only after the service has handled the section's start.
        waitFor(() -> runServices() && front.findViewById(R.id.liveAudioPlayer).isShown());
        front.findViewById(R.id.liveAudioPlayer).findViewById(R.id.play).performClick();
        waitFor(() -> runServices() && shows(R.id.pause));
    }

    @Test
    public void theRadioSectionPlaysInTheForegroundAndIsControlledFromTheScreenAndTheNotification() throws Exception {
        playRadio();
        assertEquals("Radio", sectionName());
        // The notification text is the section name, the same as the header.
        assertEquals("Radio", notification().extras.getString(Notification.EXTRA_TEXT));

        front.findViewById(R.id.liveAudioPlayer).findViewById(R.id.pause).performClick();
        waitFor(() -> runServices() && shows(R.id.play));
        tapNotification(R.id.playPause);
        waitFor(() -> runServices() && shows(R.id.pause));

        // elsewhere in the app, the radio button and the notification lead back to the radio section
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        front.onSectionChanged(SectionHandler.getSection(10));
        // Also waits for the refresh to end, so the radio button tap does not race the section
        // load.
        waitFor(() -> runServices() && sectionName().equals("Top Stories") && !refresh.isRefreshing());
        front.findViewById(R.id.radioSection).performClick();
        waitFor(() -> runServices() && sectionName().equals("Radio"));
        front.onSectionChanged(SectionHandler.getSection(10));
        waitFor(() -> runServices() && sectionName().equals("Top Stories"));
        // Sending the notification's content intent must return the front to the Radio section.
        notification().contentIntent.send();
        waitFor(() -> runServices() && sectionName().equals("Radio"));

        tapNotification(R.id.stopPlayback);
        // Stopping from the notification makes the service stop itself and turns the screen
        // control back to play.
        waitFor(() -> runServices() && shadowOf(service.get()).isStoppedBySelf() && shows(R.id.play));
    }

    @Test
    public void aStreamThatBreaksOffStopsTheServiceAndOffersPlayAgain() {
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(3600000, 200);
        // At one second into playback, the player reports an unknown error with an IO extra.
        breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Replaces the info registered in setUp for the same source.
        ShadowMediaPlayer.addMediaInfo(STREAM, breaking);
        playRadio();
        waitFor(() -> runServices() && shadowOf(service.get()).isStoppedBySelf() && shows(R.id.play));
    }

    private String sectionName() {
        return ((TextView) front.findViewById(R.id.sectionName)).getText().toString();
    }
}
