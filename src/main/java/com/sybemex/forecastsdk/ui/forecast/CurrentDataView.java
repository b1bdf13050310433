/*
 * Container that inflates the current-conditions layout, hands the location to the three child
 * views it finds there, and keeps a Timer that periodically asks the model to refresh its weather
 * data. Each timer's period is 1800 seconds plus a random 0–1000 seconds. setLocation and onResume
 * start a timer; onPause and onDestroy cancel it and clear the field. The Timer runs its task on
 * its own background thread, so refreshWeatherData is called off the main thread. The basic and
 * pie child views pick up the results through the listeners they register.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

final class CurrentDataView extends BaseDataView {

    private View view = null;

    private BSWeatherLocationModel location;
    /**
     * Null means no refresh schedule is active. onResume creates one only in that case, so
     * resuming twice does not stack timers.
     */
    private Timer timer;

    public CurrentDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);

        view = LayoutInflater.from(context).inflate(R.layout.view_current, this, true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(timer == null){
            timer = new Timer();
            // r is in 0..1000, so the delay and period fall between 1800 and 2800 seconds. For
            // example, r = 250 gives 2,050,000 ms. The largest product, 2,800,000, fits in an int.
            int r = new Random().nextInt(1001);
            // The task captures the location field as it is now. If setLocation has not run yet,
            // the task holds null and every tick does nothing.
            timer.schedule(new UpdateCurrentWeatherScheduler(location), (1800 + r) * 1000, (1800 + r) * 1000);
        }
    }

    public void setLocation(BSWeatherLocationModel location) {
        this.location = location;
        if(this.location != null){
            // These casts require the view_current layout to contain these ids with these view
            // types.
            CurrentBasicDataView basicDataView = (CurrentBasicDataView) view.findViewById(R.id.view_currentbasicdata);
            basicDataView.setLocation(location);

            CurrentAdvDataView advDataView = (CurrentAdvDataView) view.findViewById(R.id.view_currentadvdata);
            advDataView.setLocation(location);

            CurrentPieView pieView = (CurrentPieView) view.findViewById(R.id.view_currentpie);
            pieView.setLocation(location);
        }

        // The old timer is cancelled before it is replaced, so only one refresh schedule runs for
        // the new location.
        if(timer != null){
            timer.cancel();
        }
        timer = new Timer();
        int r = new Random().nextInt(1001);
        timer.schedule(new UpdateCurrentWeatherScheduler(this.location), (1800 + r) * 1000, (1800 + r) * 1000);
    }

    /**
     * Holds its own reference to the location captured at schedule time, so changing the outer
     * field does not retarget an existing timer.
     */
    private class UpdateCurrentWeatherScheduler extends TimerTask
    {
        private BSWeatherLocationModel location;

        public UpdateCurrentWeatherScheduler(BSWeatherLocationModel location){
            this.location = location;
        }

        @Override
        public void run() {
            List<BSWeatherLocationModel.BSWeatherType> types = new ArrayList<>();
            types.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
            types.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);
            types.add(BSWeatherLocationModel.BSWeatherType.SUN_EVENTS);
            types.add(BSWeatherLocationModel.BSWeatherType.ALERTS);
            // With a null location the tick is a no-op.
            if(location != null){
                location.refreshWeatherData(false);
            }
        }
    }
}
