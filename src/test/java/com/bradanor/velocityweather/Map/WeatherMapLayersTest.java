/*
 * Tests the map layers against a local WeatherServer that serves files from a temporary folder.
 * setUp writes three radar instances with their tiles, starts the server, and waits until a
 * WeatherMapExt on a WeatherMapView in a Robolectric activity has its GoogleMap and a laid-out
 * view. Each test writes or copies the report files it needs, adds a product or layer, waits until
 * it loads, and checks the markers, polylines and polygons on the map, the drawn frames, or the
 * animation bar.
 */
package com.bradanor.velocityweather.Map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.WMSAPIProduct;
import com.bradanor.velocityweather.Map.Earthquakes.EarthquakesLayer;
import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer;
import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.bradanor.velocityweather.Utilities.MapHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.sybemex.forecastsdk.controllers.SdkTest;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.WeatherServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map layers on the stand-in map, with tiles, WMS images, quakes and the other map products
 * from the weather server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherMapLayersTest {
    /**
     * These image bytes are written for every tile and WMS answer. Their length identifies the
     * bitmap in the canvas description.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final long HOUR = 3600 * 1000L;

    /**
     * The server serves files from this root. Files written during a test, after the server has
     * started, are served as well, as the earthquake test relies on.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private WeatherServer server;
    private Activity activity;
    private WeatherMapView view;
    private WeatherMapExt map;
    private final List<ProductInstance> instances = new ArrayList<>();

    /**
     * Creates any missing parent directories, so a path relative to the folder root can be nested
     * at any depth.
     */
    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Runs up to 400 rounds. Each round advances the main looper by 50 ms and sleeps 10 ms of real
     * time so background loads can finish, giving about 4 s of real time before the final
     * assertion fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What a view draws, as the (legacy graphics) canvas records it. */
    private static String drawn(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    /**
     * Copies the sample file of the same relative path from stubs/weather into the served folder.
     */
    private void copySample(String path) throws Exception {
        write(path, Files.readAllBytes(new File("stubs/weather", path).toPath()));
    }

    /** Adds a map product and waits for its layer. */
    private Layer addMapProduct(WeatherMapExt.Product product) throws InterruptedException {
        final Layer[] added = {null};
        map.addMapProduct(product, 1f, layer -> added[0] = layer);
        waitFor(() -> added[0] != null);
        return added[0];
    }

    @Before
    public void setUp() throws Exception {
        // Three radar instances ten minutes apart, with every zoom 3 tile of each.
        long step = 10 * 60 * 1000L;
        // Rounds down to a ten-minute boundary. For example, a current time 37 minutes and 15
        // seconds past the hour becomes 30 minutes past. The loop runs from i = 2 down to 0, so
        // instances holds the newest minus 20 minutes, minus 10 minutes, then the newest itself,
        // oldest first.
        long newest = System.currentTimeMillis() / step * step;
        JSONArray list = new JSONArray();
        for (int i = 2; i >= 0; i--) {
            ProductInstance instance = new ProductInstance(new Date(newest - i * step), new Date(newest));
            instances.add(instance);
            list.put(new JSONObject().put("time", instance.time).put("created", instance.created));
            for (int x = 0; x < 8; x++)
                for (int y = 0; y < 8; y++)
                    write("tms/1.0.0/radar+Standard-Mercator+" + instance.time + "/" + x + "/" + y + "/3.png", PNG);
        }
        // The instance list the layer reads to learn which times exist, with each instance's time
        // and created values.
        write("meta/tiles/product-instances/radar/Standard-Mercator.json", list.toString().getBytes());
        // The WMS path for radar answers with the same image bytes as the tiles.
        write("wms/radar/Standard-Mercator.json", PNG);

        server = new WeatherServer(folder.getRoot());
        // all host settings, so that a start-up thread of an earlier test resetting the hosts keeps this one
        SdkTest.useWeatherHost(server.start());

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new WeatherMapView(activity);
        activity.setContentView(view);
        map = new WeatherMapExt(view, activity, null);
        // Zoom 3 matches the tiles written in setUp. At that zoom there are 8 tiles on each axis,
        // so any visible tile exists.
        map.moveCamera(new LatLng(40, -95), 3);
        waitFor(() -> map.getGoogleMap() != null && view.getWidth() > 0);
    }

    @After
    public void tearDown() {
        // The map is destroyed before the server stops.
        map.onDestroy();
        server.stop();
    }

    @Test
    public void tileProductAnimatesItsInstancesAndTheBarFollows() throws Exception {
        AnimationBarView barView = new AnimationBarView(activity);
        view.addView(barView);
        final AnimationBar bar = barView.getAnimationBar();
        final List<Date> shown = new ArrayList<>();
        // The listener drives the bar's state from the map's animation events and records each
        // frame date shown.
        map.setAnimationListener(new WeatherMap.AnimationListener() {
            public void onAnimationStart(WeatherMap weatherMap) { bar.setState(AnimationBar.AnimationBarState.PLAYING); }
            public void onAnimationPause(WeatherMap weatherMap) { bar.setState(AnimationBar.AnimationBarState.PAUSED); }
            public void onAnimationStop(WeatherMap weatherMap) { bar.setState(AnimationBar.AnimationBarState.STOPPED); }
            public void onAnimationProgressChanged(WeatherMap weatherMap, Date frameDate, int progress) {
                shown.add(frameDate);
                bar.setProgress(progress);
            }
            public void onAnimationLoadingStart(WeatherMap weatherMap) {}
            public void onAnimationLoadingFinish(WeatherMap weatherMap) {}
            public void onAnimationLoadingProgressChanged(WeatherMap weatherMap, int frameCount, int totalCount) {}
        });

        // Product code "radar" and config "Standard-Mercator" match the file paths written in
        // setUp.
        TileProductLayer layer = map.addTileProduct("Radar", "radar", "Standard-Mercator", 1f, 10f, 3, 0, true, 0.4f);

        // Idle, the map draws the newest instance: one bitmap per visible tile.
        final View frameView = view.animationLayout.getChildAt(0);
        waitFor(() -> drawn(frameView).startsWith("Bitmap for " + PNG.length + " bytes"));
        // The newest instance is the last one added in setUp, index 2.
        assertEquals(instances.get(2), layer.getNewestProductInstance());

        map.startAnimation();
        // Three frames are enough to see one full pass over the three instances.
        waitFor(() -> shown.size() >= 3);
        // The frames step from the oldest instance to the newest.
        for (int i = 0; i < 3; i++)
            assertEquals(instances.get(i).date, shown.get(i));
        // After the pass, every instance has a frame stored in the layer.
        for (ProductInstance instance : instances)
            assertTrue(layer.isFrameExist(instance));
        SeekBar seekBar = (SeekBar) barView.findViewById(R.id.vw_animationbar_progress_seekbar);
        assertEquals(View.VISIBLE, seekBar.getVisibility());
        // The seek bar shows the same progress the listener last set on the bar.
        assertEquals(bar.getProgress(), seekBar.getProgress());

        map.stopAnimation();
        // Stopping hides the seek bar without removing it from the layout.
        assertEquals(View.INVISIBLE, seekBar.getVisibility());
    }

    /** A WMS layer over the radar product, drawing its image at the view's origin. */
    public static class RadarWMSLayer extends WMSAnimationLayer {
        /**
         * Sets the product the layer loads. The limit of 3 matches the three instances in the
         * served list.
         */
        @Override
        protected void layerDidLoad(LayerOptions options) {
            productCode = "radar";
            productConfig = "Standard-Mercator";
            instancesLimit = 3;
        }

        @Override
        protected byte[] requestWMSFrame(ProductInstance instance, MapHelper.WMSMapRect rect) {
            // The corners are passed as west-north (sw.x, ne.y) and east-south (ne.x, sw.y), with
            // the rect's pixel size and the instance time. Any failure returns null instead of
            // throwing.
            try {
                return new WMSAPIProduct(productCode, productConfig, new PointF(rect.sw.x, rect.ne.y), new PointF(rect.ne.x, rect.sw.y),
                        rect.width, rect.height, instance.time).request(APIClient.getApiClient()).get();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public List<DrawOperation> getAnimationData(ProductInstance instance) {
            // One operation that draws the cached frame of the instance at the view's origin.
            return Collections.<DrawOperation>singletonList(new DrawOperation.BitmapArray(getFromCache(instance), 0, 0, null));
        }
    }

    @Test
    public void wmsLayerCachesTheFrameOfItsMapRect() throws Exception {
        // The layer is created from its class, and it sets its product in layerDidLoad.
        final RadarWMSLayer layer = (RadarWMSLayer) map.addLayer(RadarWMSLayer.class, new LayerOptions());
        waitFor(() -> layer.getNewestProductInstance() != null && layer.isFrameExist(layer.getNewestProductInstance()));
        ProductInstance newest = layer.getNewestProductInstance();
        // The map rect is as wide as the view in pixels.
        assertEquals(view.getWidth(), layer.getMapRect().width);

        // A cached frame is reported at once, without a request.
        final int[] loaded = {0};
        layer.prepareFrames(Collections.singletonList(newest), (count, length) -> loaded[0] = count);
        assertEquals(1, loaded[0]);

        // Another view is another map rect, whose frame is not cached yet.
        map.moveCamera(new LatLng(30, -80), 4);
        // The cache is keyed by map rect as well as instance, so the new camera position has no
        // frame yet.
        assertFalse(layer.isFrameExist(newest));
    }

    @Test
    public void earthquakesLayerPutsAMarkerPerRecentStrongEnoughQuake() throws Exception {
        JSONArray quakes = new JSONArray();
        // Tracing each row: 5.1 from 2 h ago and 4.4 from 1 h ago pass the filter, 3.0 is under 4,
        // and 6.0 from 100 h ago is over 72 h. That leaves 2 markers.
        double[][] rows = {{5.1, 2, -117}, {4.4, 1, -110}, {3.0, 1, -100}, {6.0, 100, -90}}; // magnitude, hours ago, longitude
        for (double[] row : rows)
            quakes.put(new JSONObject().put("id", "q" + row[0]).put("coordinates", new JSONArray().put(row[2]).put(35).put(8))
                    .put("magnitude", new JSONObject().put("value", row[0]).put("units", "M"))
                    .put("issuetime", new ProductInstance(new Date(System.currentTimeMillis() - (long) row[1] * HOUR), new Date()).time));
        // The layer reads the quakes from earthquakes.data. Coordinates are [longitude, latitude,
        // depth], so the first quake lands at LatLng(35, -117).
        write("reports/earthquake/all.json", new JSONObject().put("earthquakes", new JSONObject().put("data", quakes)).toString().getBytes());

        Layer layer = addMapProduct(WeatherMapExt.Product.EARTHQUAKES);

        // Quakes under magnitude 4 or older than 72 hours get no marker.
        List<Marker> markers = map.getGoogleMap().getMarkers();
        assertEquals(2, markers.size());
        assertEquals(new LatLng(35, -117), markers.get(0).getPosition());

        ((EarthquakesLayer) layer).setMinMagnintude(5);
        assertEquals(1, map.getGoogleMap().getMarkers().size());
    }

    @Test
    public void lightningStrikesAreMarkersTellingTheirIntensity() throws Exception {
        copySample("reports/lightning/region.json");

        Layer layer = addMapProduct(WeatherMapExt.Product.LIGHTNING_STRIKES);

        Marker strike = map.getGoogleMap().getMarkers().get(0);
        assertEquals(new LatLng(35, -97), strike.getPosition());
        // The subtitle ends with the strike's intensity on its own line. The failure message
        // prints the actual text.
        TextView text = (TextView) layer.getInfoContents(activity, strike).findViewById(R.id.wm_infoWindow_TextView_subtitle);
        assertTrue(text.getText().toString(), text.getText().toString().endsWith("\nIntensity -12"));
    }

    @Test
    public void spaghettiPlotsAreLinesThatGoWithTheMapProducts() throws Exception {
        copySample("reports/tropical/spaghetti_plot/us/all.json");

        addMapProduct(WeatherMapExt.Product.SPAGHETTI_PLOTS);

        List<Polyline> lines = map.getGoogleMap().getPolylines();
        assertEquals(1, lines.size());
        assertEquals(Arrays.asList(new LatLng(15, -60), new LatLng(17, -62)), lines.get(0).getPoints());

        // Removing the map products clears the lines they drew.
        map.removeMapProducts();
        assertTrue(map.getGoogleMap().getPolylines().isEmpty());
    }

    @Test
    public void tropicalCyclonesDrawTheirTrackAndConeAndTellTheirNameInTheCallout() throws Exception {
        copySample("reports/tropical/tropical_history/us/all.json");
        copySample("reports/tropical/cone_forecast/us/all.json");

        final Layer[] added = {null};
        // The callout is switched on inside the callback, before the test sees the layer, so
        // marker selection below can show it.
        map.addMapProduct(WeatherMapExt.Product.NHC_TRACK, 1f, layer -> {
            layer.setUseCallout(true);
            added[0] = layer;
        });
        waitFor(() -> added[0] != null);

        // ALPHA's track through its two past positions, and BETA's single one.
        assertEquals(Arrays.asList(new LatLng(15, -60), new LatLng(16, -61)), map.getGoogleMap().getPolylines().get(0).getPoints());
        // One track per storm, ALPHA and BETA.
        assertEquals(2, map.getGoogleMap().getPolylines().size());
        // Only ALPHA has a cone: its polygon, and its three forecast points beside the three past ones.
        assertEquals(5, map.getGoogleMap().getPolygons().get(0).getPoints().size());
        assertEquals(1, map.getGoogleMap().getPolygons().size());
        List<Marker> points = map.getGoogleMap().getMarkers();
        // Six markers: ALPHA's two past positions and three forecast points, plus BETA's single
        // position.
        assertEquals(6, points.size());

        // Selecting the second marker, which belongs to ALPHA, opens the callout.
        added[0].onSelectMarker(points.get(1));
        assertEquals(View.VISIBLE, view.calloutView.getVisibility());
        // The title is the first child of the callout's second child view.
        TextView title = (TextView) ((ViewGroup) view.calloutView.getChildAt(1)).getChildAt(0);
        assertEquals("ALPHA", title.getText().toString());
    }

    @Test
    public void alertPolygonsAreDrawnInTheirAlertColourWhileEnabled() throws Exception {
        copySample("reports/alert/poly/region.json");

        map.setNWSAlertPolygonsEnabled(true);
        // Waits for exactly one polygon, since the alert whose code has no colour adds none.
        waitFor(() -> map.getGoogleMap().getPolygons().size() == 1);

        // The tornado warning, filled half transparent red; the alert whose code has no colour is not drawn.
        Polygon warning = map.getGoogleMap().getPolygons().get(0);
        assertEquals(Arrays.asList(new LatLng(35, -98), new LatLng(35, -97), new LatLng(36, -97)), warning.getPoints());
        assertEquals(0x80FF0000, warning.getFillColor());

        map.setNWSAlertPolygonsEnabled(false);
        // Disabling removes the polygons at once, with no wait needed.
        assertTrue(map.getGoogleMap().getPolygons().isEmpty());
    }
}
