/*
 * Tests BSAddLocationActivity, both for adding a favourite and for editing one, on top of the
 * SdkTest setup. setUp writes a one-city geocode answer into a temporary folder and serves it
 * through a WeatherServer made the only API host, so a city search finds Norman. The search test
 * saves a result as a favourite. edit opens the activity for an existing favourite by its id, and
 * the other tests use it to turn off an alert type, which reaches the alerts server, or to flip
 * the alerts switch, which makes back ask before leaving.
 */
package com.sybemex.forecastsdk.ui.locations.addLocation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubserver.WeatherServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a location found by city name, or editing one (BSAddLocationActivity over BSAddLocationController). */
public class BSAddLocationActivityTest extends SdkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WeatherServer server;

    @Before
    public void setUp() throws Exception {
        // JUnit runs SdkTest's @Before first, so this setup replaces the API host the servers rule
        // had configured.
        File city = new File(folder.getRoot(), "reports/geocode/city.json");
        city.getParentFile().mkdirs();
        // Coordinates are longitude then latitude: -97.44 and 35.22, the latitude the saved
        // favourite is expected to carry.
        Files.write(city.toPath(), ("{\"geocode\":{\"data\":[{\"coordinates\":[-97.44,35.22],\"city\":\"Norman\","
                + "\"region\":{\"code\":\"OK\",\"name\":\"Oklahoma\"},\"country\":{\"code\":\"US\",\"name\":\"United States\"}}]}}").getBytes());
        server = new WeatherServer(folder.getRoot());
        SDKConfiguration.apiHostsController.clear();
        SDKConfiguration.apiHostsController.add(server.start());
        // The instance is not kept; the call only makes the singleton exist before an activity is
        // built.
        GPSManager.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchingACityAndSavingItAddsTheFavourite() throws Exception {
        BSAddLocationActivity activity = Robolectric.buildActivity(BSAddLocationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.search_city_field)).setText("Norman");
        activity.findViewById(R.id.search_city_button).performClick();
        ListView results = (ListView) activity.findViewById(R.id.search_results_list);
        // Up to 400 rounds of 50 ms looper time plus a 10 ms real sleep: 20 s of looper time,
        // about 4 s of real time, until the results arrive.
        for (int i = 0; i < 400 && results.getAdapter() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Each result reads as city, then region code.
        assertEquals("Norman, OK", results.getAdapter().getItem(0));

        // Choosing the result makes it the location that save stores.
        shadowOf(results).performItemClick(0);
        activity.findViewById(R.id.save_location_button).performClick();

        List<BSLocationModel> saved = BSFavLocManager.getInstance().getLocations();
        assertEquals(1, saved.size());
        assertEquals("Norman, OK", saved.get(0).getNickName());
        assertEquals(35.22, saved.get(0).getLatitude(), 1e-6);
        assertTrue(activity.isFinishing());
        // Saving closes the activity with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static BSAddLocationActivity edit(BSLocationModel location) {
        // The LOCATION_ID extra, holding the favourite's uuid, opens the activity in edit mode.
        Intent intent = new Intent().putExtra(BSAddLocationActivity.LOCATION_ID, location.getUuid());
        return Robolectric.buildActivity(BSAddLocationActivity.class, intent).setup().get();
    }

    @Test
    public void turningAnAlertTypeOffSendsItToTheAlertsServer() throws Exception {
        startUp();
        // With no id given, initOnServer registers the location with the alerts server before it
        // is added.
        BSFavoriteLocationModel norman = new BSFavoriteLocationModel(35.22, -97.44, null, "Norman");
        complete(norman::initOnServer);
        BSFavLocManager.getInstance().addLocation(norman);

        LinearLayout alertTypes = edit(norman).findViewById(R.id.location_alert_types_list);
        Switch tornado = (Switch) alertTypes.getChildAt(0);
        assertEquals("Tornado Warning", tornado.getText());
        // Tornado Warning is the first switch, code TOR, and starts subscribed.
        assertTrue(tornado.isChecked() && norman.isSubscribedForCode("TOR"));
        tornado.performClick();
        // The toggle shows a dialog while it talks to the server; its closing marks the request as
        // done.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Reloading the subscriptions from the server confirms the change was stored there.
        complete(norman::retrieveSubscriptions);
        assertFalse(norman.isSubscribedForCode("TOR"));
    }

    @Test
    public void flippingTheAlertsSwitchAsksBeforeLeaving() {
        // A ready-made id stands in for registration, since no server call is needed to test the
        // back press.
        BSFavoriteLocationModel norman = new BSFavoriteLocationModel(35.22, -97.44, "a1-b-c-d-e", "Norman");
        norman.setAlertsActive(true);
        BSFavLocManager.getInstance().addLocation(norman);
        // showing the location's own state is no edit
        BSAddLocationActivity editor = edit(norman);
        // Back without changes closes the editor directly.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());

        editor = edit(norman);
        // Flipping the switch counts as an unsaved change.
        editor.findViewById(R.id.location_alerts_switch).performClick();
        editor.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("You have unsaved changes. Are you sure you want to leave?.", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The confirmation keeps the editor open until it is answered.
        assertFalse(editor.isFinishing());
    }
}
