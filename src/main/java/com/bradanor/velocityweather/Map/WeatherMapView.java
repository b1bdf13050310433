/*
 * Combines a Google MapView with overlay layouts, a callout, a legend pager and a legend info
 * popup, and sees every touch before its children do. On each press it records whether the press
 * fell on the legend or the callout, each with a 30dp band above it, and schedules a long-press
 * check after the system timeout; moving more than 8dp or lifting cancels the check. A long press
 * on the legend shows the color under the finger and freezes legend paging, while a long press
 * elsewhere goes to the long-touch listener. Host lifecycle calls are forwarded to the MapView.
 */
package com.bradanor.velocityweather.Map;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.bradanor.velocityweather.R;
import com.bradanor.velocityweather.UI.CalloutView;
import com.bradanor.velocityweather.UI.Legend.LegendInfoLayout;
import com.bradanor.velocityweather.UI.Legend.LegendSlidePagerAdapter;
import com.bradanor.velocityweather.UI.Legend.LegendViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

public class WeatherMapView extends RelativeLayout {
    private MapView mapView;
    private GoogleMap googleMap;
    RelativeLayout uiLayout;
    RelativeLayout mapLayout;
    RelativeLayout animationLayout;
    CalloutView calloutView;
    LegendViewPager legendViewPager;
    LegendSlidePagerAdapter legendAdapter;
    LegendInfoLayout legendInfoLayout;
    /**
     * Pixels per dp, used to turn the 30dp, 8dp, 7dp, 10dp and 50dp distances into pixels.
     */
    private float density;

    private TouchListener touchListener;
    private RotateListener rotateListener;
    private LongTouchListener longTouchListener;
    private LegendInfoListener legendInfoListener;

    /**
     * Down event of the current press; cleared when the press moves past 8dp, ends or is
     * cancelled, and the long-press actions need it to be set.
     */
    private MotionEvent lastTouchEvent;
    /**
     * Raw screen coordinates of the down event, compared with screen-space view rectangles and
     * reused by the long-press check.
     */
    private float touchX;
    private float touchY;

    /**
     * Whether the current gesture began on the callout or the legend; set on down and reset only
     * after up or cancel has been dispatched.
     */
    private boolean calloutTouched = false;
    private boolean legendTouched = false;

    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private final Handler handler = new Handler();
    /**
     * Runs after the long-press timeout unless a move or the end of the gesture removed it. It
     * repeats the legend and callout hit tests at the stored down point. A hit on either one turns
     * off map scrolling and zooming until the gesture ends.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longTouchListener != null) {
                boolean legendTouched = false;
                if (legendViewPager != null && legendViewPager.getVisibility() == View.VISIBLE) {
                    int[] current_position = new int[2];
                    legendViewPager.getLocationOnScreen(current_position);

                    // The hit area reaches 30dp above the pager's top edge; at density 2 that is
                    // 60px higher.
                    Rect rect = new Rect(current_position[0], (int) (current_position[1] - density * 30), current_position[0] + legendViewPager.getWidth(), current_position[1] + legendViewPager.getHeight());
                    legendTouched = rect.contains((int) touchX, (int) touchY);
                }

                boolean calloutTouched = false;
                if (calloutView != null && calloutView.getVisibility() == View.VISIBLE) {
                    int[] current_position = new int[2];
                    calloutView.getLocationOnScreen(current_position);

                    Rect rect = new Rect(current_position[0], (int) (current_position[1] - density * 30), current_position[0] + calloutView.getWidth(), current_position[1] + calloutView.getHeight());
                    calloutTouched = rect.contains((int) touchX, (int) touchY);
                }

                if (googleMap != null && (calloutTouched || legendTouched)) {
                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                    googleMap.getUiSettings().setZoomGesturesEnabled(false);
                }

                // The popup is shown only when the pager isn't mid-scroll and has a color at the
                // touch x.
                if (lastTouchEvent != null && legendTouched && !legendViewPager.isScrolling()) {
                    Pair<Integer,String> color = legendViewPager.getColor((int)touchX);

                    if (color != null) {
                        legendInfoLayout.setVisibility(VISIBLE);
                        legendInfoLayout.setParams(color.second, color.first);

                        LayoutParams layoutParams = (LayoutParams) legendInfoLayout.getLayoutParams();
                        layoutParams.leftMargin = computeLegendX(touchX);
                        legendInfoLayout.setLayoutParams(layoutParams);

                        // prevent legend scrolling
                        legendViewPager.setPagingEnabled(false);

                        if (legendInfoListener != null)
                            legendInfoListener.onLegendInfoShow();
                    }

                }

                // A long press on the plain map is passed on with the raw screen coordinates of
                // the down event.
                if (lastTouchEvent != null && !legendTouched && !calloutTouched) {
                    longTouchListener.onLongTouch(lastTouchEvent, touchX, touchY);
                }
            }
        }
    };

    public WeatherMapView(Context paramContext) {
        super(paramContext);
        initViews(paramContext);
    }

    public WeatherMapView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        initViews(paramContext);
    }

    public WeatherMapView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        initViews(paramContext);
    }

    /**
     * Every constructor calls this, so the child views and density are set before any other method
     * uses them.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wm_weather_map_view, this, true);
        mapView = (MapView) findViewById(R.id.wm_WeatherMapView_GoogleMapView);
        uiLayout = (RelativeLayout) findViewById(R.id.wm_WeatherMapView_UILayout);
        mapLayout = (RelativeLayout) findViewById(R.id.wm_WeatherMapView_mapLayout);
        animationLayout = (RelativeLayout) findViewById(R.id.wm_WeatherMapView_animationLayout);
        calloutView = (CalloutView) findViewById(R.id.wm_WeatherMapView_CalloutView);
        density = getContext().getResources().getDisplayMetrics().density;

        legendViewPager = (LegendViewPager) findViewById(R.id.wm_WeatherMapView_LegendViewPager);
        legendAdapter = new LegendSlidePagerAdapter();
        legendViewPager.setAdapter(legendAdapter);

        legendInfoLayout = (LegendInfoLayout) findViewById(R.id.wm_WeatherMapView_LegendInfoLayout);
    }

    /**
     * Turns map paddings, in pixels, into margins. The callout gets an extra 10dp on each side,
     * and the info popup sits 50dp above the bottom padding. For example, at density 2 a left
     * padding of 0 gives the callout a 20px left margin.
     */
    protected void setMapPadding(int paramLeftPadding, int paramTopPadding, int paramRightPadding, int paramBottomPadding) {
        double d = getContext().getResources().getDisplayMetrics().density;

        RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams) this.calloutView.getLayoutParams();
        localLayoutParams.bottomMargin = paramBottomPadding;
        localLayoutParams.leftMargin = (int) (paramLeftPadding + 10.0D * d);
        localLayoutParams.rightMargin = (int) (paramRightPadding + 10.0D * d);
        this.calloutView.setLayoutParams(localLayoutParams);

        localLayoutParams = (RelativeLayout.LayoutParams) legendViewPager.getLayoutParams();
        localLayoutParams.bottomMargin = paramBottomPadding;
        localLayoutParams.leftMargin = paramLeftPadding;
        localLayoutParams.rightMargin = paramRightPadding;
        legendViewPager.setLayoutParams(localLayoutParams);

        localLayoutParams = (RelativeLayout.LayoutParams) legendInfoLayout.getLayoutParams();
        localLayoutParams.bottomMargin = (int) (paramBottomPadding + 50 * d);
        legendInfoLayout.setLayoutParams(localLayoutParams);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Hit tests work in screen space: view positions from getLocationOnScreen against the
        // event's raw x and y.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && legendViewPager != null && legendViewPager.getVisibility() == View.VISIBLE) {
            int[] current_position = new int[2];
            legendViewPager.getLocationOnScreen(current_position);

            Rect rect = new Rect(current_position[0], (int) (current_position[1] - density * 30), current_position[0] + legendViewPager.getWidth(), current_position[1] + legendViewPager.getHeight());
            legendTouched = rect.contains((int) ev.getRawX(), (int) ev.getRawY());
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN && calloutView != null && calloutView.getVisibility() == View.VISIBLE) {
            int[] current_position = new int[2];
            calloutView.getLocationOnScreen(current_position);

            Rect rect = new Rect(current_position[0], (int) (current_position[1] - density * 30), current_position[0] + calloutView.getWidth(), current_position[1] + calloutView.getHeight());
            calloutTouched = rect.contains((int) ev.getRawX(), (int) ev.getRawY());
        }

        // Only a down event inside this view's screen bounds schedules the long-press check.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int[] current_position = new int[2];
            getLocationOnScreen(current_position);

            WeatherMapView view = this;
            Rect rect = new Rect(current_position[0], current_position[1], current_position[0] + view.getWidth(), current_position[1] + view.getHeight());
            if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                lastTouchEvent = ev;
                touchX = lastTouchEvent.getRawX();
                touchY = lastTouchEvent.getRawY();

                handler.postDelayed(longPressRunnable, longPressTimeout);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // While the popup is showing, a move makes it follow the finger along the legend
            // instead of cancelling. Otherwise, moving more than 8dp, which is 16px at density 2,
            // cancels the pending long press.
            if (legendInfoLayout.getVisibility() == VISIBLE) {
                Pair<Integer,String> color = legendViewPager.getColor((int)ev.getRawX());
                if (color != null) {
                    legendInfoLayout.setParams(color.second, color.first);
                    LayoutParams layoutParams = (LayoutParams) legendInfoLayout.getLayoutParams();
                    layoutParams.leftMargin = computeLegendX(ev.getRawX());
                    legendInfoLayout.setLayoutParams(layoutParams);
                }
            } else if (Math.sqrt(Math.pow(ev.getRawX() - touchX, 2) + Math.pow(ev.getRawY() - touchY, 2)) > density * 8) {
                // 8dp is touch frame
                handler.removeCallbacks(longPressRunnable);
                lastTouchEvent = null;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // The end of the gesture always restores legend paging, hides the popup and drops any
            // pending long press.
            legendViewPager.setPagingEnabled(true);
            legendInfoLayout.setVisibility(GONE);
            handler.removeCallbacks(longPressRunnable);
            lastTouchEvent = null;

            // Map gestures were turned off only after a legend or callout hit, so they are turned
            // back on only in that case.
            if (googleMap != null &&(calloutTouched || legendTouched)) {
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
            }

            if (legendInfoListener != null)
                legendInfoListener.onLegendInfoHide();
        }

        // The touch listener gets every event of a gesture that didn't start on the legend or
        // callout, including its up, because the flags are reset only afterwards.
        if (touchListener != null && !calloutTouched && !legendTouched) {
            touchListener.onTouch(this, ev);
        }

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            calloutTouched = false;
            legendTouched = false;
        }

        // The event still reaches the children and the map in every case.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Centers the popup on x, clamped to the map width with a 7dp margin. At density 2, with a
     * popup 100px wide on a map 1000px wide, the margin is 14: x=50 gives 14, x=500 gives 450, and
     * x=980 gives 1000-100-14 = 886.
     */
    private int computeLegendX(float x) {
        int pedding = (int)(density * 7);
        int marginLeft;
        if (x - legendInfoLayout.getWidth()/2 - pedding < 0) {
            marginLeft = pedding;
        } else if (x + legendInfoLayout.getWidth()/2 < mapView.getWidth() - pedding) {
            marginLeft = (int)(x - legendInfoLayout.getWidth() * 0.5);
        } else {
            marginLeft = mapView.getWidth() - legendInfoLayout.getWidth() - pedding;
        }
        return marginLeft;
    }

    @Override
    protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
    }

    /**
     * The rotate listener is notified on any configuration change this view receives, not only on
     * rotation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (rotateListener != null) {
            rotateListener.onRotate();
        }
    }

    /**
     * The host must forward its lifecycle calls through these methods, because the MapView depends
     * on them.
     */
    public void onCreate(Bundle paramBundle) {
        if (mapView != null) {
            mapView.onCreate(paramBundle);
        }
    }

    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    /**
     * Forwards destroy, then releases the map and the child views it keeps.
     */
    public void onDestroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }

        mapView = null;
        calloutView = null;
        legendViewPager = null;
        legendAdapter = null;
        legendInfoLayout = null;
        googleMap = null;
    }

    public void onSaveInstanceState(Bundle paramBundle) {
        if (mapView != null) {
            mapView.onSaveInstanceState(paramBundle);
        }
    }

    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Stores the map for gesture toggling before passing it on to the callback; after onDestroy,
     * mapView is null and nothing happens.
     */
    void requestMapAsync(final OnMapReadyCallback callback) {
        if (mapView != null) {
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    WeatherMapView.this.googleMap = googleMap;

                    if (callback != null) {
                        callback.onMapReady(googleMap);
                    }
                }
            });
        }

    }

    /**
     * @param listener touch event listener
     */
    void setOnWeatherMapViewTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    /**
     * @param listener rotate event listener
     */
    void setOnWeatherMapViewRotateListener(RotateListener listener) {
        this.rotateListener = listener;
    }

    /**
     * @param listener long touch event listener
     */
    void setOnWeatherMapViewLongTouchListener(LongTouchListener listener) {
        this.longTouchListener = listener;
    }

    public void setOnWeatherMapViewLegendInfoListener(LegendInfoListener listener) {
        this.legendInfoListener = listener;
    }

    /**
     * Receives every event of a gesture that didn't start on the legend or callout; its return
     * value is ignored here.
     */
    interface TouchListener {
        /**
         * @param view the view the touch event has been dispatched to.
         * @param event the MotionEvent object containing full information about the event.
         */
        boolean onTouch(View view, MotionEvent event);
    }

    /**
     * Called with the raw screen coordinates of the down event that started the long press.
     */
    interface LongTouchListener {
        /**
         * @param event the MotionEvent object containing full information about the event.
         */
        boolean onLongTouch(MotionEvent event, float x, float y);
    }

    interface RotateListener {
        void onRotate();
    }

    /**
     * Notified when a long press on the legend shows the color popup, and at the end of every
     * gesture.
     */
    public interface LegendInfoListener {
        void onLegendInfoShow();

        void onLegendInfoHide();
    }

}
