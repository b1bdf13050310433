/*
 * Shows a location's current temperature, condition text and icon, a "feels like" value and an
 * alert banner. setLocation stores the model, registers a listener, reads the current condition
 * and alert list, and renders both. onResume registers again and re-renders; onPause and onDestroy
 * unregister. Model callbacks may arrive off the main thread, so the listener copies new data into
 * the shared fields metar and alertList and posts the rendering to the main looper, because
 * Android views must be changed on the UI thread.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Products.NWS.Alert;
import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;

import java.util.List;

final class CurrentBasicDataView extends BaseDataView {

    private View view = null;

    private BSWeatherLocationModelListener weatherListener;
    /**
     * Stays null until setLocation, so each lifecycle hook checks it before touching the model.
     */
    private BSWeatherLocationModel location;
    /**
     * Latest observation snapshot. The listener, setLocation and onResume write it, and
     * updateCurrentData reads it.
     */
    private Condition metar;

    //Views
    private ImageView conditionIcon;
    private TextView tempTextView;
    private TextView conditionTextView;
    private TextView feelsLikeTextView;
    private TextView hiloTextView;
    private LinearLayout alertLayout;
    private TextView alertTitleTextView;

    /**
     * A null or empty list hides the alert banner. Otherwise the first entry names the banner.
     */
    private List<Alert> alertList;
    private DailyForecast forecast;

    public CurrentBasicDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);

        // Attaching to this view means the returned view is this layout itself, and findViewById
        // searches the inflated children.
        view = LayoutInflater.from(context).inflate(R.layout.view_currentbasicdata, this, true);
        conditionIcon = (ImageView) view.findViewById(R.id.iv_currentbasicIcon);
        tempTextView = (TextView) view.findViewById(R.id.tv_currentbasicTemp);
        conditionTextView = (TextView) view.findViewById(R.id.tv_currentbasicCondition);
        feelsLikeTextView = (TextView) view.findViewById(R.id.tv_currentbasicFeelsLike);
        alertLayout = (LinearLayout) view.findViewById(R.id.ll_alertLayout);
        alertTitleTextView = (TextView) view.findViewById(R.id.tv_alertName);

        // INVISIBLE keeps the banner's space reserved so the rest of the layout does not shift
        // when alerts arrive.
        alertLayout.setVisibility(INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (location != null) {
            // getLocListener returns the same instance that was added, which is what lets the
            // model match and remove it.
            location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (location != null) {
            // Registers again after onPause, then reloads both snapshots so updates missed while
            // paused are shown.
            location.addWeatherListener(getLocListener());
            metar = location.getCondition();
            updateCurrentData();
            alertList = location.getAlerts();
            updateAlertData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(location != null) {
            location.removeWeatherListener(getLocListener());
        }
    }

    /**
     * Precondition: location must be non-null, because it is dereferenced right away. The "..."
     * placeholder is replaced by updateCurrentData, either with data or with "---".
     */
    public void setLocation(BSWeatherLocationModel location) {
        Logger.dLog("CurrentBasicData", "Adding listeners");
        tempTextView.setText("...");
        this.location = location;
        this.location.addWeatherListener(getLocListener());

        metar = this.location.getCondition();

        updateCurrentData();

        alertList = this.location.getAlerts();

        updateAlertData();

        // The anonymous click listener needs a final local. The cast in onClick only succeeds if
        // the model is a BSLocationModel.
        final BSWeatherLocationModel loc = this.location;

        alertLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BSFavLocManager.getInstance().alertTapped((BSLocationModel) loc);
            }
        });
    }

    /**
     * Lazily creates one listener and reuses it, so every add and remove call passes the identical
     * object.
     */
    private BSWeatherLocationModelListener getLocListener(){
        if(weatherListener == null) {
            weatherListener = new BSWeatherLocationModelListener() {

                @Override
                protected void didUpdateCurrentConditions() {
                    Logger.dLog("CurrentBasicData", "Updated conditions");
                    // Reads the model on the callback's thread. Only the view update is posted to
                    // the main looper.
                    metar = location.getCondition();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCurrentData();
                        }
                    });
                }

                @Override
                protected void didUpdateTodayForecast() {
                    // Stores the forecast only. No view is refreshed for this callback.
                    forecast = location.getTodayForecast();
                }

                @Override
                protected void didUpdateAlerts() {
                    alertList = location.getAlerts();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateAlertData();
                        }
                    });
                }
            };
        }
        return weatherListener;
    }

    /**
     * Renders metar into the text views. The temperature is rounded and a degree sign is added, so
     * 71.6 shows as "72º". For "feels like", a present heat index is used only if it is above the
     * temperature; otherwise a wind chill is used only if it is below. Example: temperature 71.6
     * and heat index 80.4 give "FEELS LIKE: 80º", while heat index 70 gives "FEELS LIKE: 72º".
     */
    private void updateCurrentData() {

        if (this.metar != null && this.view != null) {
            Units tempUnit = BaronForecast.getInstance().getTemperatureUnits();
            // If the temperature is missing, temp stays 0. The feels-like comparisons below then
            // compare against 0 and can print "0º".
            double temp = 0;

            if (this.metar.temperature != null) {
                temp = this.metar.temperature.getValue(tempUnit, tempUnit);
                String tempString = Math.round(temp) + "º";
                this.tempTextView.setText(tempString);
            } else {
                this.tempTextView.setText("---");
            }

            // The heat index takes precedence. When both values are present, the wind chill is
            // never looked at.
            if (this.metar.heatIndex != null) {
                double heatindex = this.metar.heatIndex.getValue(tempUnit, tempUnit);
                if (heatindex > temp) {
                    this.feelsLikeTextView.setText("FEELS LIKE: " + Math.round(heatindex) + "º");
                } else {
                    this.feelsLikeTextView.setText("FEELS LIKE: " + Math.round(temp) + "º");
                }

            } else if (this.metar.windChill != null) {
                double windchill = this.metar.windChill.getValue(tempUnit, tempUnit);

                if (windchill < temp) {
                    this.feelsLikeTextView.setText("FEELS LIKE: " + Math.round(windchill) + "º");
                } else {
                    this.feelsLikeTextView.setText("FEELS LIKE: " + Math.round(temp) + "º");
                }

            } else {
                this.feelsLikeTextView.setText("FEELS LIKE: " + Math.round(temp) + "º");
            }

            this.conditionTextView.setText(metar.weatherCodeText);
            int iconId = ImageUtil.getSybeMexIcon(metar.weatherCodeValue, false);
            conditionIcon.setImageResource(iconId);

        } else {
            // view is always set by the constructor, so in practice this branch handles a null
            // metar by showing placeholders.
            if (this.view != null) {
                if (this.metar == null) {
                    Logger.dLog("CurrentBasicData", "Updated conditions - null data");
                }
                this.tempTextView.setText("---");
                this.feelsLikeTextView.setText("FEELS LIKE: ---");
            }
        }

    }

    /**
     * Banner text is the first alert's type plus a count of the rest. With 1 alert it is just the
     * type; with 2 it adds " and 1 other..."; with 4 it adds " and 3 others...".
     */
    private void updateAlertData() {
        if (this.alertList == null || this.alertList.size() == 0) {
            this.alertLayout.setVisibility(INVISIBLE);
        } else {
            this.alertLayout.setVisibility(VISIBLE);
            Alert first = this.alertList.get(0);
            if (this.alertList.size() == 1) {
                this.alertTitleTextView.setText(first.type);
            } else if (this.alertList.size() == 2) {
                this.alertTitleTextView.setText(first.type + " and 1 other...");
            } else {
                this.alertTitleTextView.setText(first.type + " and " + (this.alertList.size() - 1) + " others...");
            }
        }
    }
}
