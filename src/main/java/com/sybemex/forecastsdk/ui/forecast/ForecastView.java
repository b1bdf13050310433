/*
 * Shows up to seven days of daily forecasts for one weather location as a list, with each row
 * showing a day half and, when one exists, a night half. setLocation stores the model, registers
 * one shared listener on it and schedules a first refresh. Later daily-forecast updates call back
 * through that same listener, and both paths end in updateView on the main thread. updateView
 * builds a fresh adapter over the model's current daily list and sets the list height from its
 * measured rows. The pause, resume and destroy hooks remove and re-add that one listener object.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Units;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps a single lazily created listener, so the object added to the location model is the same
 * one later removed.
 */
final class ForecastView extends BaseDataView {

    private Context context;
    /**
     * Holds the root returned by inflate with attachToRoot true, which is this view itself;
     * setLocation and updateView check it before refreshing.
     */
    private View view = null;
    private BSWeatherLocationModel location;
    /**
     * The last daily list read from the model in updateView; the adapter built there holds the
     * same list reference.
     */
    private List<DailyForecast> forecastList;
    private ListView forecastListView;
    /**
     * Created once by getLocListener and reused, so each remove call passes the exact instance
     * that was added.
     */
    private BSWeatherLocationModelListener weatherListener;

    public ForecastView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.setOrientation(LinearLayout.VERTICAL);

        // Inflating with attachToRoot true places the layout's children under this LinearLayout,
        // which was set to vertical just before.
        this.view = LayoutInflater.from(context).inflate(R.layout.view_forecast, this, true);
        LinearLayout view = (LinearLayout) this.view.findViewById(R.id.forecast_seperator);
        // The separator strip takes the scheme color from the controller singleton, and
        // Color.parseColor throws IllegalArgumentException if that string is not a color it can
        // parse.
        int seperator_color = Color.parseColor(BaronForecast.getInstance().getColorScheme());
        view.setBackgroundColor(seperator_color);
        forecastListView = (ListView) this.view.findViewById(R.id.lv_forecast);
        // An adapter with no data reports zero rows, so the list is valid before any location
        // arrives; updateView replaces it.
        forecastListView.setAdapter(new ForecastAdapter(context));

    }

    /**
     * Removes the shared listener, so the model stops calling back into this view after it is torn
     * down.
     */
    public void onDestroy() {
        super.onDestroy();
        if(this.location != null) {
            this.location.removeWeatherListener(this.getLocListener());
        }
    }

    @Override
    public void onResume() {
        // Re-adds the same listener instance that onPause removed, so daily updates resume
        // refreshing the list.
        super.onResume();
        if(this.location != null) {
            this.location.addWeatherListener(this.getLocListener());
        }
    }

    /**
     * Pausing removes the listener, and onResume adds it again for the current location.
     */
    public void onPause() {
        super.onPause();
        if(this.location != null) {
            this.location.removeWeatherListener(this.getLocListener());
        }
    }

    public void setLocation(BSWeatherLocationModel loc) {
        this.location = loc;
        this.location.addWeatherListener(this.getLocListener());
        if(this.location != null && this.view != null) {
            // The first refresh runs 100 ms later through a Handler bound to the calling thread's
            // Looper, so this method must be called on a thread that has one; updateView then
            // posts again to the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateView();
                }
            }, 100);
        }

    }

    /**
     * Returns the same instance on every call after the first; identity matters because
     * removeWeatherListener is handed this object.
     */
    private BSWeatherLocationModelListener getLocListener() {
        if(this.weatherListener == null) {
            this.weatherListener = new BSWeatherLocationModelListener() {
                @Override
                protected void didUpdateDailyForecast() {
                    // The callback is not assumed to arrive on the main thread, so the refresh is
                    // posted to the main Looper before any view is touched.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateView();
                        }});
                }
            };
        }
        return weatherListener;
    }

    private void updateView() {
        // Does nothing until both a location and the inflated view exist.
        if(this.location == null || this.view == null) {
            return;
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                ViewGroup group = forecastListView;
                forecastList = location.getDailyForecasts();
                // A new adapter is built on each refresh rather than updating the old one; it
                // reads the model's list by reference, and getCount caps it at seven rows.
                ForecastAdapter dataAdapter = new ForecastAdapter(context, forecastList, location);
                forecastListView.setAdapter(dataAdapter);
                dataAdapter.notifyDataSetChanged();

                int totalHeight = 0;
                // Each row is inflated and measured outside the list, with an exact width of 0 and
                // an exact height equal to the list's current measured height, and the row heights
                // are summed.
                for (int i = 0; i < dataAdapter.getCount(); i++) {
                    View listItem = dataAdapter.getView(i, null, (ViewGroup) group);
                    listItem.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(group.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = group.getLayoutParams();
                // The height is the sum of the rows plus one divider between each pair. For
                // example, 7 rows of 120 px with 2 px dividers give 840 + 12 = 852 px.
                params.height = totalHeight
                        + (forecastListView.getDividerHeight() * (dataAdapter.getCount() - 1));
                // The helper then runs on the same list view, and requestLayout asks for a new
                // layout pass so the height change is applied.
                Utility.setListViewHeightBasedOnChildren(forecastListView);
                forecastListView.requestLayout();

            }
        });

    }

    /**
     * Adapter over the model's daily list; the one-argument constructor leaves the data null, so
     * the list shows no rows.
     */
    private class ForecastAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<DailyForecast> mDataSource;
        private BSWeatherLocationModel mLocation;

        ForecastAdapter(Context context, List<DailyForecast> dataSource, BSWeatherLocationModel location) {
            mContext = context;
            mDataSource = dataSource;
            mLocation = location;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ForecastAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if(mDataSource == null) {
                return 0;
            } else {
                // Caps the row count at seven. A list of 10 days shows 7 rows, a list of 3 shows
                // 3, and null shows none.
                if(mDataSource.size() < 7) {
                    return mDataSource.size();
                } else {
                    return 7;
                }
            }
        }

        @Override
        public Object getItem(int position) {
            if(mDataSource == null) {
                return null;
            }
            return mDataSource.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View rowView = mInflater.inflate(R.layout.rowview_forecast, parent, false);
            // Temperatures are read in the units chosen on the controller singleton, passed as
            // both arguments to getValue.
            Units units = BaronForecast.getInstance().getTemperatureUnits();
            if(mDataSource != null && position < mDataSource.size()) {
                DailyForecast df = mDataSource.get(position);
                DailyForecast nightForecast = null;
                // For the last item, get(position + 1) throws IndexOutOfBoundsException; the catch
                // logs it and leaves nightForecast null. With 7 days, row 6 has no next entry, so
                // its low shows ---.
                try {
                    nightForecast = mDataSource.get(position + 1);
                } catch (Error e5) {
                    Logger.iLog("No nightForecast for Forecast View");
                } catch (Exception ex) {
                    Logger.iLog("No nightForecast for Forecast View");
                }

                TextView tv = (TextView) rowView.findViewById(R.id.tv_ForecastTitle);
                // These two dates are formatted in the location's time zone, as is the
                // Today/Tomorrow title.
                SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE");
                dayFormat.setTimeZone(location.getTimezone());
                // The title is the full weekday name of the day half's start time, such as Monday,
                // and unlike the day-half title it never becomes Today.
                tv.setText(dayFormat.format(df.daytimeForecast.validBegin));
                tv = (TextView) rowView.findViewById(R.id.tv_ForecastDate);
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                dateFormat.setTimeZone(location.getTimezone());
                // The date uses a two-digit month and day followed by a four-digit year, separated
                // by slashes.
                tv.setText(dateFormat.format(df.daytimeForecast.validBegin));

                DailyForecast.Forecast forecast = df.daytimeForecast;

                TextView dayTitle = (TextView) rowView.findViewById(R.id.tv_TitleDay);
                if (forecast != null) {
                    // Gives Today, Tomorrow or a weekday name, depending on how the start date
                    // compares with the current date in the location's zone.
                    dayTitle.setText(getDaytimeString(forecast, location.getTimezone(), false));
                } else {
                    dayTitle.setText("---");
                }


                tv = (TextView) rowView.findViewById(R.id.tv_forecastConditionDay);
                tv.setText(forecast.weatherCodeText);

                tv = (TextView) rowView.findViewById(R.id.tv_forecastDetails);

                // The detail text prefers the description, then the free text, then a Day/Night
                // summary of both halves' condition text separated by a blank line. If all three
                // are null, the field keeps its layout text.
                if (forecast != null) {
                    if (forecast.description != null) {
                        tv.setText((df).daytimeForecast.description);
                    } else if (forecast.text != null) {
                        tv.setText((df).daytimeForecast.text);
                    } else if (forecast.weatherCodeText != null) {
                        tv.setText("Day:  " + (df).daytimeForecast.weatherCodeText + System.getProperty("line.separator") + System.getProperty("line.separator") + "Night:  " + ((df).nighttimeForecast != null ? (df).nighttimeForecast.weatherCodeText : "---"));
                    }
                } else {
                    tv.setText("---");
                }


                tv = (TextView) rowView.findViewById(R.id.tv_forecastHigh);
                if (df.temperatureMax != null) {
                    // The high is rounded to a whole number with a degree sign, so 71.6 becomes
                    // 72º.
                    tv.setText(Math.round(df.temperatureMax.getValue(units, units)) + "º");
                } else {
                    tv.setText(" / " + "---");
                }


                tv = (TextView) rowView.findViewById(R.id.tv_forecastPrecipDay);
                if (forecast != null) {
                    // The probability is rounded from its source value, so 35.5 becomes 36%.
                    if (forecast.precipitationProbability != null) {
                        tv.setText(Math.round(forecast.precipitationProbability.getSourceValue()) + "%");
                    } else if (forecast.precipitationProbability != null) {
                        tv.setText(Math.round(forecast.precipitationProbability.getSourceValue()) + "%");
                    } else {
                        tv.setText("--- " + "%");
                    }
                } else {
                    tv.setText("--- " + "%");
                }


                ImageView iv = (ImageView) rowView.findViewById(R.id.iv_forecastIconDay);
                if (forecast != null) {
                    // The icon resource is chosen from the weather code with the night flag false;
                    // without a day half, the layout's default image stays.
                    int icon = ImageUtil.getSybeMexIcon(forecast.weatherCodeValue, false);
                    iv.setImageResource(icon);
                }


                DailyForecast.Forecast nightFore = df.nighttimeForecast;

                // The night column is filled only when a night half with a weather code exists.
                // Otherwise the night view and the separator are set to GONE, and the row shows
                // only the day half.
                if (nightFore != null && nightFore.weatherCodeValue != null) {
                    dayTitle = (TextView) rowView.findViewById(R.id.tv_TitleNight);
                    if (nightFore != null) {
                        // Night titles read Tonight, Tomorrow Night, or a weekday followed by
                        // Night.
                        dayTitle.setText(getDaytimeString(nightFore, location.getTimezone(), true));
                    } else {
                        dayTitle.setText("---");
                    }

                    tv = (TextView) rowView.findViewById(R.id.tv_forecastConditionNight);
                    tv.setText(nightFore.weatherCodeText);

                    tv = (TextView) rowView.findViewById(R.id.tv_forecastDetailsNight);
                    if (nightFore.description != null) {
                        tv.setText(nightFore.description);
                    } else if (nightFore.text != null) {
                        tv.setText(nightFore.text);
                    } else if (nightFore.weatherCodeText != null) {
                        tv.setText((CharSequence) nightFore.weatherCodeText);
                    }

                    // The overnight low is taken from the following day's entry
                    tv = (TextView) rowView.findViewById(R.id.tv_forecastLow);
                    if (nightForecast != null && nightForecast.temperatureMin != null) {
                        // Rounded the same way as the high, so 48.4 becomes 48º.
                        tv.setText(Math.round(nightForecast.temperatureMin.getValue(units, units)) + "º");
                    } else {
                        tv.setText("---");
                    }


                    tv = (TextView) rowView.findViewById(R.id.tv_forecastPrecipNight);
                    if (nightFore.precipitationProbability != null) {
                        tv.setText((long) Math.round(df.nighttimeForecast.precipitationProbability.getSourceValue()) + "%");
                    } else {
                        tv.setText("--- " + "%");
                    }


                    iv = (ImageView) rowView.findViewById(R.id.iv_forecastIconNight);
                    // Same icon lookup as the day half, with the night flag set to true.
                    int icon = ImageUtil.getSybeMexIcon(nightFore.weatherCodeValue, true);
                    iv.setImageResource(icon);
                } else {
                    RelativeLayout nightTemp = (RelativeLayout) rowView.findViewById(R.id.tv_ForecastNightView);
                    nightTemp.setVisibility(View.GONE);
                    LinearLayout perLayout = (LinearLayout) rowView.findViewById(R.id.tv_ForecastSepView);
                    perLayout.setVisibility(View.GONE);
                }
            }
            return rowView;
        }
    }

    /**
     * Labels a forecast half relative to now in the given zone. Today gives Today or Tonight, and
     * tomorrow gives Tomorrow or Tomorrow Night. Any other day gives its weekday name, with Night
     * appended for the night half, such as Friday Night.
     */
    private String getDaytimeString(DailyForecast.Forecast forecast, TimeZone timeZone, Boolean isNight) {
        Date date = forecast.validBegin;
        if(isToday(date, timeZone)) {
            if(isNight) {
                return "Tonight";
            } else {
                return "Today";
            }
        } else if(isTomorrow(date, timeZone)) {
            if(isNight) {
                return "Tomorrow Night";
            } else {
                return "Tomorrow";
            }
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE");
            dateFormat.setTimeZone(timeZone);
            String day = dateFormat.format(date);
            if(isNight) {
                return day + " Night";
            } else {
                return day;
            }
        }
    }

    /**
     * Compares the day of month, month and year of the current instant with those of the given
     * date, both viewed in the given zone. Setting the zone after setTime keeps the instant and
     * recomputes its fields in that zone.
     */
    private boolean isToday(Date date, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(timeZone);

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        dateCal.setTimeZone(timeZone);

        return cal.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH) &&
                cal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) &&
                cal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR);

    }

    private boolean isTomorrow(Date date, TimeZone timeZone) {
        Calendar cal = Calendar.getInstance();
        // Moves the current instant forward one calendar day in the device's default zone. The
        // fields are then read in the location's zone and compared with the date's day, month and
        // year.
        cal.add(Calendar.DAY_OF_YEAR, 1);
        cal.setTimeZone(timeZone);

        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);
        dateCal.setTimeZone(timeZone);

        return cal.get(Calendar.DAY_OF_MONTH) == dateCal.get(Calendar.DAY_OF_MONTH) &&
                cal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH) &&
                cal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR);
    }
}
