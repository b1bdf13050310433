/*
 * Shows a location's dawn and dusk times, its moon phase name and icon, and a SunMoonView arc of
 * the sun's progress, under a scheme-coloured separator. setLocation stores the model and
 * registers a weather listener and a location listener. It fills everything at once only when both
 * sun events and moon phase are already present. Otherwise the placeholders stay until the
 * listener callbacks fill the sun and moon parts separately. onPause and onDestroy unregister the
 * cached listeners, while onResume registers them again and refreshes the display. updateSunData
 * and updateMoonData read the shared location field, so they need a model that already holds the
 * matching data.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Products.Astronomy.SunEvents;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;

import java.text.SimpleDateFormat;

final class MasterSunMoonView extends BaseDataView {

    private View view = null;

    private BSWeatherLocationModelListener weatherListener;
    private BSCoreLocationModelListener locListener;
    private BSWeatherLocationModel location;
    private Context context;

    private SunMoonView sunMoonView;
    private ImageView moonIcon;
    private TextView dawnTV, duskTV, moonTV;
    /**
     * Date pattern chosen on each updateSunData call from the device's 12- or 24-hour setting.
     */
    private String time;

    public MasterSunMoonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        view = LayoutInflater.from(context).inflate(R.layout.view_sunmoon, this, true);

        LinearLayout seperator = (LinearLayout) view.findViewById(R.id.sunmoon_seperator);
        seperator.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

        sunMoonView = (SunMoonView) view.findViewById(R.id.sunMoonView);
        moonIcon = (ImageView) view.findViewById(R.id.iv_SunMoonMoonIcon);
        dawnTV = (TextView) view.findViewById(R.id.tv_SunMoonDawn);
        duskTV = (TextView) view.findViewById(R.id.tv_SunMoonDusk);
        moonTV = (TextView) view.findViewById(R.id.tv_SunMoonMoon);

        // Placeholders shown until sun and moon data arrive; the moon icon is INVISIBLE rather
        // than GONE, so it keeps its space in the layout.
        dawnTV.setText("Dawn: ---");
        duskTV.setText("Dusk: ---");
        moonTV.setText("---");
        moonIcon.setVisibility(View.INVISIBLE);

        if (location != null) {
            if (location.getSunEvents() != null) {
                updateSunData();
            }
            if (location.getMoonPhase() != null) {
                updateMoonData();
            }
        }
    }

// Override ************************************************************************************************

    @Override
    public void onPause() {
        super.onPause();

        // Stops model callbacks while paused; the cached listeners make each removal match the
        // instance that was added.
        if(location != null) {
            location.removeWeatherListener(getWeatherListener());
            location.removeCoreLocationListener(getLocListener());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops both listeners on destroy, mirroring onPause.
        if(location != null) {
            location.removeWeatherListener(getWeatherListener());
            location.removeCoreLocationListener(getLocListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers the listeners, then redraws only when both sun events and moon phase exist;
        // with just one of them present nothing is refreshed here.
        if(location != null) {
            location.addWeatherListener(getWeatherListener());
            location.addCoreLocationListener(getLocListener());
        }

        if(view != null && location != null && location.getSunEvents() != null && location.getMoonPhase() != null) {
            sunMoonView.setData(location);
            updateSunData();
            updateMoonData();
        }

    }


    /**
     * loc must be non-null. The view fills at once only if both sun and moon data are present;
     * partial data waits for the matching listener callback.
     */
    public void setLocation(BSWeatherLocationModel loc) {
        location = loc;
        location.addWeatherListener(getWeatherListener());
        location.addCoreLocationListener(getLocListener());

        if(this.view != null && this.location != null && this.location.getSunEvents() != null
                && this.location.getMoonPhase() != null) {
            sunMoonView.setData(this.location);
            updateSunData();
            updateMoonData();
        }

    }

// Listeners ************************************************************************************************

    private BSWeatherLocationModelListener getWeatherListener() {
        if (weatherListener == null) {
            weatherListener = new BSWeatherLocationModelListener() {
                // Posted to the main looper so the TextViews and the arc are changed on the UI
                // thread; only the sun part is refreshed and the moon text is left as it is.
                protected void didUpdateSunEvents() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null && location.getSunEvents() != null) {
                                sunMoonView.setData(location);
                                //Update sun data
                                updateSunData();
                            }
                        }
                    });
                }

                // Moon-only refresh, also run on the main thread; it does not redraw the arc.
                protected void didUpdateMoonPhases() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(view != null && location.getMoonPhase() != null ) {
                                //Update moon data
                                updateMoonData();
                            }
                        }
                    });
                }
            };
        }
        return weatherListener;
    }

    private BSCoreLocationModelListener getLocListener() {
        if (locListener == null) {
            locListener = new BSCoreLocationModelListener() {
                // Location and name changes are ignored.
                public void locationChanged() {
                }

                public void locationNameChanged() {
                }

                // A new timezone changes how dawn and dusk are formatted, so the text is rebuilt
                // and the arc redrawn; unlike the weather callbacks, this runs on whatever thread
                // delivers it.
                public void didUpdateTimezone() {
                    if(view != null && location.getSunEvents() != null) {
                        updateSunData();
                        sunMoonView.refreshData();
                    }
                }
            };
        }
        return locListener;
    }


    /**
     * Requires a non-null moon phase in the model. ImageUtil maps the phase to a string resource
     * and a drawable, and the icon hidden by the constructor is then shown.
     */
    private void updateMoonData () {
        final MoonPhase moonPhase = location.getMoonPhase();
        moonTV.setText(context.getString(ImageUtil.getBaronMoonName(moonPhase)));
        moonIcon.setImageResource(ImageUtil.getBaronMoonIcon(moonPhase));
        moonIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Requires non-null sun events; dawn or dusk may each be null on its own, and a null time
     * shows the placeholder.
     */
    private void updateSunData () {
        SunEvents current = location.getSunEvents();

        // Follows the device clock setting: the 12-hour pattern h:mma formats 6:05 AM as 6:05AM,
        // which is lowercased to 6:05am, while the 24-hour pattern HH:mm gives values such as
        // 18:30.
        if (!DateFormat.is24HourFormat(context)) {
            time  = "h:mma";
        } else {
            time = "HH:mm";
        }

        SimpleDateFormat formatter = new SimpleDateFormat(time);
        // Times are shown in the location's timezone rather than the device's, which is why a
        // timezone update runs this method again.
        formatter.setTimeZone(location.getTimezone());

        if (current.dawnTime != null) {
            dawnTV.setText("Dawn: " + formatter.format(current.dawnTime).toLowerCase());
        } else {
            dawnTV.setText("Dawn: ---");
        }

        if (current.duskTime != null) {
            duskTV.setText("Dusk: " + formatter.format(current.duskTime).toLowerCase());
        } else {
            duskTV.setText("Dusk: ---");
        }

        if (sunMoonView != null) {
            sunMoonView.setData(location);
        }
    }

}
