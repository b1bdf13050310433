/*
 * Keeps home-screen weather widgets current by moving network work off the main thread. onUpdate
 * queues the widget ids to WeatherService, whose onHandleWork fetches fresh weather, preloads its
 * image and stores the result in the shared static weatherInfo. setupWeather then builds one
 * RemoteViews from that field and pushes it to every instance of this provider. The RemoteViews
 * carries the image, temperature, location and condition, and a tap opens the details URL in
 * Webkit. A failed fetch leaves the previous weatherInfo in place, so widgets are redrawn with the
 * last good data. onEnabled and onDisabled only log analytics events.
 */
package com.calvabex.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvabex.activity.Webkit;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.Weather;

/*
  Implementation of App Widget functionality.
 */
public class WeatherWidgetActivity extends AppWidgetProvider {

    /**
     * Shared by the provider and its service; it is only overwritten by a non-null fetch, so it
     * holds the latest successful result for the life of the process, or null until the first
     * success.
     */
    public static Weather.WeatherInfo weatherInfo;

    private static void log(String s) {
        Log.w("WeatherWidgetActivity", "WIDGET::" + s);
    }

    /**
     * Precondition: weatherInfo is non-null, which onHandleWork checks before calling; any
     * exception, including one from the image load, is logged and the widget keeps its current
     * views.
     */
    private static void setupWeather(Context context) {

        log("setupWeather()");

        try {
            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
            // Synchronous load that can hit the network or cache; this is acceptable because the
            // method is reached only from the service's background onHandleWork.
            Bitmap image = ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
            views.setImageViewBitmap(R.id.weather_imageview, image);
            // A temperature of 72 is rendered as "72°".
            views.setTextViewText(R.id.temperature_textview, weatherInfo.mTemperature + "\u00B0");
            views.setTextViewText(R.id.location_textview, weatherInfo.mLocation);
            views.setTextViewText(R.id.condition_textview, weatherInfo.mConditionText);
            // Hides the loading view now that real data has been filled in.
            views.setViewVisibility(R.id.loading, View.GONE);

            // Updating by ComponentName, not by the ids passed to onUpdate, applies these same
            // views to every widget of this provider.
            ComponentName simpleWidget = new ComponentName(context, WeatherWidgetActivity.class);
            Intent radarIntent = new Intent(context, Webkit.class);
            radarIntent.putExtra("WebKitUrl", weatherInfo.mWeatherDetailsUrl);
            radarIntent.putExtra("Title", "Weather");
            radarIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap opens the most recently fetched details URL.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, radarIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.weather_widget, pendingIntent);

            // Fire up everything!
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(simpleWidget, views);

        } catch (Exception e) {
            e.printStackTrace();
            log("setupWeather() " + e.getMessage());
        }
    }

    /**
     * Returns null when the fetch yields null or throws; the local variable shadows the static
     * field, so nothing shared changes here.
     */
    private static Weather.WeatherInfo getLatestWeather(Context context) {

        log("getLatestWeather()");

        try {
            Weather.WeatherInfo weatherInfo = NetworkHelper.getWeather(context, true);
            if (weatherInfo != null) {
                // Load from internet first, then images will be cached and be accessible from Views.
                ImageLoader.getInstance().loadImageSync(weatherInfo.mWeatherImage);
            }
            return weatherInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
        log("Weather Widget Created");
        FBAnalytics.logEvent("Weather Widget", "Widget Created", null);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);
        log("Weather Widget Removed");
        FBAnalytics.logEvent("Weather Widget", "Widget Removed", null);
    }

    /**
     * Runs on the main thread, so it only queues the job; the service does not read the ids it is
     * given.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate()");

        Intent service = new Intent(context, WeatherService.class);

        // Pass the widget ids to the service intent
        service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

        // Update the widgets via the service
        WeatherService.enqueueWork(context, service);
    }

    public static class WeatherService extends JobIntentService {

        /**
         * Unique job ID for this service.
         */
        static final int JOB_ID = 1000;

        /**
         * Convenience method for enqueuing work in to this service.
         */
        static void enqueueWork(Context context, Intent intent) {
            // Every request uses the same JOB_ID, so all updates go through one job queue.
            enqueueWork(context, WeatherService.class, JOB_ID, intent);
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {

            try {
                Weather.WeatherInfo latestWeather = getLatestWeather(getApplicationContext());
                if (latestWeather != null) {
                    weatherInfo = latestWeather;
                }

                // If this fetch failed but an earlier one succeeded, the widgets are redrawn from
                // cached data; if none has ever succeeded, nothing is drawn.
                if (weatherInfo != null) {
                    setupWeather(getApplicationContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                log("onStartCommand::" + e.getMessage());
            }
        }
    }
}
