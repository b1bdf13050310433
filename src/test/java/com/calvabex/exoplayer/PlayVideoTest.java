/*
 * Exercises each route by which the app reaches PlayerActivity: a video item in a section list, a
 * story's video page, the live TV bar, an alert table link and the media viewer. It also covers
 * the offline refusal and the resume after a restart. assertPlays is the shared check: it compares
 * the preroll ad tag in the player's intent and polls the AppRun server's recorded requests for a
 * GET of the expected stream. start waits for the front's content list, and videoSection then
 * waits for the Video section to be loaded and saved. The qualifiers fix a phone-sized screen for
 * every test.
 */
package com.calvabex.exoplayer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.calvabex.AppRun;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlayVideoTest {

    @Rule
    public AppRun run = new AppRun();

    private static SectionFront start() {
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        // mContentList is static on SectionFront, so the wait is on class-wide state that is
        // filled once the front has content.
        waitFor(() -> SectionFront.mContentList != null);
        return front;
    }

    /** The Video section's list, once loaded and saved (a story page reads its stories back). */
    private static ListView videoSection(SectionFront front) {
        // Section 652 is the Video section every test here uses.
        front.onSectionChanged(SectionHandler.getSection(652));
        ListView list = front.findViewById(android.R.id.list);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // Three conditions must hold together: the known item text is in the list, the refresh
        // spinner has stopped, and AppRun reports the save, which the story page needs for reading
        // the stories back.
        waitFor(() -> texts(list).contains("Video: ferry's first run") && !refresh.isRefreshing() && AppRun.saved());
        return list;
    }

    /** The player was handed the pre-roll tag and the server is asked for the stream. */
    private void assertPlays(PlayerActivity player, String stream, String preroll) {
        assertEquals(preroll, player.getIntent().getStringExtra("prerollAdTagUrl"));
        // The player may ask for the stream after it opens, so the recorded requests are polled
        // rather than checked once.
        waitFor(() -> run.server.requests.contains("GET " + stream));
    }

    @Test
    public void aVideoInASectionPlaysFullScreen() {
        SectionFront front = start();
        videoSection(front).findViewWithTag(1).performClick();
        PlayerActivity player = open(front, PlayerActivity.class);
        // no URL: the player takes item 1 of the section's list
        assertPlays(player, "/video/6522.m3u8", "http://127.0.0.1:8787/ads/video.xml");
        // The title comes from the list item the player took.
        assertEquals("Video: ferry's first run", player.getTitle().toString());
    }

    @Test
    public void aVideoPageInAStoryPlaysItsStream() {
        SectionFront front = start();
        videoSection(front).findViewWithTag(0).performClick();
        StoryView story = open(front, StoryView.class);
        ((ViewPager) story.findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> story.findViewById(R.id.playVideo) != null && story.findViewById(R.id.playVideo).isShown());
        story.findViewById(R.id.playVideo).performClick();
        assertPlays(open(story, PlayerActivity.class), "/video/6522.m3u8", "http://127.0.0.1:8787/ads/video.xml");
    }

    @Test
    public void theLiveTVBarAndAnAlertTableVideoLinkPlayLiveStreams() throws Exception {
        File alerts = new File(run.folder, "alerts.json");
        // The alerts file is rewritten before start so the alert table loaded at start-up already
        // carries the video link in its first row.
        JSONArray table = new JSONArray(new String(Files.readAllBytes(alerts.toPath())));
        table.getJSONObject(0).put("action", "scheme://video?url=http://127.0.0.1:8787/live/alert.m3u8");
        Files.write(alerts.toPath(), table.toString().getBytes());
        SectionFront front = start();
        View bar = front.findViewById(R.id.liveTVLayout);
        waitFor(() -> bar.isShown() && texts(bar).contains("Live: council meeting"));
        bar.performClick();
        PlayerActivity player = open(front, PlayerActivity.class);
        // The live bar gets the live stream and the live ad tag, not the section's.
        assertPlays(player, "/live/stream.m3u8", "http://127.0.0.1:8787/ads/live.xml");

        ListView list = front.findViewById(R.id.alert_table_list);
        waitFor(() -> list.isShown() && String.join("", texts(list)).contains("Wind advisory until 6 PM"));
        // Clicks row 0 as the list itself would, with view, position 0 and id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The alert link is expected to carry a third ad tag, different from both the bar's and
        // the Video section's.
        assertPlays(open(front, PlayerActivity.class), "/live/alert.m3u8", "http://127.0.0.1:8787/ads/preroll.xml");
    }

    @Test
    public void aVideoInTheMediaViewerPlaysWithTheSectionsPreroll() {
        start();
        Vector<MediaViewer.Media> media = new Vector<>();
        // Two media: the first holds the section's stream URL, the second an empty URL.
        for (String url : new String[]{"http://127.0.0.1:8787/video/6522.m3u8", ""}) {
            MediaViewer.Media video = new MediaViewer.Media();
            video.type = "video";
            video.url = url;
            media.add(video);
        }
        // The list is set statically and must be in place before the viewer is built, since the
        // viewer reads it on start-up.
        MediaViewer.setMediaList(media);
        // Section 652 supplies the preroll tag, and mediaIndex picks which medium the viewer
        // opens.
        Intent intent = new Intent().putExtra("section", SectionHandler.getSection(652)).putExtra("mediaIndex", 0).putExtra("storyTitle", "Ferry");
        MediaViewer viewer = Robolectric.buildActivity(MediaViewer.class, intent).setup().get();
        assertPlays(open(viewer, PlayerActivity.class), "/video/6522.m3u8", "http://127.0.0.1:8787/ads/video.xml");

        // a medium without a URL is not taken for an item of the section list
        viewer = Robolectric.buildActivity(MediaViewer.class, intent.putExtra("mediaIndex", 1)).setup().get();
        // With an empty URL the title falls back to the story title passed in the intent.
        assertEquals("Ferry", open(viewer, PlayerActivity.class).getTitle().toString());
    }

    @Test
    public void offlineAVideoOpensNoPlayer() {
        SectionFront front = start();
        ListView list = videoSection(front);
        ConnectivityManager cm = (ConnectivityManager) front.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to anything that checks
        // connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.findViewWithTag(1).performClick();
        assertEquals("Device seems to be offline! Please connect to internet.", ShadowToast.getTextOfLatestToast());
        // Beyond the toast, no activity may have been started at all.
        assertNull(shadowOf(front).getNextStartedActivity());
    }

    @Test
    public void anOnDemandVideoResumesWhereItStoppedButALiveStreamRejoinsLive() {
        // The same scenario runs twice: once for an on-demand clip, then for a live stream.
        for (boolean live : new boolean[]{false, true}) {
            Context app = RuntimeEnvironment.getApplication();
            // Started from the application context, the intent is only recorded by the shadow
            // application, then taken back and used to build the player.
            PlayerActivity.startActivity(app, live, false, false, "Clip", "http://127.0.0.1:8787/video/6522.m3u8", "", "", 0);
            ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, shadowOf((Application) app).getNextStartedActivity()).setup();
            // Five seconds of main looper time let playback advance before the restart.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The pause, stop, start and resume cycle imitates leaving the player and coming back.
            player.pause().stop().start().resume();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // the position shown a second after the restart
            assertEquals(List.of(live ? "0:01" : "0:06"), texts(player.get().findViewById(R.id.player_view)));
            // The player is torn down before the next pass builds a fresh one.
            player.pause().stop().destroy();
        }
    }
}
