/*
 * Shows the advanced current conditions for one location: cloud cover, visibility, dew point,
 * pressure, and sunrise and sunset times. setLocation stores the model, registers a listener and
 * fills the text views from the model's condition and sun events; onResume repeats this, and
 * onPause and onDestroy detach the listener. Listener callbacks copy the new condition or sun
 * events into fields and post the text refresh to the main looper, because text views must be
 * changed on the UI thread. Units and unit labels come from the BaronForecast singleton each time
 * the text is redrawn, so the text follows its settings on every refresh.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

final class CurrentAdvDataView extends BaseDataView {
    /**
     * Latest condition snapshot; when it is null, updateCurrentData shows placeholder dashes.
     */
    private Condition metar;
    private BSWeatherLocationModel location;
    /**
     * Created lazily by getLocListener, so every add and remove uses the same instance.
     */
    private BSWeatherLocationModelListener weatherListener;
    private TextView cloudCoverTextView;
    private TextView visibilityTextView;
    private TextView dewTextView;
    private TextView pressureTextView;
    private TextView windTextView;
    private TextView sunriseTextView, sunsetTextView;
    /**
     * Date patterns chosen in updateSunData from the device's 12- or 24-hour setting.
     */
    private String srcString, sdfString;
    private SunEvents sun;
    private View view = null;
    private Context context;

    /**
     * Constructor
     *
     * @param context - context
     * @param attrs - an attribute set
     */
    public CurrentAdvDataView(Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);
        this.context = context;

        this.setOrientation(LinearLayout.VERTICAL);

        // With attachToRoot true, the returned view is this layout itself, so the lookups below
        // search the inflated children.
        this.view = LayoutInflater.from(context).inflate(R.layout.view_currentadvdata, this, true);
        sunriseTextView = (TextView) view.findViewById(R.id.tv_currentSunrise);
        sunsetTextView = (TextView) view.findViewById(R.id.tv_currentSunset);
        visibilityTextView = (TextView) view.findViewById(R.id.tv_currentVis);
        dewTextView = (TextView) view.findViewById(R.id.tv_currentDew);
        pressureTextView = (TextView) view.findViewById(R.id.tv_currentPressure);
        cloudCoverTextView = (TextView) view.findViewById(R.id.tv_cloudCover);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (location != null) {
            // Removes the same listener instance that setLocation and onResume added.
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (location != null) {
            // Re-registers after a pause and refreshes both groups of data, since updates during
            // the pause were missed.
            location.addWeatherListener(getLocListener());
            metar = location.getCondition();
            updateCurrentData();
            sun = location.getSunEvents();
            updateSunData();
        }
    }

    /**
     * Sets the data model for the data view
     * @param location - location model that encapsulates the current weather data as well as forecasts, and hourly data
     */
    public void setLocation(BSWeatherLocationModel location) {

        this.location = location;
        // The listener is registered before the current values are read, so later updates arrive,
        // while the text is filled at once from the data already loaded.
        this.location.addWeatherListener(getLocListener());
        this.metar = this.location.getCondition();
        updateCurrentData();

        this.sun = this.location.getSunEvents();
        updateSunData();
    }

    /**
     * Returns the one shared listener, creating it on first use.
     */
    private BSWeatherLocationModelListener getLocListener() {
        if (this.weatherListener == null) {

            this.weatherListener = new BSWeatherLocationModelListener() {
                @Override
                protected void didUpdateCurrentConditions() {
                    Logger.dLog("CurrentBasicData", "Updated conditions");
                    // The condition is read on the callback's thread; only the view update is
                    // posted to the main looper.
                    metar = location.getCondition();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateCurrentData();
                        }
                    });
                }

                @Override
                protected void didUpdateSunEvents() {

                    // Sun events are stored here, but updateSunData formats the times it reads
                    // again from the model.
                    sun = location.getSunEvents();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateSunData();
                        }
                    });
                }
            }
            ;
        }
        return this.weatherListener;
    }
    private void updateSunData() {
        //Sunrise sunset
        if (sun == null || view == null) return;
        TimeZone timeZone = location.getTimezone();
        // In 12-hour mode a set time of 18:05 shows as "6:05pm" after lowercasing; in 24-hour mode
        // it shows as "18:05".
        if (!DateFormat.is24HourFormat(context)) {
            srcString = "h:mma";
            sdfString = "h:mma";
        } else {
            srcString = "HH:mm";
            sdfString = "HH:mm";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(srcString);
        sdf.setTimeZone(timeZone);
        SunEvents sunEvents = location.getSunEvents();
        SimpleDateFormat formatter = new SimpleDateFormat(sdfString);
        // Formats in the location's time zone, so the times are local to the location rather than
        // to the device.
        formatter.setTimeZone(location.getTimezone());
        sunriseTextView.setText("" + formatter.format(sunEvents.riseTime).toLowerCase());
        sunsetTextView.setText("" + formatter.format(sunEvents.setTime).toLowerCase());
    }
    private void updateCurrentData() {

        if (this.metar != null && this.view != null) {

            // Units are read on every refresh, so changed unit settings apply the next time this
            // runs.
            Units windUnits = BaronForecast.getInstance().getWindUnits();
            Units distanceUnits = BaronForecast.getInstance().getDistanceUnits();
            Units pressureUnits = BaronForecast.getInstance().getPressureUnits();
            Units dewUnits = BaronForecast.getInstance().getTemperatureUnits();


            double cloud = 0.0;
            // Cloud cover uses its source value with no unit conversion and is rounded to a whole
            // percent, so 37.6 shows "38%". Missing cloud cover shows "0%", not dashes.
            if (metar.cloudCover != null) {
                cloud = metar.cloudCover.getSourceValue();
            }
            cloudCoverTextView.setText("Cloud Cover: " + String.format("%.0f", cloud) + "%");

            //visibility
            double displayValue = 0f;

            if (metar.visibility != null) {
                // The visibility is converted to the configured distance units, and the rounded
                // value is also passed to getDistanceLabel, so the label matches the number shown.
                Double valueToReadFrom = metar.visibility.getValue(distanceUnits, distanceUnits);
                visibilityTextView.setText("Visibility: " + Math.round(valueToReadFrom) + " " + BaronForecast.getInstance().getDistanceLabel(Math.round(valueToReadFrom)));
            } else {
                visibilityTextView.setText("Visibility: ---" + BaronForecast.getInstance().getDistanceLabel(displayValue));
            }

            if (metar.dewPoint != null) {

                // The dew point is converted to the configured temperature units and then rounded,
                // so 12.6 shows "Dewpoint: 13º".
                double dew = metar.dewPoint.getValue(dewUnits, dewUnits);

                dewTextView.setText("Dewpoint: " + Math.round(dew) + "º");
            } else {
                dewTextView.setText("Dewpoint: ---" + "º");
            }


            if (metar.pressure != null) {

                double pressure = metar.pressure.getValue(pressureUnits, pressureUnits);
                // Pressure keeps two decimals, so 29.921 shows "29.92" followed by its unit label.
                pressureTextView.setText("Pressure: " + String.format("%.2f",pressure) + " " + BaronForecast.getInstance().getPressureLabel(pressure));
            } else {
                pressureTextView.setText("Pressure: --- " + BaronForecast.getInstance().getPressureLabel(Math.round(0.0f)));
            }

        } else if(view != null){
            if (metar == null) Logger.dLog("CurrentBasicData", "Updated conditions - null data");

            cloudCoverTextView.setText("Cloud Cover: ---%");
            visibilityTextView.setText("Visibility: --- " + BaronForecast.getInstance().getDistanceLabel(0.0));
            dewTextView.setText("Dewpoint: ---º");
            pressureTextView.setText("Pressure: --- " + BaronForecast.getInstance().getPressureLabel(Math.round(0.0f)));
        }
    }
}
