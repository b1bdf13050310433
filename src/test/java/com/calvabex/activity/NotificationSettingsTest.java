/*
 * Drives the app's push-notification settings under Robolectric against the news server folder
 * that AppRun prepares, and checks which messaging topics end up subscribed. setUp first rewrites
 * the publication config so it offers two topics, with only local on by default. Each UI test then
 * opens the settings tab, answers the first-start opt-in dialog, toggles check boxes and compares
 * FirebaseMessaging's subscribed set. tearDown calls SettingsTest.forgetPages and unsubscribes
 * whatever topics remain. The last test skips the UI and calls NetworkHelper and FCMTopicManager
 * directly, to see how a changed config moves the subscriptions.
 */
package com.calvabex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Set;

import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static com.calvabex.activity.SettingsTest.openTab;
import static com.calvabex.activity.SettingsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Rule
    public AppRun run = new AppRun();

    private File publication;

    @Before
    public void setUp() throws Exception {
        // The publication this app reads from the server copy; tests change it only through
        // topics(), which goes through AppRun.write.
        publication = new File(run.folder, "publication/1.json");
        // This must be written before any test opens the app, so the first fetch already sees
        // these tags: Local news is on by default ("1") and Sports is off ("0").
        topics(new String[][]{{"Local news", "local", "1"}, {"Sports", "sports", "0"}});
    }

    @After
    public void tearDown() throws Exception {
        // This runs before the unsubscribing, so the next test's openTab is not handed this test's
        // settings pages.
        SettingsTest.forgetPages();
        // the messaging stand-in keeps its topics as long as the process
        for (String topic : topics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    /** Config push_notification: {"tags":[{name, tag, default}]}. */
    private void topics(String[][] tags) throws Exception {
        // Each row of tags is a name, tag, default triple, and becomes one object of the array.
        JSONArray list = new JSONArray();
        for (String[] tag : tags) {
            list.put(new JSONObject().put("name", tag[0]).put("tag", tag[1]).put("default", tag[2]));
        }
        JSONObject json = read(publication);
        // push_notification is stored as a string that holds JSON, not as a nested object, so the
        // app must parse it a second time.
        json.getJSONObject("response").getJSONObject("config").put("push_notification", new JSONObject().put("tags", list).toString());
        // AppRun.write moves the file's date on by a minute, so the server reports the publication
        // as changed and the app reads the new tags.
        write(publication, json);
    }

    /**
     * The live subscribed set, read straight from the messaging instance, so each assertion sees
     * the effect of the click just before it.
     */
    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    private static NotificationSettings notificationSettings(SectionFront front) {
        // The push-notification entry is clicked in the settings fragment that is currently shown;
        // the fragment that click brings up is then returned.
        shown(front, SettingsFragment.class).getView().findViewById(R.id.pushNotification).performClick();
        return shown(front, NotificationSettings.class);
    }

    @Test
    public void topicBoxesSubscribeAndPushOffUnsubscribesAll() throws Exception {
        SectionFront front = openTab(R.id.setting);
        // the first start asks; yes subscribes to the config's default topics
        AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
        // Answering yes subscribes the default topics plus all and all_android. Local is the only
        // tag with default "1", which gives the three-element set checked below.
        optIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Set.of("local", "all", "all_android"), topics());
        NotificationSettings settings = notificationSettings(front);

        settings.getView().findViewById(R.id.topicSettings).performClick();
        ListView list = settings.getView().findViewById(R.id.notificationMenu);
        // The topic rows load after the click, so the test waits until there is one row per tag (2
        // rows).
        waitFor(() -> list.getChildCount() == 2);
        CheckBox sports = list.getChildAt(1).findViewById(R.id.notificationMenuItemCheck);
        assertFalse(sports.isChecked());
        sports.performClick();
        // Pressing back is what applies the boxes: the Sports box checked above adds sports to the
        // existing three topics.
        settings.getView().findViewById(R.id.back).performClick();
        assertEquals(Set.of("local", "sports", "all", "all_android"), topics());

        // The tab is opened again from scratch, so the push box shows stored state rather than the
        // state of the fragment just used.
        SettingsTest.forgetPages();
        settings = notificationSettings(openTab(R.id.setting));
        CheckBox push = settings.getView().findViewById(R.id.chkReceiveNotifications);
        assertTrue(push.isChecked());
        // Unchecking push drops every topic, including all and all_android, and leaves an empty
        // set.
        push.performClick();
        assertEquals(Set.of(), topics());
        // read back as off
        SettingsTest.forgetPages();
        assertFalse(((CheckBox) notificationSettings(openTab(R.id.setting)).getView().findViewById(R.id.chkReceiveNotifications)).isChecked());
    }

    @Test
    public void savingTopicsWhilePushIsOffSubscribesNone() throws Exception {
        SectionFront front = openTab(R.id.setting);
        // Declining the opt-in leaves push off. Saving through back must then subscribe nothing,
        // not even the default local topic.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        NotificationSettings settings = notificationSettings(front);
        assertFalse(((CheckBox) settings.getView().findViewById(R.id.chkReceiveNotifications)).isChecked());
        settings.getView().findViewById(R.id.back).performClick();
        assertEquals(Set.of(), topics());
    }

    @Test
    public void aNewConfigSubscribesOnlyNewDefaultTopicsAndDropsRemovedOnes() throws Exception {
        // The first fetch stores the config with local as its default. initTopics then subscribes
        // to it.
        NetworkHelper.getSections(RuntimeEnvironment.getApplication());
        com.calvabex.fcm.FCMTopicManager.initTopics();
        // The new config drops local, keeps sports with default "0", adds weather with default "1"
        // and adds traffic with default "0".
        topics(new String[][]{{"Sports", "sports", "0"}, {"Weather", "weather", "1"}, {"Traffic", "traffic", "0"}});
        NetworkHelper.getSections(RuntimeEnvironment.getApplication());
        // Local is gone because it was removed; sports and traffic stay unsubscribed because their
        // default is "0"; weather is the one new default topic.
        assertEquals(Set.of("all", "all_android", "weather"), topics());
    }
}
