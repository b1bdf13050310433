/*
 * Checks that the weather home-screen widget shows the temperature and condition once its update
 * job has run. A first app start loads the publication, which carries the weather settings.
 * Creating the widget through Robolectric's widget manager leads to a scheduled job, which the
 * test then runs by calling the service's work method itself. The shadow declared here sends
 * updates addressed to the provider on to the widget ids it owns, so the created widget's view
 * shows them.
 */
package com.calvabex.appwidget;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFront;
import com.calvabex.activity.SplashScreen;
import com.calvabex.mflib_common.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.calvabex.AppRun.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetActivityTest.WidgetsByProvider.class)
public class WeatherWidgetActivityTest {

    /** Robolectric's widget host, also taking updates addressed to the provider (not shadowed there). */
    @Implements(AppWidgetManager.class)
    public static class WidgetsByProvider extends ShadowAppWidgetManager {
        /**
         * Looks up the provider's widget ids and reuses the id-based update, so the widget views
         * record the RemoteViews.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Rule
    public AppRun run = new AppRun();

    @Test
    public void theWidgetShowsTheTemperatureAndCondition() throws Exception {
        // the weather settings come with the publication, loaded by a first start
        open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget drives the provider's update, which must leave the job checked next
        // pending.
        int id = widgets.createWidget(WeatherWidgetActivity.class, R.layout.widget_weather);

        // the update is handed to the job service, run here as the system would
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(WeatherWidgetActivity.WeatherService.JOB_ID));
        // Robolectric does not run scheduled jobs, so the work is run directly with an empty
        // intent after the service's onCreate.
        Robolectric.buildService(WeatherWidgetActivity.WeatherService.class).create().get().onHandleWork(new Intent());

        View widget = widgets.getViewFor(id);
        // The temperature text ends in a degree sign.
        assertEquals("41\u00B0", ((TextView) widget.findViewById(R.id.temperature_textview)).getText().toString());
        assertEquals("Cloudy", ((TextView) widget.findViewById(R.id.condition_textview)).getText().toString());
        // The loading indicator is hidden once the data is shown.
        assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
    }
}
