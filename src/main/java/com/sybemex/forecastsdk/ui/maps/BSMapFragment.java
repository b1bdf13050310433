/*
 * Phone map screen built on BaseMapFragment. onCreateView inflates the map layout, adds an ad
 * fragment when an ad key is configured, connects the animation bar to the map's animation calls,
 * reads padding sizes and then calls init(). Pins live in one map keyed by location UUID, and the
 * same map is given to the base class as pinMap. The createPlacePin variants register a pin there
 * and start a weather refresh for it. createMarker draws each pin as a colored bitmap chosen by
 * its style.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.MediaManager;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BSMapFragment extends BaseMapFragment {
    /**
     * Keyed by location UUID. onCreateView assigns this same instance to pinMap, so the base class
     * and this subclass share the pins.
     */
    private final HashMap<String, PlacePin> pins = new HashMap<String, PlacePin>();

    private TextView legendTimeLeft = null;
    private TextView legendTimeRight = null;

    private AnimationBar animationBar = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared each time a view is built, so a fragment whose view was destroyed earlier counts
        // as live again.
        destroyed = false;
        topView = inflater.inflate(R.layout.map, container, false);
        // Ads are added only when a map ad key is set, and setupAds also skips the key "none".
        if (BaronForecast.getInstance().mapAdKey != null)
            setupAds(getChildFragmentManager(), BaronForecast.getInstance().mapAdKey);

        pinMap = pins;
        AnimationBarView animationBarView = (AnimationBarView) findViewById(R.id.mapAnimationBar);
        animationBar = animationBarView.getAnimationBar();
        // The bar's play button starts the map animation, and any other state pauses it. "Now"
        // stops the animation, and dragging the bar sends its progress value straight to the map.
        animationBar.setOnAnimationBarListener(new AnimationBar.AnimationBarListener() {

            @Override
            public void onStateButtonClick(AnimationBar.AnimationBarState state) {
                if (state == AnimationBar.AnimationBarState.PLAYING) {
                    map.startAnimation();
                } else {
                    map.pauseAnimation();
                }
            }

            @Override
            public void onNowButtonClick() {
                map.stopAnimation();
            }

            @Override
            public void onAnimationProgressChanged(int progress) {
                map.setAnimationProgress(progress);
            }
        });
        View.OnClickListener layerLegendClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapLayersActivity(0);
            }
        };
        mapLegendTrioLayout = (LinearLayout) findViewById(R.id.mapLegendTrio);
        // INVISIBLE keeps the legend's layout space while hiding it, so showing it later does not
        // shift the views around it.
        mapLegendTrioLayout.setVisibility(View.INVISIBLE);
        Resources res = getResources();
        // The paddings are read in pixels from dimension resources before init() runs, which is
        // the last step before the view is returned.
        mapPaddingTop = res.getDimensionPixelSize(R.dimen.map_padding_top);
        mapPaddingBottom = res.getDimensionPixelSize(R.dimen.map_padding_bottom);
        mapPaddingWithLegend = res.getDimensionPixelSize(R.dimen.map_padding_with_legend);
        init();
        return topView;
    }

    @Override
    protected void checkPlaces() {
        super.checkPlaces();
        updateLocationName();
    }

    @Override
    protected void rebuildPins(boolean zoomToAllPlaces, boolean zoomToOnePlace, boolean refreshAllPlaces, boolean zoomListener, boolean force) {
        super.rebuildPins(zoomToAllPlaces, zoomToOnePlace, refreshAllPlaces, zoomListener, force);
        updateLocationName();
    }

    @Override
    protected void updateLocationName()
    {
        BSLocationModel selected = BSActiveLocationManager.getInstance().getSelectedLocation();
        String name = null;
        if(selected != null)
            name = selected.getNickName();

    }

    /**
     * The progress value is applied before the date, so both describe the same frame.
     */
    @Override
    protected void setAnimationBarProgress(Date d, int progress) {
        animationBar.setProgress(progress);
        animationBar.setDate(d);
    }

    @Override
    protected void setAnimationBarState(AnimationBar.AnimationBarState playing) {
        animationBar.setState(playing);
    }

    @Override
    protected void setProductText(String text, int pastTabIndex, int ftsTabIndex) {
        // A tab index of 0 labels that side "now". Any other index shows "past" on the left or
        // "future" on the right. A null view is skipped.
        if (this.legendTimeLeft != null) {
            if (pastTabIndex == 0) {
                this.legendTimeLeft.setText(getResources().getString(R.string.nowCaps));
            } else {
                this.legendTimeLeft.setText(getResources().getString(R.string.pastCaps));
            }
        }
        if (this.legendTimeRight != null) {
            if (ftsTabIndex == 0) {
                this.legendTimeRight.setText(getResources().getString(R.string.nowCaps));
            } else {
                this.legendTimeRight.setText(getResources().getString(R.string.futureCaps));
            }
        }

    }

    @Override
    protected void setSecondaryProductText(String text) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected Marker createMarker(PlacePin placePin) {
        // pinsLayer may not have been set up yet
        if(pinsLayer == null)
            return null;

        Bitmap bitmap;
        // The pin size is 35 dp converted to pixels and truncated. At density 2.0 it is 70 px, and
        // at density 1.5 it is 52.5, which becomes 52.
        int size = (int) (35 * getActivity().getResources().getDisplayMetrics().density);

        // DEVICE_LOC pins are blue, TEMPORARY pins are yellow, and every other style is red.
        switch (placePin.style) {
            case DEVICE_LOC:
                bitmap = MediaManager.getInstance().getBitmap(getActivity(), R.drawable.wxmap_pin_blue, size);
                break;
            case TEMPORARY:
                bitmap = MediaManager.getInstance().getBitmap(getActivity(), R.drawable.wxmap_pin_yellow, size);
                break;
            default:
                bitmap = MediaManager.getInstance().getBitmap(getActivity(), R.drawable.wxmap_pin_red, size);
                break;
        }

        // Returns the marker that pinsLayer creates at the pin's latitude and longitude with the
        // chosen bitmap.
        return pinsLayer.addMarker(new LatLng(placePin.loc.getLatitude(), placePin.loc.getLongitude()), bitmap);
    }

    @Override
    protected PlacePin createPlacePin(String placeID, String nickname, BaseMapFragment.PinStyle style, LatLng location) {
        // Wraps the raw coordinates, id and nickname in a BSLocationModel and delegates to the
        // model-based overload, so both paths register and refresh the pin the same way.
        BSLocationModel loc = new BSLocationModel(location.latitude, location.longitude, placeID, nickname);
        return this.createPlacePin(loc, style);
    }

    @Override
    protected PlacePin createPlacePin(BSLocationModel loc, BaseMapFragment.PinStyle style) {
        PlacePin pin = new PlacePin(loc);
        // A pin with the same UUID replaces the earlier entry.
        pins.put(pin.loc.getUuid(), pin);
        pin.style = style;

        // Ad-hoc pins request only current conditions and alerts.
        List<BSWeatherLocationModel.BSWeatherType> refreshTypes = new ArrayList<BSWeatherLocationModel.BSWeatherType>();
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.ALERTS);
        pin.loc.refreshWeatherData(refreshTypes, false);

        return pin;
    }

    @Override
    protected PlacePin createPlacePinForSavedLocation(BSLocationModel loc, PinStyle style) {
        PlacePin pin = new PlacePin(loc);
        pins.put(pin.loc.getUuid(), pin);
        pin.style = style;
        // Saved locations request seven data types: conditions, alerts, daily, hourly and today's
        // forecasts, sun events and moon phase.
        List<BSWeatherLocationModel.BSWeatherType> refreshTypes = new ArrayList<BSWeatherLocationModel.BSWeatherType>();
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.CURRENT_CONDITIONS);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.ALERTS);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.HOURLY_FORECAST);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.SUN_EVENTS);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.TODAYS_FORECAST);
        refreshTypes.add(BSWeatherLocationModel.BSWeatherType.MOON_PHASE);
        pin.loc.refreshWeatherData(refreshTypes, false);
        return pin;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The overlay item opens the layer chooser with 0. The call still falls through to super,
        // whose result is returned.
        if (item.getItemId() == R.id.mapOverlay) {
            showMapLayersActivity(0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isLapsing() {
        // Lapsing means playing or paused. After "Now" stops the animation, the bar is in neither
        // state, so this returns false.
        return animationBar.getAnimationBarState() == AnimationBar.AnimationBarState.PLAYING || animationBar.getAnimationBarState() == AnimationBar.AnimationBarState.PAUSED;
    }

    private void setupAds(FragmentManager manager, String key) {
        // The key "none" turns ads off.
        if (key.compareTo("none") == 0) {
            return;
        }
        // A fragment already in the container is kept, so recreating the view does not stack a
        // second ad.
        Fragment ad = manager.findFragmentById(R.id.adContainer);
        if (ad == null) {
            Bundle args = new Bundle();
            // "unit" carries the ad key, and forceBanner is false.
            args.putString("unit", key);
            args.putBoolean("forceBanner", false);
            ad = new AdFragment();
            ad.setArguments(args);

            // Execute a transaction, replacing any existing fragment
            // with this one inside the frame.
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.adContainer, ad);
            ft.commit();
        }
    }
}
