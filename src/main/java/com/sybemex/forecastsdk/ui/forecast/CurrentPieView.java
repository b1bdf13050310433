/*
 * Shows wind speed with a rotating direction arrow and relative humidity, each beside a two-slice
 * ring chart. setLocation registers a listener, reads the condition, and then calls
 * updateCurrentData for the text and arrow and updatePoPData to rebuild both charts. The listener
 * posts the same calls to the main looper. In each ring, the first slice uses the configured
 * colour scheme and the second is dark grey. The wind ring is always drawn as 0 and 100. onResume
 * registers the listener again but does not re-render; onPause and onDestroy remove it.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.Logger;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

final class CurrentPieView extends BaseDataView {

    private View view = null;

    private BSWeatherLocationModelListener weatherListener;
    private BSWeatherLocationModel location;
    /**
     * Written by the listener, setLocation and updatePoPData, which each re-read it from the
     * model.
     */
    private Condition metar;

    //Views
    private PieChart windChart;
    private PieChart humidChart;

    private TextView humidTextView;

    private TextView windTextView;
    private TextView windUnitTextView;
    private ImageView windIcon;

    public CurrentPieView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);

        view = LayoutInflater.from(context).inflate(R.layout.view_currentpie, this, true);

        this.humidChart = (PieChart) view.findViewById(R.id.pc_Humidity);
        this.windChart = (PieChart) view.findViewById(R.id.pc_WIND);

        this.humidTextView = (TextView) view.findViewById(R.id.tv_pieHumid);
        this.windTextView = (TextView) view.findViewById(R.id.tv_pieWind);
        this.windUnitTextView = (TextView) view.findViewById(R.id.tv_pieUnitWind);
        this.windIcon = (ImageView) view.findViewById(R.id.imageView);

        initPoPView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.location != null) {
            this.location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.location != null) {
            this.location.removeWeatherListener(getLocListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.location != null) {
            this.location.addWeatherListener(getLocListener());
        }
    }

    /**
     * Lazily creates one listener and reuses it, so each remove call matches the instance that was
     * added.
     */
    private BSWeatherLocationModelListener getLocListener() {
        if (weatherListener == null) {
            weatherListener = new BSWeatherLocationModelListener() {

                @Override
                protected void didUpdateCurrentConditions() {
                    Logger.dLog("CurrentBasicData", "Updated conditions");
                    metar = location.getCondition();

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateCurrentData();
                            updatePoPData();
                        }
                    });
                }

                @Override
                protected void didUpdateTodayForecast() {

                    // Only the charts are redrawn for this callback. Wind text and the arrow
                    // change only on a conditions update.
                    metar = location.getCondition();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updatePoPData();

                        }
                    });

                }

            };
        }

        return weatherListener;
    }

    /**
     * Returns an empty string so the charts draw no value labels on their slices.
     */
    private class MyValueFormatter implements IValueFormatter {

        public MyValueFormatter() {}

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }

    /**
     * Initial state: placeholder texts, and rings with entries 0 and 100, so each ring is fully
     * the second colour until data arrives.
     */
    private void initPoPView(){
        this.humidTextView.setText("---");
        this.windTextView.setText("---");
        this.windUnitTextView.setText("---");

        List<PieEntry> a1x = new ArrayList<>();
        a1x.add(new PieEntry(0));
        a1x.add(new PieEntry(100f));

        PieDataSet a1 = new PieDataSet(a1x, null);
        a1.setSliceSpace(1f);

        List<PieEntry> a2x = new ArrayList<>();
        a2x.add(new PieEntry(0));
        a2x.add(new PieEntry(100f));

        PieDataSet a2 = new PieDataSet(a2x, null);
        a2.setSliceSpace(1f);

        // Color.parseColor throws IllegalArgumentException if the configured scheme string is not
        // a colour it can parse. Colours are applied to entries in order, so the first slice gets
        // the scheme colour.
        int[] MY_COLORS = {Color.parseColor(BaronForecast.getInstance().getColorScheme()), Color.rgb(80, 80, 80)};
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : MY_COLORS) colors.add(c);
        a1.setColors(colors);
        a2.setColors(colors);

        PieData data = new PieData(a1);
        data.setValueFormatter(new MyValueFormatter());

        PieData data2 = new PieData(a2);
        data2.setValueFormatter(new MyValueFormatter());

        this.humidChart.setData(data);
        this.windChart.setData(data2);

        this.humidChart.getLegend().setEnabled(false);
        this.windChart.getLegend().setEnabled(false);

        this.humidChart.setTouchEnabled(false);
        this.windChart.setTouchEnabled(false);

        // The hole radius is a percentage of the chart radius, so 80 leaves a thin ring.
        this.humidChart.setHoleRadius(80);
        this.humidChart.setHoleColor(getResources().getColor(R.color.black));
        this.windChart.setHoleRadius(80);
        this.windChart.setHoleColor(getResources().getColor(R.color.black));

        this.humidChart.getDescription().setText("");
        this.windChart.getDescription().setText("");

        this.humidChart.invalidate();
        this.windChart.invalidate();

    }

    /**
     * Rebuilds both ring datasets from the model's current condition. It returns without touching
     * the views if no location is set.
     */
    private void updatePoPData() {
        if (this.location == null) {
            return;
        }
        this.metar = this.location.getCondition();

        double humid = 0;

        if (this.metar != null && this.metar.relativeHumidity != null) {
            // Both callers run this after updateCurrentData, so this description text replaces the
            // integer-percent text that method set.
            this.humidTextView.setText(this.metar.relativeHumidity.getDescription());
            humid = this.metar.relativeHumidity.getSourceValue();
        } else {
            this.humidTextView.setText("---");
        }

        // Humid
        List<PieEntry> a1x = new ArrayList<>();
        a1x.add(new PieEntry((float)humid));
        // The two slices always sum to 100. For example, a source value of 65 draws 65 and 35;
        // with no data it draws 0 and 100.
        a1x.add(new PieEntry((float)(100-humid)));

        PieDataSet a1 = new PieDataSet(a1x, null);
        a1.setSliceSpace(1f);

        // Wind
        List<PieEntry> a2x = new ArrayList<>();
        // The wind ring's values are constant and do not depend on wind speed.
        a2x.add(new PieEntry((float)0));
        a2x.add(new PieEntry((float)100));

        PieDataSet a2 = new PieDataSet(a2x, null);
        a2.setSliceSpace(1f);

        int[] MY_COLORS = {Color.parseColor(BaronForecast.getInstance().getColorScheme()), Color.rgb(80, 80, 80)};
        ArrayList<Integer> colors = new ArrayList<Integer>();

        for (int c : MY_COLORS) colors.add(c);
        a1.setColors(colors);
        a2.setColors(colors);

        PieData data = new PieData(a1);
        data.setValueFormatter(new MyValueFormatter());

        PieData data2 = new PieData(a2);
        data2.setValueFormatter(new MyValueFormatter());

        this.humidChart.setData(data);
        this.windChart.setData(data2);

        this.humidChart.setTouchEnabled(false);
        this.windChart.setTouchEnabled(false);

        this.humidChart.getLegend().setEnabled(false);
        this.windChart.getLegend().setEnabled(false);

        this.humidChart.setHoleRadius(80);
        this.humidChart.setHoleColor(getResources().getColor(R.color.black));
        this.windChart.setHoleRadius(80);
        this.windChart.setHoleColor(getResources().getColor(R.color.black));

        this.humidChart.getDescription().setText("");
        this.windChart.getDescription().setText("");

        this.humidChart.invalidate();
        this.windChart.invalidate();

    }

    /**
     * Precondition: location must be non-null. Both update methods run immediately so the view
     * reflects whatever data the model already holds.
     */
    public void setLocation(BSWeatherLocationModel location) {
        this.location = location;
        this.location.addWeatherListener(getLocListener());

        this.metar = this.location.getCondition();

        if (this.metar == null ) {
            List<BSWeatherLocationModel.BSWeatherType> types = new ArrayList<>();
            types.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);
        }
        updateCurrentData();

        updatePoPData();
    }

    private void updateCurrentData() {

        if (this.metar != null && this.view != null){
            Units windUnits = BaronForecast.getInstance().getWindUnits();

            // A missing speed shows as "0". A missing direction is treated as 0 degrees before the
            // flip below.
            double windSpeed = 0;
            if (this.metar.windSpeed != null) {
                windSpeed = this.metar.windSpeed.getValue(windUnits, windUnits);
            }

            float rotation = 0;
            if (this.metar.windDirection != null) {
                rotation = (float) this.metar.windDirection.getSourceValue();
            }

            // Point the arrow opposite to the reported wind direction
            rotation = rotation + 180;
            // Flips the direction by 180 and wraps into 0..359. For example, 270 becomes 450 and
            // then 90; 90 becomes 270.
            if (rotation >= 360){
                rotation = rotation - 360;
            }

            this.windTextView.setText(String.valueOf(Math.round(windSpeed)));
            this.windUnitTextView.setText(windUnits.getDescription());

            // The arrow rotates about its centre, starting from 0 on every update, over 2.5 s at a
            // linear rate. setFillAfter keeps the final angle once the animation ends.
            RotateAnimation ra = new RotateAnimation(0f, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(2500);
            ra.setInterpolator(new LinearInterpolator());
            ra.setFillAfter(true);
            this.windIcon.startAnimation(ra);

            if (this.metar.relativeHumidity != null) {
                double humidity = this.metar.relativeHumidity.getSourceValue();
                // The cast truncates rather than rounds, so 64.8 shows as "64%".
                String htext = (int) humidity + "%";
                this.humidTextView.setText(htext);
            } else {
                this.humidTextView.setText("---");
            }

        } else {
            // The unit label keeps its previous text here. Only speed and humidity are reset to
            // "---".
            if (this.view != null) {
                if (this.metar == null) {
                    Logger.dLog("CurrentBasicData", "Updated conditions - null data");
                }
                this.windTextView.setText("---");
                this.humidTextView.setText("---");
            }
        }
    }
}
