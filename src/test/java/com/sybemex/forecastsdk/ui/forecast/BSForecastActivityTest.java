/*
 * Opens BSForecastActivity for one saved favourite location nicknamed Home and checks texts on
 * that location's page in the view pager, using weather that WeatherServer serves from
 * stubs/weather. openForecast adds the location, runs SdkTest.startUp, launches the activity with
 * moduleType BOTH and waits until the current temperature 50º shows, so each test starts on a
 * loaded page. serveDailyForecast puts a test's own daily forecast in front of the sample through
 * a WeatherServer subclass and points the SDK at it before openForecast; the After method stops
 * that server. The last test calls refreshWeatherData directly instead of going through the
 * activity.
 */
package com.sybemex.forecastsdk.ui.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.SdkTest;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubserver.WeatherServer;

/** Forecast pages for a saved location, with its weather from the weather server stand-in (stubs/weather). */
public class BSForecastActivityTest extends SdkTest {

    /**
     * Holds the basic.json written by serveDailyForecast; the rule deletes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null unless serveDailyForecast ran, hence the null check when stopping it.
     */
    private WeatherServer dailyServer;
    /**
     * Kept so that a test can recreate the activity as a rotation would.
     */
    private ActivityController<BSForecastActivity> controller;

    @After
    public void stopDailyServer() {
        if (dailyServer != null) {
            dailyServer.stop();
        }
    }

    /** Serves this daily forecast in place of the sample's, with the rest of the sample weather data. */
    private void serveDailyForecast(String json) throws Exception {
        // newFile fails if basic.json already exists, so serveDailyForecast can run at most once
        // per test.
        File basic = folder.newFile("basic.json");
        Files.write(basic.toPath(), json.getBytes());
        dailyServer = new WeatherServer(new File("stubs/weather")) {
            @Override
            protected File resolve(String path, String query) {
                // Only paths ending in pointforecast/basic.json are answered from the test's file.
                // Every other path and query falls through to the sample folder.
                return path.endsWith("pointforecast/basic.json") ? basic : super.resolve(path, query);
            }
        };
        // The SDK is pointed at this server before openForecast runs startUp, so the first fetch
        // already gets the replaced daily forecast.
        useWeatherHost(dailyServer.start());
    }

    private BSForecastActivity openForecast() throws Exception {
        // The location is saved before startUp and the launch, so the pager has a Home page to
        // fill.
        BSFavLocManager.getInstance().addLocation(new BSFavoriteLocationModel(35.39, -97.6, "a1-b-c-d-e", "Home"));
        startUp();
        Intent intent = new Intent(app, BSForecastActivity.class).putExtra("moduleType", BSForecastActivity.AllowedModuleType.BOTH);
        controller = Robolectric.buildActivity(BSForecastActivity.class, intent).setup();
        BSForecastActivity activity = controller.get();
        // text() returns null until the Home page exists; comparing from the literal keeps the
        // wait from throwing meanwhile.
        await(() -> "50º".equals(text(activity, "Home", R.id.tv_currentbasicTemp)));
        return activity;
    }

    /** The text of the view with this id on the page of the location with this nickname. */
    private static String text(BSForecastActivity activity, String nickname, int id) {
        // Scans the pager's current children for the page whose nickname matches, and returns null
        // if none does. Every child is expected to have a nickname view.
        ViewGroup pages = activity.findViewById(R.id.forecast_viewpager);
        for (int i = 0; i < pages.getChildCount(); i++) {
            View page = pages.getChildAt(i);
            if (((TextView) page.findViewById(R.id.tv_locNickName)).getText().toString().equals(nickname)) {
                return ((TextView) page.findViewById(id)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void savedLocationShowsItsForecast() throws Exception {
        BSForecastActivity activity = openForecast();
        // Temperatures show in Fahrenheit by default. The 5 C wind chill becomes 5 × 9/5 + 32 =
        // 41º.
        assertEquals("50º", text(activity, "Home", R.id.tv_currentbasicTemp));
        // no heat index in the sample: the wind chill (5 C) is what it feels like
        assertEquals("FEELS LIKE: 41º", text(activity, "Home", R.id.tv_currentbasicFeelsLike));
        assertEquals("Tornado Warning", text(activity, "Home", R.id.tv_alertName));
    }

    @Test
    public void aRotatedScreenShowsTheForecastInItsOwnViews() throws Exception {
        openForecast();
        // recreate destroys the activity and builds a new one. The pager's context must be the new
        // instance, not the destroyed one.
        BSForecastActivity rotated = controller.recreate().get();
        await(() -> "50º".equals(text(rotated, "Home", R.id.tv_currentbasicTemp)));
        assertSame(rotated, rotated.findViewById(R.id.forecast_viewpager).getContext());
    }

    @Test
    public void aGraphTabCanBeTappedBeforeItsLocationIsSet() throws Exception {
        // The graph view is built with a null second argument and no location. The test passes as
        // long as tapping precipitation does not throw.
        new MasterGraphView(openForecast(), null).findViewById(R.id.btn_precip).performClick();
    }

    @Test
    public void choosingMetricUnitsShowsTheTemperatureInCelsius() throws Exception {
        BSForecastActivity activity = openForecast();
        shadowOf(activity).clickMenuItem(R.id.action_units);
        await(() -> ShadowDialog.getLatestDialog() != null);
        // Item 0 of the units dialog is the metric choice: 50º F shows as (50 − 32) × 5/9 = 10º.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        await(() -> "10º".equals(text(activity, "Home", R.id.tv_currentbasicTemp)));
        assertEquals("10º", text(activity, "Home", R.id.tv_currentbasicTemp));
    }

    @Test
    public void sharingTheForecastSendsTodaysForecastText() throws Exception {
        BSForecastActivity activity = openForecast();
        BSLocationModel home = BSFavLocManager.getInstance().getLocations().get(0);
        // Sharing waits until both the Home location and the device location have daily forecasts.
        await(() -> !home.getDailyForecasts().isEmpty() && !BSDeviceManager.getInstance().getDeviceLocation().getDailyForecasts().isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_share);

        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is also the assertion's message, so a failure shows what was actually
        // sent.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("is: \n\nClear skies\n"));
    }

    @Test
    public void aDayWithOnlyADaytimeWeatherCodeShowsNoNightCondition() throws Exception {
        // One day with a max, a min and a daytime weather code, but no nighttime part.
        serveDailyForecast("{\"pointforecast_basic\":{\"data\":[{\"temperature\":{\"max\":25,\"min\":12,\"units\":\"C\"},"
                + "\"daytime\":{\"valid_begin\":\"2026-12-14T12:00:00Z\",\"weather_code\":{\"value\":\"0\",\"text\":\"Sunny\"}}}]}}");
        BSForecastActivity activity = openForecast();
        // String.valueOf turns a missing page's null into "null", so the wait keeps polling
        // instead of throwing.
        await(() -> String.valueOf(text(activity, "Home", R.id.tv_forecastDetails)).startsWith("Day:"));
        // The missing night is shown as "---" after the daytime text.
        assertEquals("Day:  Sunny\n\nNight:  ---", text(activity, "Home", R.id.tv_forecastDetails));
    }

    @Test
    public void aDayWithoutADaytimeForecastStillEndsTheDailyFetch() throws Exception {
        // The first entry has only a nighttime part and the second only a daytime part; both must
        // still be counted as days.
        serveDailyForecast("{\"pointforecast_basic\":{\"data\":["
                + "{\"nighttime\":{\"valid_begin\":\"2026-12-15T00:00:00Z\",\"valid_end\":\"2026-12-15T12:00:00Z\",\"text\":\"Clear\"}},"
                + "{\"daytime\":{\"valid_begin\":\"2026-12-15T12:00:00Z\",\"valid_end\":\"2026-12-16T00:00:00Z\",\"text\":\"Sunny\"}}]}}");
        BSFavoriteLocationModel home = new BSFavoriteLocationModel(35.39, -97.6, "a1-b-c-d-e", "Home");
        // complete hands its callback to refreshWeatherData as the done argument. Reaching the
        // size check shows that the daily fetch reported its end and kept both entries.
        complete(done -> home.refreshWeatherData(Collections.singletonList(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST), false, done));
        assertEquals(2, home.getDailyForecasts().size());
    }
}
