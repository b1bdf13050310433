/*
 * Exercises push notifications end to end. A data map built by message is handed to the messaging
 * service as if it came from the server, and the posted notification is read back from the
 * NotificationManager shadow. tap fires its content intent and returns the activity the app
 * starts. With no app screen visible that is SplashScreen, which the test then runs with the
 * intent to reach the final target; with SectionFront open the tap goes straight to the target.
 * Delivery analytics are checked on run.server.pushAnalytics, and readPushData is tested alone for
 * how deep links map to a PushType.
 */
package com.calvabex.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.activity.Webkit;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.exoplayer.PlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.pushnotification.PushMessageHandler.PushData;
import com.calvabex.pushnotification.PushMessageHandler.PushData.PushType;
import com.dorvanix.whizfcmlib.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PushTest {

    private static final String HOST = "http://127.0.0.1:8787/";

    @Rule
    public AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // screens earlier tests left resumed count as shown
        java.lang.reflect.Field shown = com.calvabex.activity.MFActivity.class.getDeclaredField("mVisibleActivityCount");
        shown.setAccessible(true);
        // Passing null to set writes the static field, and setAccessible lets the write through
        // whatever its access modifier.
        shown.set(null, 0);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Notification latest() {
        // Takes the last notification posted, so each check reads the one its latest receive
        // produced.
        return notifications().get(notifications().size() - 1);
    }

    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new java.util.HashMap<>();
        // Arguments alternate key and value. An odd count throws on keysAndValues[i + 1].
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage("m1", System.currentTimeMillis(), data, null);
    }

    /** The messaging service gets the message as from the Firebase server. */
    private static void receive(RemoteMessage message) {
        // setupService takes the service through its creation before the message is delivered to
        // it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
    }

    /** Opens the notification as a tap would; returns the activity intent the app starts. */
    private static Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent[] started = new Intent[1];
        // The PendingIntent starts from the application, so the started intent is read from the
        // application's shadow and kept in the array for the lambda.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void aPushBecomesANotificationThatOpensItsStory() throws Exception {
        receive(message("whizAppDeepLink", "scheme://content?url=" + HOST + "story/102&sectionId=10",
                "title", "Storm", "message", "Heavy rain overnight", "whizMedia", HOST + "images/story.png",
                "receivedUrl", HOST + "push/received?id=7", "openedUrl", HOST + "push/opened?id=7"));
        Notification notification = latest();
        assertEquals("Storm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Heavy rain overnight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // Receiving alone calls the receivedUrl; the openedUrl must not be hit before the tap.
        waitFor(() -> run.server.pushAnalytics.equals(List.of("/push/received?id=7")));
        // no app screen is shown: the splash screen starts and opens the story
        Intent splash = tap(notification);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        StoryView story = open(Robolectric.buildActivity(SplashScreen.class, splash).setup().get(), StoryView.class);
        // story/102 sits at position 1 of section 10's list.
        assertEquals(1, story.getIntent().getIntExtra("ContentIdPosition", -1));
        // Only opening the story adds the openedUrl call after the received one.
        waitFor(() -> run.server.pushAnalytics.equals(List.of("/push/received?id=7", "/push/opened?id=7")));
    }

    @Test
    public void aPushOpenedWhileTheAppIsShownGoesStraightToItsTarget() throws Exception {
        open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        receive(message("whizAppDeepLink", "scheme://section?id=12", "message", "Scores are in"));
        Intent section = tap(latest());
        assertEquals(SectionFront.class.getName(), section.getComponent().getClassName());
        // The id in section?id=12 is carried into the SectionId extra.
        assertEquals(12, section.getIntExtra("SectionId", 0));
        // A whizurl push with no deep link opens its URL in Webkit.
        receive(message("whizurl", HOST + "elsewhere", "message", "Read more"));
        Intent web = tap(latest());
        assertEquals(Webkit.class.getName(), web.getComponent().getClassName());
        assertEquals(HOST + "elsewhere", web.getStringExtra("WebKitUrl"));
        receive(message("whizAppDeepLink", "scheme://video?url=" + HOST + "v.mp4", "message", "Watch"));
        assertEquals(PlayerActivity.class.getName(), tap(latest()).getComponent().getClassName());
    }

    @Test
    public void aPushForASectionThatIsGoneOpensTheDefaultSection() throws Exception {
        // 99 names no section in the publication, so the splash falls back to the default section,
        // Top Stories.
        receive(message("whizAppDeepLink", "scheme://section?id=99", "message", "Scores are in"));
        Intent splash = tap(latest());
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class, splash).setup().get(), SectionFront.class);
        assertEquals("Top Stories", ((TextView) front.findViewById(R.id.sectionName)).getText().toString());
        ListView list = front.findViewById(android.R.id.list);
        // More rows than header views means the default section's content has loaded into the
        // list.
        waitFor(() -> list.isShown() && list.getCount() > list.getHeaderViewsCount());
    }

    @Test
    public void deepLinksChooseTheTarget() {
        PushData content = PushMessageHandler.readPushData(message("whizAppDeepLink", "scheme://content?url=" + HOST + "story/1&sectionId=11"));
        assertEquals(PushType.ARTICLE, content.pushType);
        assertEquals(11, content.sectionId);
        assertEquals(HOST + "story/1", content.storyUrl);
        PushData section = PushMessageHandler.readPushData(message("whizAppDeepLink", "scheme://section?id=12"));
        assertEquals(PushType.SECTION, section.pushType);
        assertEquals(12, section.sectionId);
        PushData video = PushMessageHandler.readPushData(message("whizAppDeepLink", "scheme://video?url=" + HOST + "v.mp4"));
        assertEquals(PushType.VIDEO, video.pushType);
        assertEquals(HOST + "v.mp4", video.storyUrl);
        PushData url = PushMessageHandler.readPushData(message("whizurl", HOST + "story/2"));
        assertEquals(PushType.ARTICLE, url.pushType);
        // A bare whizurl carries no section, so sectionId stays 0.
        assertEquals(0, url.sectionId);
        // With neither a deep link nor a URL, only the message remains, and it is read as SIMPLE.
        assertEquals(PushType.SIMPLE, PushMessageHandler.readPushData(message("message", "Hello")).pushType);
    }

    @Test
    public void pushOffPostsNothingAndSoundOffPostsSilently() {
        WhizFCMInterface.setPushEnabled(app(), false);
        receive(message("message", "Hello"));
        // With push off, nothing is posted at all.
        assertEquals(0, notifications().size());
        WhizFCMInterface.setPushEnabled(app(), true);
        WhizFCMInterface.setSoundEnabled(app(), false);
        receive(message("message", "Hello", "sound", "default"));
        // With sound off, the notification goes to the notificationChannelDND channel even though
        // the message asks for the default sound.
        assertEquals(app().getString(R.string.notificationChannelDND), latest().getChannelId());
    }

    @Test
    public void aSinglePushedStoryOpensInStoryViewForPush() {
        // The item is built from the local feed first, and then passed together with its URL, as a
        // pushed single story carries both.
        ContentItem item = NetworkHelper.section(app(), StoryViewForPush.createSection(app(), HOST + "rss/local.xml"));
        Intent intent = new Intent(app(), SplashScreen.class).putExtra(StoryViewForPush.KEY_PUSH_STORY_URL, HOST + "rss/local.xml")
                .putExtra(StoryViewForPush.KEY_PUSH_STORY_ITEM, item);
        StoryViewForPush story = open(Robolectric.buildActivity(SplashScreen.class, intent).setup().get(), StoryViewForPush.class);
        // The webView may not exist until the page is set up, so the loop waits for both the view
        // and its loaded HTML.
        waitFor(() -> story.findViewById(R.id.webView) != null
                && shadowOf((WebView) story.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) story.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("New bus line starts Monday"));
        Fragment page = story.getSupportFragmentManager().getFragments().get(0);
        // The first page's media fragment is added as a child fragment later, so the test polls
        // for it.
        waitFor(() -> page.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof StoryMediaFragment));
    }
}
