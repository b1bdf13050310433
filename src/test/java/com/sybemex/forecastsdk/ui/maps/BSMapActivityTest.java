/*
 * Tests BSMapFragment inside BSMapActivity against a WeatherServer serving a temporary folder that
 * setUp fills first: three instances ten minutes apart for two tile products, with every zoom-3
 * tile, an instance list per product, and the nearest-METAR file. The map's position is written to
 * the "MapsConfiguration" preferences before the activity is built, so it opens at zoom 3. Tests
 * then read fragment fields (map, pinMap, pinsLayer, displayProductsTable) and call its methods
 * directly rather than through touches, polling with waitFor, which runs the main looper. Some
 * tests add report files to the same folder after the server has started.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.Shapes.ShapesLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayerOptions;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.WeatherServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The weather map (BSMapActivity hosting BSMapFragment) on the weather server and Google Maps stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BSMapActivityTest {
    /**
     * The same bytes are written as every tile file.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    /**
     * These codes appear in the tile and metadata paths and are compared with the tile layer's
     * options code. RADAR is the one the map shows by default.
     */
    private static final String RADAR = "C39-0x0302-0";
    private static final String PRECIPITATION = "bams-5km-preciprate-inph-surface";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WeatherServer server;
    /**
     * Filled oldest first, so index 0 is newest − 20 minutes and index 2 is newest.
     */
    private final List<ProductInstance> instances = new ArrayList<>();
    private BSMapActivity activity;
    private BSMapFragment fragment;

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        // Creates the product, time and x directories that the tile path needs.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds. Each round advances the main looper by 50 ms and sleeps 10 ms of
        // real time so background threads can progress. That is 20 s of looper time and at least 4
        // s of real time before the final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // Three instances ten minutes apart of both primary products, with every zoom 3 tile.
        long step = 10 * 60 * 1000L;
        // Rounds down to a whole step. For example, 1,234,567 ms with a step of 600,000 gives
        // 1,200,000.
        long newest = System.currentTimeMillis() / step * step;
        JSONArray list = new JSONArray();
        for (int i = 2; i >= 0; i--) {
            // Every instance shares the created time newest, while its time is newest − i × step.
            ProductInstance instance = new ProductInstance(new Date(newest - i * step), new Date(newest));
            instances.add(instance);
            list.put(new JSONObject().put("time", instance.time).put("created", instance.created));
            // Zoom 3 has 2³ = 8 tiles per axis, so each instance of each product gets 64 tiles.
            for (String code : new String[]{RADAR, PRECIPITATION})
                for (int x = 0; x < 8; x++)
                    for (int y = 0; y < 8; y++)
                        write("tms/1.0.0/" + code + "+Standard-Mercator+" + instance.time + "/" + x + "/" + y + "/3.png", PNG);
        }
        // Both products get the same instance list, ordered oldest first.
        for (String code : new String[]{RADAR, PRECIPITATION})
            write("meta/tiles/product-instances/" + code + "/Standard-Mercator.json", list.toString().getBytes());
        // Copied from the sample tree so pin conditions can load.
        write("reports/metar/nearest.json", Files.readAllBytes(new File("stubs/weather/reports/metar/nearest.json").toPath()));

        server = new WeatherServer(folder.getRoot());
        // all host settings, so that a start-up thread of an earlier test resetting the hosts keeps this one
        SdkTest.useWeatherHost(server.start());

        Application app = RuntimeEnvironment.getApplication();
        ApplicationContextManager.getInstance().setContext(app);
        GPSManager.getInstance();
        BSFavLocManager.getInstance().clearLocations();
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(35.22, -97.44, "a1-b-c-d-e", "Norman"));
        // the whole world at zoom 3
        app.getSharedPreferences("MapsConfiguration", Context.MODE_PRIVATE).edit()
                .putInt("latitude", 40000000).putInt("longitude", -95000000).putFloat("zoom", 3f).commit();

        activity = Robolectric.buildActivity(BSMapActivity.class).setup().get();
        // The fragment sits directly in the activity's content view.
        fragment = (BSMapFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // pinsLayer being set is the signal that the map is ready for the tests.
        waitFor(() -> fragment.pinsLayer != null);
    }

    @After
    public void tearDown() {
        activity.finish();
        // The activity is finished before the server stops.
        server.stop();
    }

    private TileProductLayer productLayer() {
        List<Layer> layers = fragment.map.getLayersByType(TileProductLayer.class);
        // Exactly one tile layer must exist, so a product change replaces the layer instead of
        // adding one.
        assertEquals(1, layers.size());
        return (TileProductLayer) layers.get(0);
    }

    private void pickOverlay(String label) {
        // Wraps the index that findSevere returns for the label in a one-element array.
        int[] severe = {fragment.displayProductsTable.findSevere(label)};
        // Keeps the current overlay and map type and passes only the new severe selection.
        fragment.updateSelection(fragment.displayedOverlay, severe, fragment.map.getMapType(), 50, true, true, false);
    }

    @Test
    public void mapOpensWithTheDefaultProductAndSteppingTheAnimationChangesTheFrame() throws Exception {
        assertEquals(RADAR, ((TileProductLayerOptions) productLayer().getOptions()).code);

        AnimationBar bar = ((AnimationBarView) fragment.findViewById(R.id.mapAnimationBar)).getAnimationBar();
        // Playing loads the frames. The test waits for a date, then pauses so that only
        // onProgressChanged moves the frame: 0 selects the oldest instance and 100 the newest.
        bar.onPlayButtonClick();
        waitFor(() -> bar.getDate() != null);
        bar.onPauseButtonClick();
        bar.onProgressChanged(0);
        assertEquals(instances.get(0).date, bar.getDate());
        bar.onProgressChanged(100);
        assertEquals(instances.get(2).date, bar.getDate());
    }

    @Test
    public void choosingAnotherLayerInThePickerChangesTheLayer() throws Exception {
        // The menu item starts the layer picker for a result, and the intent it started is built
        // into the picker.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.mapOverlay));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        MapLayerSelectionV2 picker = Robolectric.buildActivity(MapLayerSelectionV2.class, pick).setup().get();
        RadioGroup choices = (RadioGroup) picker.findViewById(R.id.radioButtonList);
        // findOverlay gives the id of the radio button to check.
        choices.check(fragment.displayProductsTable.findOverlay("Precipitation Forecast"));
        // Going back is what sets the picker's result.
        picker.onBackPressed();

        // The picker's result is delivered to the activity by hand.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(PRECIPITATION, ((TileProductLayerOptions) productLayer().getOptions()).code);
    }

    @Test
    public void aPinsInfoWindowShowsItsConditions() throws Exception {
        // The pin is keyed by the saved location's uuid.
        BaseMapFragment.PlacePin pin = fragment.pinMap.get("a1-b-c-d-e");
        waitFor(() -> pin.marker != null && pin.loc.getCondition() != null);

        TextView conditions = (TextView) fragment.pinsLayer.getInfoWindow(activity, pin.marker).findViewById(R.id.textView1);

        // The temperature comes from the copied nearest METAR file.
        assertTrue(conditions.getText().toString(), conditions.getText().toString().startsWith("50º, Wind"));
    }

    @Test
    public void resumingWithNoDeviceLocationKeepsTheMapRunning() throws Exception {
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        // Restored in finally, so a failing onResume does not leave the singleton without a device
        // location for later tests.
        BSDeviceManager.getInstance().setDeviceLocation(null);
        try {
            fragment.onResume();
        } finally {
            BSDeviceManager.getInstance().setDeviceLocation(device);
        }
        assertEquals(RADAR, ((TileProductLayerOptions) productLayer().getOptions()).code);
    }

    @Test
    public void anAlertInAPinsConditionsShowsWhenTheAlertEnds() throws Exception {
        // Written after the server started, into the folder it serves.
        write("reports/alert/all-poly/point.json", "{\"alert\":{\"data\":[{\"code\":\"FL.W\",\"type\":\"Flood Warning\",\"text\":\"Move to higher ground\",\"valid_end\":\"2030-07-04T17:00:00Z\"}]}}".getBytes());
        fragment.updateTemporaryMarkers(new LatLng[]{new LatLng(35.22, -97.44)}, "Alerted location", false);
        // Temporary pin ids are TEMPORARY_LOCATION_ID followed by a number, and the first pin uses
        // 1.
        BaseMapFragment.PlacePin pin = fragment.pinMap.get(BaseMapFragment.TEMPORARY_LOCATION_ID + 1);
        waitFor(() -> pin.marker != null && !pin.loc.getAlerts().isEmpty());

        BaronForecast.getInstance().initialize(activity);
        fragment.handleInfoWindowClick(pin.marker);
        // Running the looper commits the dialog fragment so it can be found by tag.
        shadowOf(getMainLooper()).idle();

        LocationConditionsDialog dialog = (LocationConditionsDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_location_conditions_popup");
        List<?> entries = (List<?>) dialog.getArguments().getSerializable("entries");
        // The alert is the last entry.
        String until = ((LocationConditionsDialog.AlertEntry) entries.get(entries.size() - 1)).until;
        // Only the prefix is checked: valid_end's day in month/day/year order, without the time
        // that follows.
        assertTrue(until, until.startsWith("Until 7/4/2030 "));
    }

    @Test
    public void clearingTemporaryPinsRemovesEveryOne() throws Exception {
        fragment.updateTemporaryMarkers(new LatLng[]{new LatLng(30, -90), new LatLng(31, -91), new LatLng(32, -92)}, "Alerted location", false);
        int temporary = 0;
        for (String id : fragment.pinMap.keySet())
            if (id.contains(BaseMapFragment.TEMPORARY_LOCATION_ID))
                temporary++;
        // One temporary id for each of the three positions.
        assertEquals(3, temporary);

        fragment.removeAllTemporaryPins();

        for (String id : fragment.pinMap.keySet())
            assertFalse(id, id.contains(BaseMapFragment.TEMPORARY_LOCATION_ID));
        // pinMarkerIndex must stay the same size as pinMap after the removal.
        assertEquals(fragment.pinMap.size(), fragment.pinMarkerIndex.size());
    }

    @Test
    public void earthquakesOverlayAddsNoTileLayer() throws Exception {
        pickOverlay("Earthquakes");

        // Earthquakes add no tile layer, so the radar layer stays.
        assertEquals(RADAR, ((TileProductLayerOptions) productLayer().getOptions()).code);
    }

    @Test
    public void pickingAnotherOverlayReplacesTheMapProductsDrawnFromTheWeatherData() throws Exception {
        // The three report files these overlays load are copied from the sample tree.
        for (String path : new String[]{"lightning/region.json", "tropical/tropical_history/us/all.json", "tropical/cone_forecast/us/all.json"})
            write("reports/" + path, Files.readAllBytes(new File("stubs/weather/reports/" + path).toPath()));

        pickOverlay("Lightning");
        waitFor(() -> fragment.map.getLayersByType(ShapesLayer.class).size() == 1);
        Layer lightning = fragment.map.getLayersByType(ShapesLayer.class).get(0);

        pickOverlay("Tropical Cyclones");
        // Still exactly one shapes layer but a different object, so the cyclones replaced the
        // lightning instead of being added to it.
        waitFor(() -> fragment.map.getLayersByType(ShapesLayer.class).size() == 1 && fragment.map.getLayersByType(ShapesLayer.class).get(0) != lightning);
        // The map turns the cyclones' callout on.
        assertTrue(fragment.map.getLayersByType(ShapesLayer.class).get(0).isUseCallout());
    }
}
