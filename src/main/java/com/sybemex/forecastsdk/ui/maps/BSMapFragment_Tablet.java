/*
 * Tablet map screen built on BaseMapFragment. Its view is built once and reused. Each pin can show
 * a weather icon drawn onto its colored pin. Composite pin graphics are cached per icon resource
 * id and built on a background AsyncTask. When a task finishes, updateWithLatestData re-checks
 * every pin's condition and redraws markers whose icon changed. The places button and product name
 * live in the activity's bar: they are looked up in onResume and released in onPause, and
 * setProductText keeps the name so it can be shown later.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.bradanor.velocityweather.UI.Animation.AnimationBar;
import com.bradanor.velocityweather.UI.Animation.AnimationBarView;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class BSMapFragment_Tablet extends BaseMapFragment {
    /**
     * One icon's composites in the red, blue and orange pin colors, as bitmaps and map
     * descriptors. They are filled off the main thread, and loaded is set only afterwards on the
     * main thread. createMarker reads them only when loaded is true.
     */
    private class WeatherPinGraphic {
        BitmapDescriptor red;
        BitmapDescriptor blue;
        BitmapDescriptor orange;

        Bitmap redBitmap;
        Bitmap blueBitmap;
        Bitmap orangeBitmap;

        boolean usedFlag;

        boolean loaded = false;

        /**
         * Frees each non-null bitmap. A recycled bitmap can no longer be drawn.
         */
        public void recycle() {
            if (this.blueBitmap != null) {
                this.blueBitmap.recycle();
            }
            if (this.redBitmap != null) {
                this.redBitmap.recycle();
            }
            if (this.orangeBitmap != null) {
                this.orangeBitmap.recycle();
            }

        }
    }

    /**
     * Replaced by the base class's pinMap in onCreateView, so both classes then work on the same
     * map.
     */
    private HashMap<String, PlacePin> pins = new HashMap<>();

    /**
     * Keyed by icon resource id. An entry is stored before its load starts, so createMarker's null
     * check keeps a second request from starting another task.
     */
    private final SparseArray<WeatherPinGraphic> weatherPinGraphics = new SparseArray<>();

    private TextView productNameView = null;
    private TextView locationNameView = null;

    private String productName = null;

    private AnimationBar animationBar = null;

    private boolean paused = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        destroyed = false;
        // Reusing the existing view means the listeners, pinMap aliasing and init() run only on
        // the first call.
        if (topView != null)
            return topView;
        topView = inflater.inflate(R.layout.tablet_map,
                container, false);

        AnimationBarView animationBarView = (AnimationBarView) findViewById(R.id.mapAnimationBar);
        animationBar = animationBarView.getAnimationBar();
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

        mapLegendTrioLayout = (LinearLayout) findViewById(R.id.mapLegendTrio);
        mapLegendTrioLayout.setVisibility(View.INVISIBLE);
        // From here on, pins added through createPlacePin go into the base class's map.
        pins = pinMap;
        init();

        return topView;
    }

    @Override
    protected void setAnimationBarProgress(Date d, int progress) {
        animationBar.setProgress(progress);
        animationBar.setDate(d);
    }

    @Override
    protected void setLegendImage(int legendID) {
        //no legend on the tablet version
    }

    @Override
    protected void setAnimationBarState(AnimationBar.AnimationBarState playing) {
        animationBar.setState(playing);
    }

    @Override
    protected void updateLocationName() {

    }

    @Override
    protected void setProductText(String text, int pastTabIndex, int ftsTabIndex) {
        this.productName = text;
        if (productNameView != null) {
            productNameView.setText(productName);
        }
    }

    @Override
    protected void setSecondaryProductText(String text) {

        //not used
    }

    @Override
    protected Marker createMarker(PlacePin placePin) {

        // pinsLayer may not have been set up yet
        if(pinsLayer == null)
            return null;

        Bitmap pin = null;
        // Only WeatherPins get markers. Any other PlacePin falls to the final return null.
        if (placePin instanceof WeatherPin) {
            WeatherPin baronPin = (WeatherPin) placePin;
            // An iconID of -1, the initial value, or 0 skips the weather graphic and goes straight
            // to the plain pin.
            if (baronPin.iconID != -1 && baronPin.iconID != 0) {
                WeatherPinGraphic graphics = weatherPinGraphics.get(baronPin.iconID);
                if (graphics != null && graphics.loaded) {
                    switch (placePin.style) {
                        case DEVICE_LOC:
                            // These bitmap fields are filled alongside the descriptors. If
                            // one is null, the plain-pin fallback below applies.
                            pin = graphics.blueBitmap;
                            break;
                        case TEMPORARY:
                            pin = graphics.orangeBitmap;
                            break;
                        default:
                            pin = graphics.redBitmap;
                            break;
                    }
                    // Marking the pin as correct makes checkWeather report no change until the
                    // icon id differs.
                    baronPin.correctIconShown = true;
                    Logger.wLog("BaronWx:Map", String.format("Showed correct icon for %1$s (%2$d)", baronPin.loc.getNickName(), baronPin.iconID));
                } else {
                    Logger.wLog("BaronWx:Map", String.format("Do not have correct icon for %1$s (%2$d)", baronPin.loc.getNickName(), baronPin.iconID));
                    // A load is started only when no entry exists. If an entry exists but is not
                    // loaded, the load is still running or has failed. A failed entry is never
                    // retried, so the plain pin stays.
                    if (graphics == null) {
                        loadWeatherPinGraphics(baronPin.iconID);
                    }
                    baronPin.correctIconShown = false;
                }
            }
            // Plain pins use the drawable's own bitmap size, with no scaling.
            if (pin == null) {
                switch (placePin.style) {
                    case DEVICE_LOC:
                        pin = getBitmap(getResources(), R.drawable.wxmap_pin_blue);
                        break;
                    case TEMPORARY:
                        pin = getBitmap(getResources(), R.drawable.wxmap_pin_yellow);
                        break;
                    default:
                        pin = getBitmap(getResources(), R.drawable.wxmap_pin_red);
                        break;
                }
            }
            return pinsLayer.addMarker(new LatLng(placePin.loc.getLatitude(), placePin.loc.getLongitude()), pin);
        }
        return null;
    }

    @Override
    protected PlacePin createPlacePin(String placeID, String nickName, BaseMapFragment.PinStyle style, LatLng location) {
        BSLocationModel loc = new BSLocationModel(location.latitude, location.longitude, placeID, nickName);
        return this.createPlacePin(loc, style);
    }

    @Override
    protected PlacePin createPlacePin(BSLocationModel loc, BaseMapFragment.PinStyle style) {
        // No weather refresh is started here. The icon is worked out later from whatever condition
        // the location model holds.
        PlacePin pin = new WeatherPin(loc);
        this.pins.put(pin.loc.getUuid(), pin);
        pin.style = style;
        this.pins.put(loc.getUuid(), pin);
        pin.style = style;
        return pin;
    }

    @Override
    protected PlacePin createPlacePinForSavedLocation(BSLocationModel loc, BaseMapFragment.PinStyle style) {
        PlacePin pin = new WeatherPin(loc);
        this.pins.put(pin.loc.getUuid(), pin);
        pin.style = style;
        this.pins.put(loc.getUuid(), pin);
        pin.style = style;
        return pin;
    }

    /**
     * The bar views belong to the activity, so the references are dropped. setProductText then
     * only stores the name until onResume shows it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        Util.hidePlacesButton((AppCompatActivity) getActivity());

        productNameView = null;
        locationNameView = null;
    }

    private String getPlaceName()
    {
        BSLocationModel selected = BSActiveLocationManager.getInstance().getSelectedLocation();
        // With no selected location, the label falls back to "Current location".
        return selected == null ? "Current location" : selected.getNickName();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Both text views are looked up inside the button view that Util returns, and tapping that
        // button opens the places chooser.
        View v = Util.showPlacesButton((AppCompatActivity) getActivity());
        locationNameView = (TextView) v.findViewById(R.id.locationManagerButton);
        this.productNameView = (TextView) v.findViewById(R.id.productName);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlacesChooser();
            }
        });
        this.locationNameView.setText(getPlaceName());
        // Restores a product name set while the fragment was paused.
        if (this.productName != null) {
            this.productNameView.setText(this.productName);
        }

        productNameView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null for drawables that are not BitmapDrawable. Otherwise it returns the drawable's
     * own bitmap, which createPinBitmap copies before drawing on it.
     */
    private Bitmap getBitmap(Resources resources, int iconID) {
        Drawable icon = resources.getDrawable(iconID);
        if (!(icon instanceof BitmapDrawable)) {
            return null;
        }
        return ((BitmapDrawable) icon).getBitmap();
    }

    /**
     * Returns true when the marker must be rebuilt. For example, if the pin's iconID is still -1
     * and the condition maps to icon X, this stores X and returns true. Once createMarker has
     * shown X, a second call with the same condition returns false. With no condition or weather
     * code, it returns false and leaves iconID unchanged.
     */
    private boolean checkWeather(WeatherPin pin) {
        Condition condition = pin.loc.getCondition();
        if (condition == null || condition.weatherCodeValue == null) {
            return false;
        }

        // The second argument is the inverse of daylight, so night icons are requested after dark.
        int iconID = ImageUtil.getSybeMexIcon(condition.weatherCodeValue, !condition.daylight);
        Logger.wLog("BaronWx:Map", String.format("iconID == %1$d", iconID));
        if (iconID != pin.iconID || pin.correctIconShown == false) {
            pin.iconID = iconID;
            pin.correctIconShown = false;
            return true;
        }
        return false;
    }

    @Override
    protected void updateWeatherInfo(PlacePin placePin) {
        // A pin with a marker gets a full marker rebuild when its icon changes, and otherwise only
        // an info window refresh.
        if (placePin.marker != null && placePin instanceof WeatherPin) {
            WeatherPin pin = (WeatherPin) placePin;
            boolean iconChanged = this.checkWeather(pin);
            if (iconChanged)
            {
                this.updateMarker(placePin, true);
            }
            else
                this.updateInfoWindow(placePin);
        } else {
            this.updateInfoWindow(placePin);
        }

    }

    BitmapDescriptor createPinIcon(Bitmap icon, Bitmap pin) {
        return BitmapDescriptorFactory.fromBitmap(createPinBitmap(icon, pin));
    }

    private Bitmap createPinBitmap(Bitmap icon, Bitmap pin) {
        // The copy is a mutable ARGB_8888 bitmap, so drawing the icon leaves the shared pin
        // resource untouched.
        Bitmap bmOverlay = pin.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmOverlay);
        Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        float w = pin.getWidth();
        float h = pin.getHeight();
        // The icon is scaled into a fixed fraction of the pin. For a 100 x 140 pin, the box spans
        // from (14.4, 24.22) to (50, 84).
        RectF dest = new RectF(w * .144f, h * .173f, w * .5f, h * .6f);
        canvas.drawBitmap(icon, src, dest, null);
        return bmOverlay;
    }

    private void loadWeatherPinGraphics(int iconID) {
        final WeatherPinGraphic graphics = new WeatherPinGraphic();
        final Resources res = getResources();
        // Stored before the task runs, so a failed load leaves an entry whose loaded flag stays
        // false.
        weatherPinGraphics.put(iconID, graphics);
        final int curIconID = iconID;
        Logger.wLog("BaronWx:Map", String.format("Loading graphics for %1$d", iconID));
        new AsyncTask<Void, Void, WeatherPinGraphic>() {

            @Override
            protected WeatherPinGraphic doInBackground(Void... voids) {


                // The icon id is a drawable resource. If it is not a bitmap, the task returns null
                // and nothing is marked loaded.
                Bitmap icon = getBitmap(res, curIconID);
                if (icon == null) {
                    return null;
                }

                try {
                    graphics.redBitmap = createPinBitmap(icon, getBitmap(res, R.drawable.wxmap_pin_red));
                    graphics.blueBitmap = createPinBitmap(icon, getBitmap(res, R.drawable.wxmap_pin_blue));
                    graphics.orangeBitmap = createPinBitmap(icon, getBitmap(res, R.drawable.wxmap_pin_yellow));
                    graphics.red = BitmapDescriptorFactory.fromBitmap(graphics.redBitmap);
                    graphics.blue = BitmapDescriptorFactory.fromBitmap(graphics.blueBitmap);
                    graphics.orange = BitmapDescriptorFactory.fromBitmap(graphics.orangeBitmap);

                    graphics.usedFlag = true;
                } catch (Resources.NotFoundException e) {
                    Logger.wLog("BaronWx:Map", e.getMessage());
                    return null;
                }

                return graphics;
            }

            @Override
            protected void onPostExecute(WeatherPinGraphic g) {
                // A null result means the load failed and nothing changes. Otherwise loaded is set
                // on the main thread, and unless the view has been destroyed, every pin is
                // re-checked so pins waiting on this icon get redrawn.
                if (g != null) {
                    g.loaded = true;
                    if (!destroyed) {
                        updateWithLatestData();
                    }

                    Logger.wLog("BaronWx:Map", String.format("Finished loading graphics for %1$d", curIconID));
                }
            }
        }.execute();
    }

    @Override
    protected void updateWithLatestData() {
        super.updateWithLatestData();
        Iterator<PlacePin> pinsIterator = pins.values().iterator();
        while (pinsIterator.hasNext()) {
            // The cast relies on each pin being a WeatherPin, which both createPlacePin variants
            // here create.
            WeatherPin pin = (WeatherPin) pinsIterator.next();
            boolean iconChanged = this.checkWeather(pin);
            // Pins without a marker only get their iconID updated, and createMarker uses it when
            // the marker is built.
            if (iconChanged && pin.marker != null) {
                this.updateMarker(pin, true);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by others so only the tablet map menu shows.
        menu.clear();
        inflater.inflate(R.menu.tablet_map_options, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The overlay item opens the layer chooser, and the locations item opens the places
        // chooser. Both still reach super.
        if (item.getItemId() == R.id.mapOverlay) {
            showMapLayersActivity(0);
        } else if (item.getItemId() == R.id.mapLocations) {
            showPlacesChooser();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void showMapLayersActivity(Bundle args) {
        // A running lapse is stopped before leaving for the layer screen. Request code 101 marks
        // the result.
        if (lapseActive) {
            map.stopAnimation();
            lapseActive = false;
        }
        Intent intent = new Intent(getActivity(), MapLayerSelectionV2.class);
        intent.putExtra("args", args);
        startActivityForResult(intent, 101);
    }

    /**
     * Adds the weather icon state to a pin. iconID stays -1 until checkWeather maps a condition to
     * an icon.
     */
    private class WeatherPin extends BaseMapFragment.PlacePin {
        int iconID = -1;
        boolean correctIconShown = false;

        public WeatherPin(BSLocationModel loc) {
            super(loc);
        }
    }

    @Override
    protected void checkPlaces() {
        super.checkPlaces();
        // The view is null while paused, so the name is set only while resumed.
        if (locationNameView != null)
            locationNameView.setText(getPlaceName());
    }
}
