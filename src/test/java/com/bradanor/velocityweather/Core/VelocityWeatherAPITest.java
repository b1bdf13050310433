/*
 * Exercises VelocityWeatherAPI's static request methods end to end under Robolectric, against a
 * local WeatherServer that serves JSON files from a folder. Each test passes a callback built by
 * list, one or product, and that callback completes a CompletableFuture. await then idles the main
 * looper until the future is done, so callbacks that are posted to the main thread still run. A
 * test that needs particular data writes one file into a temporary folder with serve, which
 * restarts the server on that folder. An error sent to onError comes out of await as an
 * ExecutionException.
 */
package com.bradanor.velocityweather.Core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.util.Pair;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonEvent;
import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunPosition;
import com.bradanor.velocityweather.Core.Products.Aviation.AirSigMet;
import com.bradanor.velocityweather.Core.Products.Aviation.AircraftReport;
import com.bradanor.velocityweather.Core.Products.Aviation.Airport;
import com.bradanor.velocityweather.Core.Products.Aviation.AreaForecastsZone;
import com.bradanor.velocityweather.Core.Products.Aviation.NOTAMStation;
import com.bradanor.velocityweather.Core.Products.Aviation.SIGWX;
import com.bradanor.velocityweather.Core.Products.Aviation.TAF;
import com.bradanor.velocityweather.Core.Products.Aviation.TFR;
import com.bradanor.velocityweather.Core.Products.Aviation.VolcanicEruption;
import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Products.Legend;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.Placemark;
import com.bradanor.velocityweather.Core.Products.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.NWS.PolyAlert;
import com.bradanor.velocityweather.Core.Products.Observation.Buoy;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Products.Observation.Earthquake;
import com.bradanor.velocityweather.Core.Products.Observation.LightningStrike;
import com.bradanor.velocityweather.Core.Products.Observation.LocalStormReport;
import com.bradanor.velocityweather.Core.Products.Observation.Ship;
import com.bradanor.velocityweather.Core.Products.Observation.Station;
import com.bradanor.velocityweather.Core.Products.PointQuery.NumericPointQuery;
import com.bradanor.velocityweather.Core.Products.PointQuery.PointQuery;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.Products.ShearMarker;
import com.bradanor.velocityweather.Core.Products.StormVectors.StormVector;
import com.bradanor.velocityweather.Core.Products.Tropical.HurricaneHunter;
import com.bradanor.velocityweather.Core.Products.Tropical.SpaghettiPlot;
import com.bradanor.velocityweather.Core.Products.Tropical.TropicalCyclone;
import com.google.android.gms.maps.model.LatLng;
import com.sybemex.forecastsdk.controllers.SdkTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.WeatherServer;

/** The request families, through APIClient, against the weather server stand-in serving stubs/weather. */
@RunWith(RobolectricTestRunner.class)
public class VelocityWeatherAPITest {

    /**
     * Query point shared by every request that takes a location.
     */
    private static final LatLng OKC = new LatLng(35.39, -97.6);
    /**
     * Root for the files written by serve; JUnit gives each test a fresh folder and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Whichever server is current; useServer replaces it and stopServer stops it, so at most one
     * runs at a time.
     */
    private WeatherServer server;

    /**
     * Every test starts on the shared stubs/weather folder; a test that calls serve or useServer
     * swaps it out.
     */
    @Before
    public void startServer() throws Exception {
        useServer(new File("stubs/weather"));
    }

    /**
     * Stops whatever server is current at the end, including one swapped in during the test.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stops the previous server before starting the new one, then hands the value returned by
     * start to SdkTest.useWeatherHost, so every later request goes to this server.
     */
    private void useServer(File folder) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new WeatherServer(folder);
        SdkTest.useWeatherHost(server.start());
    }

    /** Serves just this body at this path. */
    private void serve(String path, String json) throws Exception {
        // The path is relative to the temporary root, so "reports/taf/all.json" becomes that
        // nested file; mkdirs creates the missing directories first.
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes());
        // The server is restarted on the temporary root, so only files written by serve in this
        // test exist and every other path the request touches is absent.
        useServer(folder.getRoot());
    }

    /** Waits for the callback, running the main looper meanwhile; an onError is thrown as ExecutionException. */
    private static <T> T await(CompletableFuture<T> result) throws Exception {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds in
        // all; the loop stops as soon as a callback completes the future.
        for (int i = 0; i < 1000 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A zero timeout makes get throw TimeoutException if no callback arrived during the loop;
        // an error from onError is rethrown wrapped in ExecutionException.
        return result.get(0, TimeUnit.SECONDS);
    }

    /**
     * Adapts an ArrayCallback to a future: onResponse completes it with the list and onError
     * completes it exceptionally.
     */
    private static <T> List<T> list(Consumer<VelocityWeatherAPI.ArrayCallback<T>> request) throws Exception {
        CompletableFuture<List<T>> result = new CompletableFuture<>();
        request.accept(new VelocityWeatherAPI.ArrayCallback<T>() {
            @Override public void onResponse(List<T> response) { result.complete(response); }
            @Override public void onError(Throwable error) { result.completeExceptionally(error); }
        });
        return await(result);
    }

    /**
     * Same adapter for a single-value Callback.
     */
    private static <T> T one(Consumer<VelocityWeatherAPI.Callback<T>> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        request.accept(new VelocityWeatherAPI.Callback<T>() {
            @Override public void onResponse(T response) { result.complete(response); }
            @Override public void onError(Throwable error) { result.completeExceptionally(error); }
        });
        return await(result);
    }

    /**
     * Same adapter for APIProduct.Callback, used when a test calls an APIProduct's request itself
     * with an IAPIClient of its choosing.
     */
    private static <T> T product(Consumer<APIProduct.Callback<T>> request) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        request.accept(new APIProduct.Callback<T>() {
            @Override public void onResponse(T value) { result.complete(value); }
            @Override public void onError(Throwable error) { result.completeExceptionally(error); }
        });
        return await(result);
    }

    @Test
    public void astronomy() throws Exception {
        Date date = new Date();
        // Two moon events with rise first, a first-quarter phase at 50, and a daylight sun
        // position are the values held in the stub files.
        List<MoonEvent> events = list(cb -> VelocityWeatherAPI.requestMoonEvents(date, OKC, cb));
        assertEquals(2, events.size());
        assertEquals(MoonEvent.RISE, events.get(0).type);
        MoonPhase phase = one(cb -> VelocityWeatherAPI.requestMoonPhase(date, cb));
        assertEquals("First quarter", phase.type);
        // A delta of 0 means the parsed source value must match exactly.
        assertEquals(50, phase.illuminated.getSourceValue(), 0);
        SunEvents sun = one(cb -> VelocityWeatherAPI.requestSunEvents(date, OKC, cb));
        assertEquals(SunEvents.REGULAR, sun.type);
        assertNotNull(sun.riseTime);
        SunPosition position = one(cb -> VelocityWeatherAPI.requestSunPosition(date, OKC, cb));
        assertTrue(position.daylight);
        assertEquals(20.5, position.elevation.getSourceValue(), 0);
    }

    @Test
    public void pointForecasts() throws Exception {
        List<HourlyForecast> hours = list(cb -> VelocityWeatherAPI.requestPointForecastHourly(OKC, new Date(), 27, cb));
        assertEquals(2, hours.size());
        assertEquals(21.5, hours.get(0).temperature.getSourceValue(), 0);
        List<DailyForecast> days = list(cb -> VelocityWeatherAPI.requestPointForecastBasic(OKC, new Date(), 7, "en-US-u-ms-metric", cb));
        assertEquals("Sunny", days.get(0).description);
        assertEquals(25, days.get(0).temperatureMax.getSourceValue(), 0);
        assertEquals("Clear skies", days.get(0).daytimeForecast.text);
    }

    @Test
    public void nwsAlerts() throws Exception {
        // The explicit <Alert> is needed because get(0) is chained onto the call, so nothing else
        // tells the compiler T; without it T becomes Object and the assignment does not compile.
        Alert alert = VelocityWeatherAPITest.<Alert>list(cb -> VelocityWeatherAPI.requestAlerts(OKC, cb)).get(0);
        assertEquals("TO.W", alert.code);
        assertEquals("Take cover", alert.text);
        // The one stubbed polygon has three points; the assertions below check that its bounds run
        // from latitude 35 to 36.
        List<PolyAlert> polygons = list(cb -> VelocityWeatherAPI.requestPolyAlerts(cb));
        assertEquals(1, polygons.size());
        assertEquals(3, polygons.get(0).points.size());
        assertEquals(35, polygons.get(0).bounds.southwest.latitude, 0);
        assertEquals(36, polygons.get(0).bounds.northeast.latitude, 0);
    }

    @Test
    public void observationsAtStations() throws Exception {
        // The stubbed METAR is station KOKC at 10; the observation and buoy checks read the parsed
        // value objects through getSourceValue.
        Condition metar = one(cb -> VelocityWeatherAPI.requestMETAR(OKC, 90, cb));
        assertEquals("KOKC", metar.station.stationId);
        assertEquals(10, metar.temperature.getSourceValue(), 0);
        Buoy buoy = VelocityWeatherAPITest.<Buoy>list(cb -> VelocityWeatherAPI.requestBuoys(cb)).get(0);
        assertEquals("41001", buoy.identifier);
        assertEquals(80, buoy.relativeHumidity.getSourceValue(), 0);
        assertEquals(1.2, buoy.tide.getSourceValue(), 0);
        Ship ship = VelocityWeatherAPITest.<Ship>list(cb -> VelocityWeatherAPI.requestShips(cb)).get(0);
        assertEquals(40, ship.coordinate.latitude, 0);
        assertEquals(2, ship.waveHeight.getSourceValue(), 0);
    }

    @Test
    public void observedEvents() throws Exception {
        LightningStrike strike = VelocityWeatherAPITest.<LightningStrike>list(cb -> VelocityWeatherAPI.requestLightningStrikes(cb)).get(0);
        assertEquals(-12, strike.intensity);
        assertNotNull(strike.date);
        Earthquake quake = VelocityWeatherAPITest.<Earthquake>list(cb -> VelocityWeatherAPI.requestEarthquakes(cb)).get(0);
        assertEquals("us1", quake.identifier);
        assertEquals(4.2, quake.magnitude.getSourceValue(), 0);
        assertNotNull(quake.issueTime);
    }

    @Test
    public void localStormReportsMergeAllPages() throws Exception {
        // The stub reports are spread over several pages and the request merges them into one
        // list.
        List<LocalStormReport> reports = list(cb -> VelocityWeatherAPI.requestLocalStormReports(cb));
        assertEquals(2, reports.size());
        // Tulsa may be at either index, so the check accepts both and does not depend on the order
        // of pages in the merged list.
        assertTrue(reports.get(0).city.equals("Tulsa") || reports.get(1).city.equals("Tulsa"));
    }

    @Test
    public void localStormReportsWithAPageMissingReachOnError() throws Exception {
        // meta.pages says 2, but only this one file exists in the temporary folder, so fetching
        // the second page fails. The whole request must end in onError instead of answering with
        // the single Norman report it did get.
        serve("reports/lsr/all.json", "{\"lsrs\":{\"meta\":{\"pages\":2},\"data\":[{\"location\":{\"coordinates\":[-97.4,35.2],\"city\":\"Norman\"},\"report\":{\"type\":\"Hail\"}}]}}");
        assertThrows(ExecutionException.class, () -> VelocityWeatherAPITest.<LocalStormReport>list(cb -> VelocityWeatherAPI.requestLocalStormReports(cb)));
    }

    @Test
    public void aviationReports() throws Exception {
        AirSigMet sigmet = VelocityWeatherAPITest.<AirSigMet>list(cb -> VelocityWeatherAPI.requestAirSigMetDomesticReports(cb)).get(0);
        assertEquals("SIGMET X", sigmet.rawText);
        assertEquals(3, sigmet.geometryCoordinates.size());
        TAF taf = VelocityWeatherAPITest.<TAF>list(cb -> VelocityWeatherAPI.requestTAFs(cb)).get(0);
        assertEquals("KOKC", taf.identifier);
        TFR tfr = VelocityWeatherAPITest.<TFR>list(cb -> VelocityWeatherAPI.requestTFRs(cb)).get(0);
        assertEquals(42, tfr.identifier);
        assertEquals(3, tfr.polygons.get(0).size());
    }

    @Test
    public void eachTafForecastTakesItsFlightCategoryFromItsOwnCeiling() throws Exception {
        // Both forecasts have the same 10000 m visibility but different ceilings, BKN040 and
        // BKN008. The first must come out VFR and the TEMPO group IFR, which only happens if each
        // category is worked out from that forecast's own text.
        serve("reports/taf/all.json", "{\"tafs\":{\"data\":[{\"station\":{\"id\":\"KOKC\",\"coordinates\":[-97.6,35.39]},"
                + "\"raw_text\":\"TAF KOKC 141130Z 1412/1512 18010KT P6SM BKN040 TEMPO 1414/1418 BKN008\",\"forecasts\":["
                + "{\"undecoded_raw_text\":\"1412/1512 18010KT P6SM BKN040\",\"visibility\":{\"value\":10000,\"units\":\"m\"}},"
                + "{\"undecoded_raw_text\":\"TEMPO 1414/1418 BKN008\",\"visibility\":{\"value\":10000,\"units\":\"m\"}}]}]}}");
        TAF taf = VelocityWeatherAPITest.<TAF>list(cb -> VelocityWeatherAPI.requestTAFs(cb)).get(0);
        assertEquals(Condition.VFR, taf.forecasts.get(0).flightCategory);
        assertEquals(Condition.IFR, taf.forecasts.get(1).flightCategory);
    }

    @Test
    public void aviationStations() throws Exception {
        Airport airport = VelocityWeatherAPITest.<Airport>list(cb -> VelocityWeatherAPI.requestAirports(cb)).get(0);
        assertEquals("Will Rogers", airport.name);
        NOTAMStation notams = VelocityWeatherAPITest.<NOTAMStation>list(cb -> VelocityWeatherAPI.requestNOTAMs(cb)).get(0);
        assertEquals("KOKC", notams.identifier);
        assertEquals("RWY 17L CLSD", notams.notams.get(0).rawText);
        AreaForecastsZone zone = VelocityWeatherAPITest.<AreaForecastsZone>list(cb -> VelocityWeatherAPI.requestAreaForecastsZones(cb)).get(0);
        assertEquals("DFW", zone.identifier);
        assertNotNull(zone.forecasts.get(0).issueTime);
        SIGWX chart = VelocityWeatherAPITest.<SIGWX>list(cb -> VelocityWeatherAPI.requestSIGWXs(cb)).get(0);
        // SIGWX charts nest flight levels, each with monochrome forecast images whose imageUrl is
        // parsed into a URL object.
        assertEquals(630, chart.flightLevels.get(0).max);
        assertEquals("http://img.example/a.gif", chart.flightLevels.get(0).monochromeForecasts.get(0).imageUrl.toString());
        AircraftReport report = VelocityWeatherAPITest.<AircraftReport>list(cb -> VelocityWeatherAPI.requestAircraftReports(cb)).get(0);
        // The first aircraft report is a PIREP with one sky-condition layer.
        assertEquals(AircraftReport.PIREP, report.reportType);
        assertEquals(1, report.skyConditions.size());
        VolcanicEruption eruption = VelocityWeatherAPITest.<VolcanicEruption>list(cb -> VelocityWeatherAPI.requestVolcanicEruptions(cb)).get(0);
        assertEquals("Etna", eruption.volcanoName);
    }

    @Test
    public void pointQuery() throws Exception {
        // The cast holds because the stubbed point query is numeric; a different PointQuery
        // subclass would make this test fail with ClassCastException.
        NumericPointQuery query = (NumericPointQuery) VelocityWeatherAPITest.<PointQuery>one(cb -> VelocityWeatherAPI.requestPointQuery("radar", "Standard-Mercator", "20261214T1200Z", null, OKC, cb));
        assertEquals("radar", query.productCode);
        assertEquals(35.5, query.value.getSourceValue(), 0);
    }

    @Test
    public void shearMarkers() throws Exception {
        ShearMarker marker = VelocityWeatherAPITest.<ShearMarker>list(cb -> VelocityWeatherAPI.requestShearMarkers(cb)).get(0);
        assertEquals("KTLX", marker.source);
        assertEquals(35.3, marker.coordinate.latitude, 0);
        // Shear marker instances are a separate request whose timestamp is kept as the raw string.
        List<ShearMarker.Instance> instances = list(cb -> VelocityWeatherAPI.requestShearMarkerInstances(cb));
        assertEquals("2026-12-14T12:00:00Z", instances.get(0).timestamp);
    }

    @Test
    public void stormVectors() throws Exception {
        StormVector vector = VelocityWeatherAPITest.<StormVector>list(cb -> VelocityWeatherAPI.requestBaronStormVectors(cb)).get(0);
        assertEquals("Hail", vector.type);
        assertNotNull(vector.toPoint);
        // toPoint must lie inside bounds, and bounds must be less than one degree tall, so the box
        // stays close around the vector itself.
        assertTrue(vector.bounds.contains(vector.toPoint));
        assertTrue(vector.bounds.northeast.latitude - vector.bounds.southwest.latitude < 1);
    }

    @Test
    public void hurricaneHuntersAndSpaghettiPlots() throws Exception {
        // Hunter bounds span its two points, latitude 25 to 26 in the stub.
        HurricaneHunter hunter = VelocityWeatherAPITest.<HurricaneHunter>list(cb -> VelocityWeatherAPI.requestHurricaneHunters(24, cb)).get(0);
        assertEquals("NOAA2", hunter.aircraftId);
        assertEquals(2, hunter.points.size());
        assertEquals(25, hunter.bounds.southwest.latitude, 0);
        assertEquals(26, hunter.bounds.northeast.latitude, 0);
        SpaghettiPlot plot = VelocityWeatherAPITest.<SpaghettiPlot>list(cb -> VelocityWeatherAPI.requestSpaghettiPlots(24, cb)).get(0);
        assertEquals("OFCL", plot.models.get(0).name);
        // The stub's hex colour string is parsed to the platform colour int, which here equals
        // Color.RED.
        assertEquals(Color.RED, plot.models.get(0).color);
        assertEquals(15, plot.bounds.southwest.latitude, 0);
        assertEquals(17, plot.bounds.northeast.latitude, 0);
    }

    @Test
    public void spaghettiPlotModelsWithAnUnknownColourAreLeftOut() throws Exception {
        // The first model's colour string cannot be parsed as a colour and the second is a valid
        // hex red. Only OFCL may remain, so a model with a bad colour is dropped while the rest of
        // the plot is kept.
        serve("reports/tropical/spaghetti_plot/us/all.json", "{\"spaghetti_plot\":{\"data\":[{\"models\":["
                + "{\"name\":\"XTRP\",\"color\":\"mauve-ish\",\"points\":[]},"
                + "{\"name\":\"OFCL\",\"color\":\"#FF0000\",\"points\":[{\"coordinates\":[-60,15],\"time\":\"2026-12-14T12:00:00Z\"}]}]}]}}");
        SpaghettiPlot plot = VelocityWeatherAPITest.<SpaghettiPlot>list(cb -> VelocityWeatherAPI.requestSpaghettiPlots(24, cb)).get(0);
        assertEquals(1, plot.models.size());
        assertEquals("OFCL", plot.models.get(0).name);
    }

    @Test
    public void tropicalCyclonesPairHistoriesWithConesByName() throws Exception {
        List<TropicalCyclone> cyclones = list(cb -> VelocityWeatherAPI.requestTropicalCyclones(24, cb));
        assertEquals(2, cyclones.size());
        for (TropicalCyclone cyclone : cyclones) {
            // Only ALPHA finds a cone with its own name; the other cyclone carries a cone named
            // "Null Cone". Every cyclone's history always has the cyclone's name.
            assertEquals(cyclone.name.equals("ALPHA") ? "ALPHA" : "Null Cone", cyclone.cone.name);
            assertEquals(cyclone.name, cyclone.history.name);
        }
    }

    @Test
    public void tropicalCyclonesWithNoHistoriesNorConesAnswerAnEmptyList() throws Exception {
        // The empty data set is a folder on the test classpath; toURI turns the resource URL into
        // a path that File accepts.
        useServer(new File(getClass().getResource("/weather-empty").toURI()));
        assertTrue(VelocityWeatherAPITest.<TropicalCyclone>list(cb -> VelocityWeatherAPI.requestTropicalCyclones(24, cb)).isEmpty());
    }

    @Test
    public void stationsFromTheirOwnHosts() throws Exception {
        // NEXRAD stations and pinned stations are separate requests, each with its own coordinate;
        // a pinned station also carries a priority, 2 here.
        Station nexrad = VelocityWeatherAPITest.<Station>list(cb -> VelocityWeatherAPI.requestNexradStations(cb)).get(0);
        assertEquals("KTLX", nexrad.name);
        assertEquals(35.33, nexrad.coordinate.latitude, 0);
        Station pin = VelocityWeatherAPITest.<Station>list(cb -> VelocityWeatherAPI.requestStations(cb)).get(0);
        assertEquals("KOKC", pin.stationId);
        assertEquals(-97.6, pin.coordinate.longitude, 0);
        assertEquals(2, pin.priority);
    }

    @Test
    public void legendsKeepOnlyRgbaColours() throws Exception {
        // The stubbed legend has more entries than the one kept; only items whose colour is given
        // as rgba survive.
        Legend legend = VelocityWeatherAPITest.<Legend>list(cb -> VelocityWeatherAPI.requestLegends("radar", "Mask1-Mercator", cb)).get(0);
        assertEquals("radar", legend.productCode);
        assertEquals(1, legend.items.size());
        Pair<Integer, String> item = legend.items.get(0);
        // Color.argb packs alpha 0x80 (128 of 255) with full red, giving 0x80FF0000; the int cast
        // unboxes the Integer in the Pair so the int overload of assertEquals is used.
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), (int) item.first);
        assertEquals("50 dBZ", item.second);
    }

    @Test
    public void citiesAndGeocode() throws Exception {
        Placemark city = VelocityWeatherAPITest.<Placemark>list(cb -> VelocityWeatherAPI.requestCities("Norman", cb)).get(0);
        assertEquals("Norman", city.city);
        assertEquals("US", city.countryCode);
        // Cities are searched by name and geocoding by ZIP code, and both return Placemark lists.
        Placemark zip = VelocityWeatherAPITest.<Placemark>list(cb -> VelocityWeatherAPI.requestGeocodeByZip(73069, cb)).get(0);
        assertEquals(128000, zip.population);
    }

    @Test
    public void utcOffsetArrivesOnTheMainThreadForUIThreadCallbacks() throws Exception {
        CompletableFuture<UTCOffset> result = new CompletableFuture<>();
        CompletableFuture<Thread> thread = new CompletableFuture<>();
        // UIThreadCallback is the callback type that must be answered on the main thread, so the
        // test records which thread onResponse runs on.
        VelocityWeatherAPI.requestUTCOffset(OKC, new Date(), new VelocityWeatherAPI.UIThreadCallback<UTCOffset>() {
            // The thread is recorded before result completes, so thread.get() is already done when
            // await returns.
            @Override public void onResponse(UTCOffset response) { thread.complete(Thread.currentThread()); result.complete(response); }
            @Override public void onError(Throwable error) { result.completeExceptionally(error); }
        });
        UTCOffset offset = await(result);
        // assertSame compares thread identity with the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        assertEquals("-06:00", offset.utcOffset);
        // The time-zone id is parsed into a java.util.TimeZone.
        assertEquals("America/Chicago", offset.timeZone.getID());
    }

    @Test
    public void missingDataReachesOnError() {
        // No buoy with this identifier exists in the stubs, so the request must end in onError
        // instead of answering with nothing.
        assertThrows(ExecutionException.class, () -> VelocityWeatherAPITest.<Buoy>one(cb -> VelocityWeatherAPI.requestBuoy("NOPE", cb)));
    }

    @Test
    public void requestsThatKeepTimingOutReachOnError() {
        // A client whose every request fails at once with SocketTimeoutException, so any retries
        // the products make fail the same way; getUrl only echoes the path and cancel does
        // nothing.
        IAPIClient timingOut = new IAPIClient() {
            @Override public Future<byte[]> performRequest(String productPath, RequestParams parameters) {
                CompletableFuture<byte[]> failed = new CompletableFuture<>();
                failed.completeExceptionally(new SocketTimeoutException());
                return failed;
            }
            @Override public String getUrl(String productPath, RequestParams parameters) { return productPath; }
            @Override public void cancel() {}
        };
        // Products are requested directly with this client, bypassing VelocityWeatherAPI.
        ExecutionException tile = assertThrows(ExecutionException.class, () -> VelocityWeatherAPITest.<byte[]>product(cb ->
                new TileAPIProduct("radar", "Standard-Mercator", 0, 0, 3, "2026-12-14T12:00:00Z").request(timingOut, cb)));
        // Two getCause calls are needed: await's ExecutionException wraps what onError received,
        // and that throwable wraps the SocketTimeoutException.
        assertTrue(tile.getCause().getCause() instanceof SocketTimeoutException);
        ExecutionException instances = assertThrows(ExecutionException.class, () -> VelocityWeatherAPITest.<Pair<List<ProductInstance>, String>>product(cb ->
                new ProductInstancesAPIProduct("radar", "Standard-Mercator", 3).request(timingOut, cb)));
        assertTrue(instances.getCause().getCause() instanceof SocketTimeoutException);
    }

    @Test
    public void centeredInstancesAllInThePastAnswerAnEmptyList() throws Exception {
        // A single instance whose time and valid times all lie in the past.
        serve("meta/tiles/product-instances/radar/Standard-Mercator.json",
                "[{\"time\":\"2020-01-01T00:00:00Z\",\"created\":\"2020-01-01T00:00:00Z\",\"valid_times\":[\"2020-01-01T00:00:00Z\",\"2020-01-01T01:00:00Z\"]}]");
        // Uses the real APIClient, which talks to the server now serving the temporary folder.
        Pair<List<ProductInstance>, String> instances = product(cb ->
                new ProductInstancesAPIProduct("radar", "Standard-Mercator", 3).request(APIClient.getApiClient(), cb));
        // No valid time is kept, so the list is empty, yet second still carries the instance's
        // time string.
        assertTrue(instances.first.isEmpty());
        assertEquals("2020-01-01T00:00:00Z", instances.second);
    }

    @Test
    public void authExchangesTheSharedKey() throws Exception {
        CompletableFuture<Pair<String, String>> result = new CompletableFuture<>();
        // AuthAPIClient trades an app key and secret for the key and secret the server answers
        // with, which arrive as a Pair.
        new AuthAPIClient().requestAuth("appkey", "open secret", new AuthAPIClient.Callback() {
            @Override public void onResponse(Pair<String, String> keyAndSecret) { result.complete(keyAndSecret); }
            @Override public void onError(Throwable throwable) { result.completeExceptionally(throwable); }
        });
        Pair<String, String> keyAndSecret = await(result);
        assertEquals("resolvedKey", keyAndSecret.first);
        assertEquals("resolvedSecret", keyAndSecret.second);
    }
}
