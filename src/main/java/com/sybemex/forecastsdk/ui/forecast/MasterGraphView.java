/*
 * Hosts a three-tab hourly graph: a coloured separator, a GraphView, and forecast, precipitation
 * and wind buttons that choose which GraphType the graph draws. The chosen type is held in
 * graphType and shared by the tab handlers, the delayed first draw in setLocation and the model
 * listeners, so every redraw uses the current tab. setLocation supplies the model and registers
 * the lazily built listeners. onPause and onDestroy unregister those listeners, and onResume
 * registers them again. The chosen tab's text takes the scheme colour from BaronForecast and the
 * other two are white.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSCoreLocationModelListener;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;

final class MasterGraphView extends BaseDataView {

    /**
     * Root returned by inflate; because the layout is attached to this view, the lookups below
     * search this view's own children.
     */
    private View view = null;
    /**
     * Built on first use by the getters below and then kept, so each remove call receives the same
     * instance that the add calls registered.
     */
    private BSWeatherLocationModelListener weatherListener;
    private BSCoreLocationModelListener locListener;
    private BSWeatherLocationModel location;

    private TextView forecastBtn;
    private TextView precipBtn;
    private TextView windBtn;
    /**
     * Tab that is currently chosen; it starts on FORECAST, which is why only the forecast button
     * gets the scheme colour in the constructor.
     */
    private GraphView.GraphType graphType = GraphView.GraphType.FORECAST;
    private Context context;
    private GraphView graphView;

    public MasterGraphView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        view = LayoutInflater.from(context).inflate(R.layout.view_graph, this, true);

        LinearLayout seperator = (LinearLayout) view.findViewById(R.id.graph_seperator);
        // Color.parseColor throws IllegalArgumentException when the scheme string is not a colour
        // it can parse, so construction fails here on a bad scheme.
        seperator.setBackgroundColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

        graphView = (GraphView) view.findViewById(R.id.graphView);

        // Final copy of the context so the anonymous click listeners can look up the white colour
        // resource.
        final Context ctx = this.context;

        forecastBtn = (TextView) view.findViewById(R.id.btn_forecast);
        forecastBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
        forecastBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already chosen does nothing, so the graph is not
                // rebuilt for the same type.
                if (graphType == GraphView.GraphType.FORECAST) {
                    return;
                }
                // graphType is set before the data check, so if no location or hourly data is
                // there yet the tab counts as chosen even though the graph and tab colours stay
                // unchanged.
                graphType = GraphView.GraphType.FORECAST;
                // The graph is redrawn and the colours swapped only when hourly data exists: the
                // chosen tab gets the scheme colour and the other two turn white.
                if (view != null && location != null && location.getHourlyForecasts() != null) {
                    graphView.setDataAndType(location, GraphView.GraphType.FORECAST);
                    forecastBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
                    precipBtn.setTextColor(ctx.getResources().getColor(R.color.white));
                    windBtn.setTextColor(ctx.getResources().getColor(R.color.white));
                }
            }
        });

        precipBtn = (TextView) view.findViewById(R.id.btn_precip);
        precipBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the forecast tab: do nothing if PRECIP is already chosen,
                // otherwise record it, then redraw and recolour only when hourly data is present.
                if (graphType == GraphView.GraphType.PRECIP) {
                    return;
                }
                graphType = GraphView.GraphType.PRECIP;
                if (view != null && location != null && location.getHourlyForecasts() != null) {
                    graphView.setDataAndType(location, GraphView.GraphType.PRECIP);
                    forecastBtn.setTextColor(ctx.getResources().getColor(R.color.white));
                    precipBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));
                    windBtn.setTextColor(ctx.getResources().getColor(R.color.white));
                }
            }
        });

        windBtn = (TextView) view.findViewById(R.id.btn_wind);
        windBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern again for WIND.
                if (graphType == GraphView.GraphType.WIND) {
                    return;
                }
                graphType = GraphView.GraphType.WIND;
                if (view != null && location != null && location.getHourlyForecasts() != null) {
                    graphView.setDataAndType(location, GraphView.GraphType.WIND);
                    forecastBtn.setTextColor(ctx.getResources().getColor(R.color.white));
                    precipBtn.setTextColor(ctx.getResources().getColor(R.color.white));
                    windBtn.setTextColor(Color.parseColor(BaronForecast.getInstance().getColorScheme()));

                }
            }
        });
    }

// Overrides ************************************************************************************************

    @Override
    public void onPause() {
        // Stops model callbacks while paused; nothing is removed before setLocation has supplied a
        // model.
        super.onPause();

        if(location != null) {
            location.removeWeatherListener(getWeatherListener());
            location.removeCoreLocationListener(getLocListener());
        }

    }

    @Override
    public void onDestroy() {
        // Drops both listeners on destroy, mirroring onPause.
        super.onDestroy();

        if(location != null) {
            location.removeWeatherListener(getWeatherListener());
            location.removeCoreLocationListener(getLocListener());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the listeners removed in onPause; this is skipped until a model has been
        // set.
        if (location != null) {
            location.addWeatherListener(getWeatherListener());
            location.addCoreLocationListener(getLocListener());
        }
    }


    /**
     * loc must be non-null because it is dereferenced at once; the method registers both listeners
     * and then schedules the first draw 100 ms later.
     */
    public void setLocation(BSWeatherLocationModel loc) {
        location = loc;
        location.addWeatherListener(getWeatherListener());
        location.addCoreLocationListener(getLocListener());
        // This local final copy shadows the field, so the delayed runnable draws the model passed
        // to this call even if setLocation runs again before it fires.
        final BSWeatherLocationModel location = loc;

        // Show the forecast graph for this location shortly after it is set
        android.os.Handler handler = new android.os.Handler();
        // The no-argument Handler binds to the current thread's Looper, so setLocation must run on
        // a thread that has one, such as the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // graphType is read when the runnable runs, so a tab picked within the 100 ms
                // delay is the one drawn; without hourly data the draw is left to
                // didUpdateHourlyForecast.
                if (graphView != null && location.getHourlyForecasts() != null) {
                    graphView.setDataAndType(location, graphType);
                }
            }
        }, 100);

    }

// Listeners ************************************************************************************************

    private BSWeatherLocationModelListener getWeatherListener() {
        // Creates the weather listener once; only the hourly-forecast callback is overridden here.
        if (weatherListener == null) {
            weatherListener = new BSWeatherLocationModelListener() {
                // Shows the graph for the selected tab, so the tab state and the chart agree.
                protected void didUpdateHourlyForecast() {
                    if (graphView != null && location.getHourlyForecasts() != null) {
                        graphView.setDataAndType(location, graphType);
                    }
                }
            };
        }
        return weatherListener;
    }

    private BSCoreLocationModelListener getLocListener() {
        // Location and name changes are ignored; only a timezone update redraws the graph, because
        // its time labels depend on the location's zone.
        if (locListener == null) {
            locListener = new BSCoreLocationModelListener() {
                public void locationChanged() {
                }

                public void locationNameChanged() {
                }

                public void didUpdateTimezone() {
                    // Posts to the main looper, so the redraw runs on the UI thread whichever
                    // thread delivered the callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null && location.getHourlyForecasts() != null) {
                                //Update Time on graph.
                                graphView.setDataAndType(location, graphType);
                            }
                        }
                    });
                }
            };
        }
        return locListener;
    }


}
