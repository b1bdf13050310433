/*
 * Robolectric tests that start the app at its splash screen, reach the section front, open weather
 * sections from the section menu and wait until each opened screen shows the expected text. The
 * class rule starts the weather servers once for the whole class. setUp seeds a device location,
 * an Android id, the fine-location permission and a fixed GPS fix before the splash screen is
 * built, so all of them are in place when it runs. pick is the shared path from the menu to a
 * screen, and the assertions poll with waitFor because loading is asynchronous. tearDown resets
 * SDK state so each test starts over.
 */
package com.calvabex.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.gms.location.LocationServices;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivityTest;
import com.sybemex.forecastsdk.ui.forecast.BSForecastActivity;
import com.sybemex.forecastsdk.ui.maps.BSMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.texts;
import static com.calvabex.AppRun.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sample's weather sections (atype "sybemex"), picked from the section menu, on the weather and alerts stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WeatherSectionsTest {

    /**
     * A class rule, so the servers start once before the first test and stop after the last,
     * rather than once per test.
     */
    @ClassRule
    public static final ExternalResource weather = SdkTest.weatherServers();

    /**
     * The helpers open, texts and waitFor are imported statically from the same AppRun class.
     */
    @Rule
    public AppRun run = new AppRun();

    /**
     * Set in setUp. pick clicks the section menu on this screen and hands it to open.
     */
    private SectionFront front;

    @Before
    public void setUp() {
        // the device has an id, the reader allows location, and the device is at the sample's weather station, with no fix yet
        BSDeviceManager.getInstance().setDeviceLocation(new BSDeviceLocationModel(0, 0));
        // Written into the secure settings of the Robolectric application before any screen is
        // built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "sample-device");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(35.39);
        here.setLongitude(-97.6);
        // These coordinates are the ones the saved Home location uses in BSForecastActivityTest.
        LocationServices.setLocation(here);
        // setup() takes the splash screen through create, start and resume. open then receives it
        // and the class of the screen it leads to, and returns that screen.
        front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // Waits until the static content list is loaded and the pull-to-refresh spinner has
        // stopped, so no test clicks the menu while the first load is still running.
        waitFor(() -> SectionFront.mContentList != null && !refresh.isRefreshing());
    }

    @After
    public void tearDown() {
        // setUp writes into singletons such as BSDeviceManager, which outlive the test instance,
        // so shared SDK state is reset after every test.
        SdkTest.resetState();
    }

    /** Picks the section with this label in the section menu; returns the weather screen it opens. */
    private <T extends Activity> T pick(String label, Class<T> screen) {
        // The menu list shows up inside the settings fragment only after the click has been
        // handled, hence the wait before it is looked up.
        front.findViewById(R.id.sectionSelector_button).performClick();
        waitFor(() -> front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list) != null);
        ListView menu = front.findViewById(R.id.settingsFragment).findViewById(android.R.id.list);
        int position = 0;
        // Scans the rows from the top, casting each item to NewsSection and comparing its mLabel.
        // The first equal label wins, so a duplicate label resolves to the earlier row.
        while (!label.equals(((SectionHandler.NewsSection) menu.getItemAtPosition(position)).mLabel)) {
            position++;
        }
        // The click passes a null view and an id of 0, so only the position identifies the chosen
        // section.
        menu.performItemClick(null, position, 0);
        // open returns the activity of the given class that the click started.
        return open(front, screen);
    }

    @Test
    public void theForecastSectionShowsTheSampleLocationsConditionsAndForecast() {
        // "50º" and "Clear skies" come from the sample weather data for the fixed GPS position set
        // in setUp.
        View page = pick("Forecast", BSForecastActivity.class).getWindow().getDecorView();
        waitFor(() -> texts(page).containsAll(List.of("Current Location", "50º", "Clear skies")));
    }

    @Test
    public void theAlertsSectionListsTheServersNoticesAndSharesOneByItsAlertName() {
        // the app's own start-up registered with the app's key, activated alerts and got the device location's alert types
        waitFor(() -> BaronForecast.getInstance().isBaronAlertsActive() && BSDeviceManager.getInstance().getDeviceLocation() != null
                && !BSDeviceManager.getInstance().getDeviceLocation().getSubscriptions().isEmpty());
        // The inbox opens only after the subscriptions have loaded, so a notice can be matched to
        // a subscription title when the list is built.
        BSAlertsInboxActivity inbox = pick("Weather Alerts", BSAlertsInboxActivity.class);
        View page = inbox.getWindow().getDecorView();
        waitFor(() -> texts(page).contains("Tornado Warning"));
        // the notice's code (TOR) names a subscription of the location: its title is in the text
        BSAlertsInboxActivityTest.withText(page, "Share").performClick();
        // The started activity is a chooser. The share intent itself is wrapped in its
        // EXTRA_INTENT extra.
        Intent share = shadowOf(inbox).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Passing the shared text as the failure message shows what was actually sent when the
        // prefix does not match.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("A Tornado Warning was issued"));
    }

    @Test
    public void theMapSectionShowsTheDefaultProductWithItsLegend() {
        // The menu label is "Radar", and it opens BSMapActivity.
        View page = pick("Radar", BSMapActivity.class).getWindow().getDecorView();
        // the default product (radar) has the rain, mixed and snow legend
        waitFor(() -> texts(page).containsAll(List.of("Rain", "Mixed", "Snow")));
    }
}
