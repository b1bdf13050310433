/*
 * Tests of the settings, about and sections tabs in the section menu. setUp puts a terms URL and a
 * feedback address into the publication config. openTab starts the app, waits for the first load
 * and opens a menu tab, and shown waits until a fragment of the wanted type is resumed. The tests
 * check that settings changes are read straight back from UserPrefs, that about is a page on
 * phones and a dialog on sw720dp screens, and that the offline button appears once the config
 * enables it. forgetPages runs after each test, and again within a test, because the about and
 * notification pages are held in statics.
 */
package com.calvabex.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;
import com.calvabex.offline.OfflineOptions;
import com.calvabex.utils.ConfigPrefs.UserPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public AppRun run = new AppRun();

    private File publication;

    @Before
    public void setUp() throws Exception {
        publication = new File(run.folder, "publication/1.json");
        JSONObject json = read(publication);
        // Both values are read back by the first test: the terms URL from the Webkit intent and
        // the address from the mail intent.
        json.getJSONObject("response").getJSONObject("config").put("terms_conditions_url", "http://127.0.0.1:8787/terms")
                .put("feedback_email", "desk@news.example");
        write(publication, json);
    }

    @After
    public void tearDown() throws Exception {
        forgetPages();
    }

    /** The about and notification pages keep their last instance in a static, past its activity. */
    static void forgetPages() throws Exception {
        for (Object[] f : new Object[][]{{AboutFragment.class, "mAboutFragment"}, {NotificationSettings.class, "mNotificationSettings"}}) {
            // Each row names a class and its static field; setAccessible lets the null be written
            // whatever the field's access.
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The app started, the section menu opened (SectionFront's menu button) and a tab chosen. */
    static SectionFront openTab(int tab) {
        // Clearing the static list first makes the wait below track this launch's load, not a list
        // left by an earlier test or launch.
        SectionFront.mContentList = null;
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        waitFor(() -> SectionFront.mContentList != null && !refresh.isRefreshing());
        front.findViewById(R.id.sectionSelector_button).performClick();
        // The tab button exists only after the menu has opened, so it is waited for before the
        // click.
        waitFor(() -> front.findViewById(tab) != null);
        front.findViewById(tab).performClick();
        return front;
    }

    static <T extends Fragment> T shown(SectionFront front, Class<T> type) {
        // A one-element array, because the lambda can only capture an effectively final variable;
        // peek records each match as count walks the filtered stream, so the last resumed match is
        // returned.
        Fragment[] found = new Fragment[1];
        waitFor(() -> front.getSupportFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.isResumed()).peek(f -> found[0] = f).count() > 0);
        return type.cast(found[0]);
    }

    @Test
    public void settingsChangesAreStoredWhereTheAppReadsThem() {
        SectionFront front = openTab(R.id.setting);
        SettingsFragment settings = shown(front, SettingsFragment.class);
        UserPrefs prefs = new UserPrefs(front);
        assertEquals("Settings", ((TextView) front.findViewById(R.id.fragmentTitle)).getText().toString());
        assertEquals("Version 1.0", ((TextView) settings.getView().findViewById(R.id.versionNo)).getText().toString());

        ((SeekBar) settings.getView().findViewById(R.id.seekBar)).setProgress(3);
        ((EditText) settings.getView().findViewById(R.id.refrershCnt)).setText("30");
        CheckBox autoPlay = settings.getView().findViewById(R.id.chkAutoPlayVdo);
        // Auto-play starts checked; one click turns it off, and the mute box is then disabled.
        assertTrue(autoPlay.isChecked());
        autoPlay.performClick();
        // The values are read from UserPrefs right after the controls change, with no save step in
        // between.
        assertEquals(140, prefs.getFontSize());
        assertEquals(30, prefs.getUpdateInterval());
        assertFalse(prefs.isAutoPlayEnabled());
        assertFalse(settings.getView().findViewById(R.id.chkAutoPlayMute).isEnabled());

        settings.getView().findViewById(R.id.terms).performClick();
        Intent terms = shadowOf(front).getNextStartedActivity();
        assertEquals(Webkit.class.getName(), terms.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8787/terms", terms.getStringExtra("WebKitUrl"));
        settings.getView().findViewById(R.id.feedback).performClick();
        Intent mail = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("desk@news.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aboutShowsTheConfigAboutTextOnAPhone() {
        SectionFront front = openTab(R.id.setting);
        shown(front, SettingsFragment.class).getView().findViewById(R.id.aboutApp).performClick();
        AboutFragment about = shown(front, AboutFragment.class);
        // The about text goes into the WebView through loadDataWithBaseURL, and Robolectric's
        // shadow keeps the last data passed.
        assertTrue(shadowOf((WebView) about.getView().findViewById(R.id.aboutText)).getLastLoadDataWithBaseURL().data
                .contains("Sample News: the content server stand-in's sample publication."));
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void aboutIsADialogOnATablet() {
        SectionFront front = openTab(R.id.setting);
        shown(front, SettingsFragment.class).getView().findViewById(R.id.aboutApp).performClick();
        AboutDialogFragment about = shown(front, AboutDialogFragment.class);
        assertTrue(about.getDialog().isShowing());
        assertTrue(shadowOf((WebView) about.getView().findViewById(R.id.aboutText)).getLastLoadDataWithBaseURL().data
                .contains("Sample News: the content server stand-in's sample publication."));
    }

    @Test
    public void theSectionsTabIsAlwaysShownAndTheOfflineButtonOpensTheOfflineOptions() throws Exception {
        SectionFront front = openTab(R.id.menu);
        shown(front, SectionSelectorFragment.class);
        assertTrue(front.findViewById(R.id.menu).isShown());
        // Without offline_mode_enabled in the config, the offline button is not shown.
        assertFalse(front.findViewById(R.id.offline).isShown());
        JSONObject json = read(publication);
        // The flag is the string "1", not a JSON boolean.
        json.getJSONObject("response").getJSONObject("config").put("offline_mode_enabled", "1");
        write(publication, json);
        // The old page instances are dropped before reopening, so the new launch builds its pages
        // against the changed config.
        forgetPages();
        front = openTab(R.id.menu);
        assertTrue(front.findViewById(R.id.offline).isShown());
        front.findViewById(R.id.offline).performClick();
        assertEquals(OfflineOptions.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());
    }
}
