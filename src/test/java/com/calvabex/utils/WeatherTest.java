/*
 * Checks the weather block in the section front header on a large landscape tablet configuration,
 * where the header shows it. setUp resets Weather's private static lastUpdated, so each test
 * fetches the weather anew. start opens the front and waits until the block is visible and the
 * section has finished loading. The tests then read the displayed temperature, city and icon and
 * follow a tap. The tap leads to a Webkit page, or, when the feed carries a scheme_url, to the
 * settings fragment.
 */
package com.calvabex.utils;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SettingsPage;
import com.calvabex.activity.SplashScreen;
import com.calvabex.activity.Webkit;
import com.calvabex.mflib_common.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;

import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The section front's header weather, shown on tablets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class WeatherTest {

    @Rule
    public AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // the weather is fetched at most every five minutes per process
        Field lastUpdated = Weather.class.getDeclaredField("lastUpdated");
        lastUpdated.setAccessible(true);
        // The field is static, hence the null target; zero puts the last fetch so far back that
        // the next start always passes the interval check.
        lastUpdated.set(null, 0L);
    }

    private SectionFront start() {
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        SwipeRefreshLayout refresh = front.findViewById(R.id.swipe_container);
        // taps wait until the section has loaded
        waitFor(() -> front.findViewById(R.id.weatherLayout).isShown() && !refresh.isRefreshing()
                && front.findViewById(android.R.id.progress).getVisibility() != View.VISIBLE);
        return front;
    }

    @Test
    public void theHeaderShowsTheTemperatureAndATapOpensTheWeatherPage() {
        SectionFront front = start();
        assertEquals("41\u00B0", ((TextView) front.findViewById(R.id.temperature)).getText().toString());
        assertEquals("Springfield", ((TextView) front.findViewById(R.id.cityName)).getText().toString());
        assertNotNull(((ImageView) front.findViewById(R.id.weatherImage)).getDrawable());

        front.findViewById(R.id.weatherLayout).performClick();
        // The shadow only records the started intent; no Webkit page is actually launched.
        Intent page = shadowOf(front).getNextStartedActivity();
        assertEquals(Webkit.class.getName(), page.getComponent().getClassName());
        // The page URL travels in the WebKitUrl extra.
        assertEquals("http://127.0.0.1:8787/weather.html", page.getStringExtra("WebKitUrl"));
    }

    @Test
    public void aSchemeUrlInTheFeedTakesThePlaceOfTheLink() throws Exception {
        File file = new File(run.folder, "weather.json");
        JSONObject weather = read(file);
        // scheme_url is put into rss.channel before start, so the feed the front loads already
        // holds it.
        weather.getJSONObject("rss").getJSONObject("channel").put("scheme_url", "scheme://settings");
        write(file, weather);
        SectionFront front = start();
        front.findViewById(R.id.weatherLayout).performClick();
        // The tap is expected to show SettingsPage in the front's settings container instead of
        // opening a web page; the fragment appears later, hence the wait.
        waitFor(() -> front.getSupportFragmentManager().findFragmentById(R.id.settingsFragment) instanceof SettingsPage);
    }
}
