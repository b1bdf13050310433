/*
 * Shows one weather location in a fragment that a view pager can reuse. newInstance stores the
 * location id and device flag as arguments, onActivityCreated reads them back, and onResume
 * resolves the model and pushes it into the child views through update. The model comes from an
 * injected data source if one is set, otherwise from the device manager or the favorites manager
 * singleton. Scroll position is shared with sibling fragments through the BSScrollManager
 * singleton: local scrolls are published in onScrollChanged, and offsets from the manager are
 * applied in scrollViewTo. The background image is reloaded with Picasso from the current
 * condition on resume and whenever the model reports new conditions, and listeners added in
 * onResume are removed in onPause.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bradanor.velocityweather.Core.Products.Observation.Condition;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModelListener;
import com.sybemex.forecastsdk.ui.ads.AdFragment;
import com.sybemex.forecastsdk.utils.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * BSForecastLocationFragment represents a single location as a view.
 */
public final class BSForecastLocationFragment extends Fragment implements ViewTreeObserver.OnScrollChangedListener, BSScrollListener {

    /**
     * Scroll container whose vertical offset is mirrored to and from BSScrollManager; it is
     * assigned only when the layout is first inflated.
     */
    private NestedScrollView scrollView;
    private BSLocationDataSource dataSource;
    private LinearLayout layout_2;
    private Context context;
    /**
     * Inflated layout cached across onCreateView calls so a reused fragment returns the same view
     * tree; null means it has not been inflated yet.
     */
    protected View view = null;
    /**
     * Chooses how onResume resolves the model: the device location when true, otherwise a lookup
     * by locationID.
     */
    private Boolean isDevice = false;
    private String locationID;
    /**
     * Model currently shown; it stays null until onResume resolves one, and update and onPause
     * check for that.
     */
    private BSWeatherLocationModel location;
    /**
     * Ad units placed by setupAds on each resume, so they must be set before onResume to appear.
     */
    private ArrayList<BSAdInfo> adUnits;
    private BSDeviceManagerListener devMgrListener;
    private BSFavLocManagerListener locMgrListener;
    /**
     * Created once in onCreateView, attached to the model in onResume and detached in onPause, so
     * the same instance is added and removed.
     */
    private BSWeatherLocationModelListener weatherListener;
    /**
     * Offset seen by the previous onScrollChanged call, used to skip republishing an unchanged
     * offset.
     */
    private float lastScrollY = 0;
    private ImageView bgImageView;

    /**
     * Creates instance of BSForecastLocationFragment.
     * @param locationId - Location id
     * @param isDeviceLocation - True if location is a device location
     * @return The location fragment
     */
    public static BSForecastLocationFragment newInstance(String locationId, Boolean isDeviceLocation) {

        final BSForecastLocationFragment retFragment = new BSForecastLocationFragment();

        // Supply params as an argument
        final Bundle args = new Bundle();
        // These keys must match the ones read in onActivityCreated.
        args.putString("locationId", locationId);
        args.putBoolean("isDevice", isDeviceLocation);
        retFragment.setArguments(args);

        return retFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(final Context context){
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Override the default fragment onCreateView to first check to see if the view has already
     * been initialized (we reuse fragments within view pagers) before storing the layout as a
     * class variable
     * 
     * @see android.support.v4.app.Fragment#onCreateView(LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // View already set and initialized, just return the loaded view
        if (this.view != null) {
            // A reused fragment keeps its existing views, child state and scroll listener instead
            // of inflating again.
            return this.view;
        }

        this.view = inflater.inflate(R.layout.fragment_bsforecastlocationview, container, false);

        // Set original offset prior to adding listener
        scrollView = (NestedScrollView) view.findViewById(R.id.sv_location);
        scrollView.scrollTo(0, (int) BSScrollManager.getInstance().getScrollYOffset());
        scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

        layout_2 = (LinearLayout) view.findViewById(R.id.forecastLocationView);
        bgImageView = (ImageView) view.findViewById(R.id.iv_forecastLocationBG);

        // Guarded so a listener created earlier is kept and stays the object that onPause
        // unregisters.
        if (devMgrListener == null) {
            this.devMgrListener = new BSDeviceManagerListener() {

                protected void currentLocationGeocoded(BSDeviceLocationModel updatedLocation) {
                   ((CurrentLocationView)BSForecastLocationFragment.this.view.findViewById(R.id.currentLocationView)).setLocation(location);
                }
            };
        }
        if(weatherListener == null){
            weatherListener = new BSWeatherLocationModelListener() {
                @Override
                protected void didUpdateCurrentConditions() {
                    final Condition metar = location.getCondition();
                    if (metar == null) return;
                    // The URL is computed on the callback's thread; only the Picasso load is
                    // posted to the main looper because it touches an ImageView.
                    final String BGurl = ImageUtil.getBackgroundURLForCondition(metar.weatherCodeValue, metar.daylight, context);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // fit() scales the image to bgImageView's measured bounds.
                            Picasso.with(context).load(BGurl).fit().into(bgImageView);
                        }
                    });
                }
            };
        }
        return this.view;
    }


    /**
     * Reads the location id and the device flag from the fragment arguments.
     *
     * @see Fragment#onActivityCreated(Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle fragmentBundle = getArguments();
        // Precondition: the fragment was built by newInstance; otherwise getArguments() returns
        // null and this line throws.
        locationID = fragmentBundle.getString("locationId");
        isDevice = fragmentBundle.getBoolean("isDevice");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Refreshes data, updates views, and adds any relevant listeners.
     *
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        BSWeatherLocationModel currentLocation;

        if (isDevice) {

            // An injected data source takes precedence over the singleton managers.
            if (dataSource != null) currentLocation = dataSource.getDeviceLocation();
            else currentLocation = BSDeviceManager.getInstance().getDeviceLocation();

        } else {

            if (dataSource != null) currentLocation = dataSource.getLocationForId(locationID);
            else currentLocation = BSFavLocManager.getInstance().getLocationForId(locationID);

        }

        // Without a model, this resume skips listeners, view updates, scroll sync, ads and the
        // background.
        if(currentLocation == null) {
            return;
        }

        location = currentLocation;
        // Added on every resume and removed in every onPause, so the model holds one registration
        // while the fragment is visible.
        this.location.addWeatherListener(weatherListener);

        // update views with new data to be displayed
        update();

        // Only a BSDeviceLocationModel receives geocoding callbacks from BSDeviceManager.
        if (location != null && currentLocation instanceof BSDeviceLocationModel) {
            BSDeviceManager.getInstance().addDeviceChangeListener(devMgrListener);
        }

        // Subscribes to offsets published by other fragments; removed again in onPause.
        BSScrollManager.getInstance().addScrollListener(this);

        // Wait half a second before scrolling to the shared offset
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 500 ms later on the main thread's handler and applies the offset that is
                // current at that moment, not the one at resume.
                scrollViewTo(BSScrollManager.getInstance().getScrollYOffset());
            }
        }, 500);

        // The child fragment manager ties the ad fragments to this fragment's lifecycle.
        setupAds(getChildFragmentManager(), adUnits);
        final Condition metar = location.getCondition();
        // Without a current condition the background keeps whatever image it already had.
        if (metar == null) return;
        final String BGurl = ImageUtil.getBackgroundURLForCondition(metar.weatherCodeValue, metar.daylight, context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(context).load(BGurl).fit().into(bgImageView);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every subscription made in onResume is undone here, so a hidden fragment stops reacting
        // to shared scrolls and model updates.
        BSScrollManager.getInstance().removeScrollListener(this);
        if(location != null) {
            this.location.removeWeatherListener(weatherListener);
        }
        BSFavLocManager.getInstance().removeLocationChangeListener(locMgrListener);
        BSDeviceManager.getInstance().removeDeviceChangeListener(devMgrListener);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        ((CurrentLocationView) view.findViewById(R.id.currentLocationView)).destroy();
    }

    /**
     * Sets the dataSource that provides the model for this location
     * @param source - location data source
     */
    public void setDataSource(BSLocationDataSource source){ this.dataSource = source; }

    /**
     * Sets the adUnits that will be displayed in this view
     * @param units - array of Ad Units
     */
    public void setAdUnits(ArrayList<BSAdInfo> units){
        adUnits = units;
    }

    /**
     * Update the fragment with fresh data (special method because we reuse View pager fragments)
     */
    public void update() {
        if (location != null) {

            ((CurrentLocationView) view.findViewById(R.id.currentLocationView)).setLocation(location);

            ((CurrentDataView) view.findViewById(R.id.currentDataView)).setLocation(location);

            ((ForecastView) view.findViewById(R.id.forecastView)).setLocation(location);

            ((MasterGraphView) view.findViewById(R.id.masterGraphView)).setLocation(location);
            ((MasterSunMoonView) view.findViewById(R.id.masterSunMoonView)).setLocation(location);
        }
    }

    /**
     * Scroll to the passed in value
     * @param scrollY - new y scroll value
     */
    @SuppressWarnings("deprecation")
    public void scrollViewTo(final float scrollY) {
        // A non-null view means onCreateView has run, so scrollView is assigned.
        if (view != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
            scrollView.scrollTo(0, (int)scrollY);
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);
        }
    }

    public String getLocationID() {
        return this.locationID;
    }

    public void scrollValueChanged(float newValue) {
        // BSScrollListener callback; it applies the new shared offset to this fragment's scroll
        // view.
        scrollViewTo(newValue);
    }

    public void setScrollYOffset(float newValue) {
        BSScrollManager.getInstance().setScrollYOffset(0);
    }

    /**
     * Sets up the ads that get displayed for this model
     * @param manager - fragment manager
     * @param units - array of Ad Units
     */
    private void setupAds(FragmentManager manager, ArrayList<BSAdInfo> units) {
        // A null or empty list adds no ads.
        if(units == null || units.size() == 0) return;
        // A single unit always goes into adContainer4, not adContainer1.
        if (units.size() == 1) {
            String key = units.get(0).getAdNetworkKey();
            String size = units.get(0).getAdSizeAsString();
            // A unit whose network key equals "none" gets no ad fragment.
            if (key.compareTo("none") == 0) return;
            // Skips a container that already holds a fragment, so repeated resumes do not replace
            // a loaded ad.
            if (manager.findFragmentById(R.id.adContainer4) == null) {
                Bundle bundle = new Bundle();
                bundle.putString("unit", key);
                bundle.putString("size", size);
                bundle.putBoolean("forceBanner", false);
                Fragment adFragment = new AdFragment();
                adFragment.setArguments(bundle);

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.adContainer4, adFragment);
                transaction.commit();
            }
        } else {
            // Indexes 0, 1 and 2 map to adContainer1, 2 and 3, and every later index targets
            // adContainer4. For example, with four units, index 3 fills adContainer4.
            for (int index = 0; index < units.size(); index++) {
                String key = units.get(index).getAdNetworkKey();
                String size = units.get(index).getAdSizeAsString();
                if (key.compareTo("none") == 0) continue;
                Fragment fragment;
                if (index == 0) fragment = manager.findFragmentById(R.id.adContainer1);
                else if (index == 1) fragment = manager.findFragmentById(R.id.adContainer2);
                else if (index == 2) fragment = manager.findFragmentById(R.id.adContainer3);
                else fragment = manager.findFragmentById(R.id.adContainer4);

                // If fragment already exists then don't replace it with a new ad
                if (fragment != null)
                    continue;

                Bundle bundle = new Bundle();
                bundle.putString("unit", key);
                bundle.putString("size", size);
                bundle.putBoolean("forceBanner", false);
                Fragment adFragment = new AdFragment();
                adFragment.setArguments(bundle);

                FragmentTransaction transaction = manager.beginTransaction();
                if (index == 0) transaction.replace(R.id.adContainer1, adFragment);
                else if (index == 1) transaction.replace(R.id.adContainer2, adFragment);
                else if (index == 2) transaction.replace(R.id.adContainer3, adFragment);
                else transaction.replace(R.id.adContainer4, adFragment);
                // Each ad is committed in its own transaction.
                transaction.commit();
            }
        }
    }

    @Override
    public void onScrollChanged(){
        // Publishes only offsets that differ from the previous callback's. For example, callbacks
        // at 120, 120 and 140 publish 120 once and then 140.
        float newY = scrollView.getScrollY();
        if(newY != lastScrollY){
            BSScrollManager.getInstance().setScrollYOffset(newY);
        }
        // Updated even when the offset is unchanged, so the comparison always uses the latest
        // callback.
        lastScrollY = newY;
    }


}
