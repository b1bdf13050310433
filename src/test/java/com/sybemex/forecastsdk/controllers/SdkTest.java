package com.sybemex.forecastsdk.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.bradanor.velocityweather.Core.AuthAPIClient;
import com.bradanor.velocityweather.Core.IHostsController;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stubserver.AlertsServer;
import stubserver.WeatherServer;

/**
 * The weather SDK set up as MFApp.initBaron does it, against the weather server stand-in
 * (stubs/weather) and the alerts server stand-in (stubs/alerts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    protected Application app;
    /**
     * The names of the delegate's methods, in the order they were called.
     */
    protected final List<String> steps = new ArrayList<>();
    @Rule
    public final ExternalResource servers = weatherServers();

    /**
     * The weather and alerts server stand-ins on the sample data (stubs/weather, stubs/alerts), with every host
     * setting of the SDK pointed at them. As a class rule it runs before MFApp starts, whose initBaron takes them up.
     */
    public static ExternalResource weatherServers() {
        // The data paths are relative to the working directory of the test run.
        WeatherServer weather = new WeatherServer(new File("stubs/weather"));
        AlertsServer alerts = new AlertsServer(new File("stubs/alerts"));
        return new ExternalResource() {
            @Override
            protected void before() throws IOException {
                // start() returns the host, which is joined directly to paths, so it ends with a
                // slash.
                useWeatherHost(weather.start());
                String alertsHost = alerts.start();
                ServerApi.authUrl = alertsHost + "v1/{appkey}/sharedkey";
                ServerApi.secureAlertsUrl = alertsHost + "v2/";
            }

            @Override
            protected void after() {
                weather.stop();
                alerts.stop();
            }
        };
    }

    /** Points the weather data, map, stations, legends and auth host settings at the host. */
    public static void useWeatherHost(String host) {
        BaronForecast.velocitySDKUrls = Collections.singletonList(host);
        // Clearing first leaves this host as the only entry.
        for (IHostsController hosts : new IHostsController[]{SDKConfiguration.apiHostsController, SDKConfiguration.mapsHostsController}) {
            hosts.clear();
            hosts.add(host);
        }
        VelocityWeatherAPI.nexradStationsHost = host;
        VelocityWeatherAPI.stationsHost = host;
        VelocityWeatherAPI.legendsHost = host;
        AuthAPIClient.authHost = host;
    }

    @Before
    public void setUpSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives the device the same id in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        ApplicationContextManager.getInstance().setContext(app);
        BaronForecast b = BaronForecast.getInstance();
        b.initialize(app);
        b.setForecastKeys("forecast-key", "forecast-secret");
        b.setAlertSharedSecret("test-shared-secret");
        b.setVelocitySDKUrls();
        b.setDeviceToken(FirebaseInstanceId.getInstance().getToken("sender", "FCM"));
        b.setAppKey("test-app");
        // This runs last, so registration and alerts left by any earlier test are gone before the
        // test begins.
        resetState();
    }

    @After
    public void tearDownSdk() {
        // The keys live in singletons, so they are cleared here so that a later test does not
        // inherit them.
        BaronForecast.getInstance().setAlertSharedSecret(null);
        BaronForecast.getInstance().setAppKey(null);
        ServerApi.getInstance().setVelocityKeys(null, null);
        resetState();
    }

    /** The SDK's singletons outlive a test: each test starts (and leaves them) unregistered, with no saved locations or alerts. */
    public static void resetState() {
        BaronForecast.getInstance().setAlertKeys(null, null);
        ServerApi.getInstance().setSubscriptionId(null);
        ServerApi.getInstance().setAlertsActive(false);
        BSFavLocManager.getInstance().clearLocations();
        BSAlertStorageManager.getInstance().deleteAlerts(new ArrayList<>(BSAlertStorageManager.getInstance().getAlerts()));
    }

    /** Starts the SDK as SectionFront does, recording the delegate's calls in steps. */
    protected void beginStartup() {
        // Every delegate call records its name. The handler returns the Boolean from add, which
        // the proxy drops for void methods.
        StartupManager.getInstance().delegate = (StartupManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StartupManagerDelegate.class}, (proxy, method, args) -> steps.add(method.getName()));
        StartupManager.getInstance().beginStarttup(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The start-up chain run to its end, with location allowed and the device at 35.39, -97.6. */
    protected void startUp() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(35.39);
        here.setLongitude(-97.6);
        LocationServices.setLocation(here);
        beginStartup();
        // await gives up quietly after about ten seconds; a stalled start-up then fails on the
        // test's own checks.
        await(() -> steps.contains("startupComplete"));
    }

    /** Runs the call with a handler, waits for its answer and throws its error. */
    protected static void complete(Consumer<CompletionHandler> call) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        call.accept(new CompletionHandler() {
            @Override public void onSuccess() { done.complete(null); }
            @Override public void onFailure(Throwable error) { done.completeExceptionally(error); }
        });
        await(done::isDone);
        // A zero timeout throws TimeoutException right away if await gave up. A failure comes back
        // wrapped in ExecutionException.
        done.get(0, TimeUnit.SECONDS);
    }

    /** Runs the main looper until done holds (or about ten seconds pass). */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms sleep come to about ten seconds, plus idle time. Callbacks posted
        // to the main looper run only during idle().
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
