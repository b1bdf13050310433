/*
 * Shows a swipeable pager of forecast pages, one page fragment per location, plus an options menu
 * for locations, alerts inbox, units and sharing. The ordered location list comes from an injected
 * BSLocationDataSource when one is set; otherwise it is built from singletons: favourites, then
 * the device location prepended when it exists, is enabled and GPS is present, then the active
 * location moved to the front. onCreateView, onPageSelected, updateUI, updateAdapter and sharing
 * all build the list the same way, so a page index equals a list index. Listeners on the
 * favourites, device and forecast singletons rebuild the pages, and the fragment passes itself to
 * every page as its data source.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.dialogs.UnitPrefsDialog;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Each BSLocationDataSource method below forwards to dataSource when it is set and falls back to
 * the singletons when it is null, so child pages can query this fragment either way.
 */
public class BSForecastFragment extends Fragment implements ViewPager.OnPageChangeListener, BSLocationDataSource {

    private TextView noLocationsTextView;
    /**
     * Handed to every page fragment; protected, so subclasses can read or replace it.
     */
    protected ArrayList<BSAdInfo> adUnits = new ArrayList<BSAdInfo>();
    private ViewPager viewPager;
    /**
     * When null, the singleton managers supply the locations. A value set after the view is built
     * takes effect only on the next list build, such as updateUI or updateAdapter.
     */
    private BSLocationDataSource dataSource;
    /**
     * A null value tells onCreateView it must inflate and populate a new view.
     */
    private View rootView = null;
    /**
     * Kept in a field so the same listener object that was added can later be removed in
     * onDestroyView.
     */
    private BSFavLocManagerListener locListener;
    private BSDeviceManagerListener deviceListener;
    private BaronForecastListener baronListener;

    public BSForecastFragment() {

        adUnits.add(new BSAdInfo("/00000000/AD_UNIT_ID_1", "square"));
        adUnits.add(new BSAdInfo("/00000000/AD_UNIT_ID_2", "square"));
        adUnits.add(new BSAdInfo("/00000000/AD_UNIT_ID_1", "banner"));
        adUnits.add(new BSAdInfo("/00000000/AD_UNIT_ID_2", "square"));

        // Forecast keys, when present, replace the four defaults entirely; the field then refers
        // to the singleton's own list object.
        if(BaronForecast.getInstance().forecastAdKeys != null) {
            this.adUnits = BaronForecast.getInstance().forecastAdKeys;
        }
    }

    public static BSForecastFragment newInstance() {
        return new BSForecastFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is needed for the fragment to keep its view when the orientation changes or the activity goes away and
        // then comes back again.
        setHasOptionsMenu(true);
        setRetainInstance(true);

        // Built only once, so the retained instance keeps one listener object across recreation.
        if(locListener == null) {
            locListener = new BSFavLocManagerListener() {
                @Override
                public void selectedLocationChanged(BSLocationModel location) {
                    // This list is built in the same order as the pages, device location included,
                    // so index i here matches the page index.
                    List<BSLocationModel> tempLocations;
                    if(dataSource != null) {
                        tempLocations = dataSource.getOrderedLocationList(true);
                    } else {
                        tempLocations = getOrderedLocationList(true);
                    }
                    for (int i = 0; i < tempLocations.size();i++) {
                        BSLocationModel locModel = tempLocations.get(i);
                        // Matching uses equals; if no location matches, the current page is left
                        // unchanged.
                        if(locModel.equals(location)) {
                            viewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }

                @Override
                public void alertTappedForLocation(BSLocationModel location) {

                    // The alert view goes into R.id.alertContainer and is added to the back stack,
                    // so Back removes it; commitAllowingStateLoss lets the commit go through even
                    // after the activity has saved its state.
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.alertContainer, new AlertDisplayFragment());
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setRetainInstance keeps this fragment and its fields across recreation. The view is
        // dropped in onDestroyView, so a recreated activity gets a view built with its own
        // context rather than the destroyed one's.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_bsforecastview, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.forecast_viewpager);
        // Keeps up to four pages on each side alive; on page 5 of ten, pages 1 through 9 stay
        // created.
        viewPager.setOffscreenPageLimit(4);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        ForecastPagerAdapter adapter = new ForecastPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        noLocationsTextView = (TextView)rootView.findViewById(R.id.tv_noLocationsMsg);
        noLocationsTextView.setVisibility(View.INVISIBLE);

        // Only created here; it is registered with the forecast singleton in updateUI.
        if(baronListener == null) {
            baronListener = new BaronForecastListener() {
                @Override
                public void unitsUpdated() {
                    updateAdapter(true);
                }
            };
        }

        if(deviceListener == null) {
            deviceListener = new BSDeviceManagerListener() {
                @Override
                protected void currentLocationEnabled(BSDeviceLocationModel deviceLocationModel) {
                    updateUI();
                }

                @Override
                protected void currentLocationDisabled(BSDeviceLocationModel deviceLocationModel) {
                    updateUI();
                }

                @Override
                protected void currentLocationGeocoded(BSDeviceLocationModel deviceLocationModel) {
                    // Geocoding does not change the list or its order, so no rebuild is done.
                    return;
                }
            };
        }

        List<com.sybemex.forecastsdk.models.BSLocationModel> tempLocations;
        if (dataSource != null) {
            // the boolean chooses whether the device location is included.
            tempLocations = dataSource.getOrderedLocationList(true);
        } else {
            tempLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
            // The device page is shown only when all three checks pass; with three favourites and
            // an enabled device location on a device that has GPS, there are four pages with the
            // device at index 0 before moveActiveToFront reorders them.
            if (deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS()) {
                tempLocations.add(0, deviceLocationModel);
            }
            BSActiveLocationManager.getInstance().moveActiveToFront(tempLocations);
        }

        for (int i = 0; i < tempLocations.size();i++) {
            BSLocationModel locModel = tempLocations.get(i);
            // The second argument marks the page that shows the device location.
            BSForecastLocationFragment locationFragment = BSForecastLocationFragment.newInstance(locModel.getUuid(), locModel instanceof BSDeviceLocationModel);
            locationFragment.setAdUnits(adUnits);
            locationFragment.setDataSource(this);
            adapter.addFrag(locationFragment);
        }

        // Registration also happens in onResume; onDestroyView removes both listeners.
        BSFavLocManager.getInstance().addLocationChangeListener(locListener);
        BSDeviceManager.getInstance().addDeviceChangeListener(deviceListener);

        // mark the first location in the ordered list as visible
        if(tempLocations.size() > 0) {
            BSLocationModel l = tempLocations.get(0);
            BSFavLocManager.getInstance().setLocationVisible(l);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cached view makes the next onCreateView inflate a new one.
        rootView = null;
        BSFavLocManager.getInstance().removeLocationChangeListener(locListener);
        BSDeviceManager.getInstance().removeDeviceChangeListener(deviceListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        BSFavLocManager.getInstance().addLocationChangeListener(locListener);
        BSDeviceManager.getInstance().addDeviceChangeListener(deviceListener);
        // Each resume rebuilds the pages, so changes made in other screens show up on return.
        updateUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so GPSManager can act on location permission results requested through this
        // fragment.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        List<BSLocationModel> tempLocations;
        if (dataSource != null) {
            // the boolean chooses whether the device location is included.
            tempLocations = dataSource.getOrderedLocationList(true);
        } else {
            tempLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS()) {
                tempLocations.add(0, deviceLocationModel);
            }
            BSActiveLocationManager.getInstance().moveActiveToFront(tempLocations);
        }
        // The list is rebuilt in page order, so position maps directly to it; with the device page
        // at 0, position 1 marks the first entry after it as visible.
        BSLocationModel loc = tempLocations.get(position);
        BSFavLocManager.getInstance().setLocationVisible(loc);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clearing first keeps the items from being added twice when the menu is prepared again.
        menu.clear();
        MenuInflater mInflater= getActivity().getMenuInflater();
        mInflater.inflate(R.menu.main_menu,menu);
        MenuItem inboxItem  = menu.findItem(R.id.action_inbox);
        // The inbox item is shown only while alerts are active.
        inboxItem.setVisible(BaronForecast.getInstance().isBaronAlertsActive());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Separate if blocks test the id against each action in turn; an id that matches none of
        // them starts nothing.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_locations) {
            Intent intent = new Intent(getContext(),BSLocationsActivity.class);
            startActivity(intent);
        }

        if (id == R.id.action_inbox) {
            Intent intent = new Intent(getContext(), BSAlertsInboxActivity.class);
            startActivity(intent);
        }

        if (id == R.id.action_units) {
            showPrefsDialog();
        }

        if (id == R.id.action_share) {
            // Shares the visible location if there is one; otherwise the first entry of the
            // ordered list; with an empty list nothing is shared.
            BSLocationModel loc = BSFavLocManager.getInstance().getVisibleLocation();
            if (loc != null) {
                ShareUtils.shareForecast(getActivity(), loc);
            } else {
                List<BSLocationModel> locList;
                if(dataSource != null) {
                    locList = dataSource.getOrderedLocationList(true);
                } else {
                    locList = BSFavLocManager.getInstance().getLocations();
                    BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
                    if (deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS()) {
                        locList.add(0, deviceLocationModel);
                    }
                    BSActiveLocationManager.getInstance().moveActiveToFront(locList);
                }
                if(locList.size() > 0) {
                    BSLocationModel l = locList.get(0);
                    ShareUtils.shareForecast(getActivity(), l);
                }
            }
        }
        // Returns true for every item, including ids not handled above, so the selection is always
        // treated as consumed.
        return true;
    }

    /**
     * Does the same as baronListener, for callers that hold this fragment directly.
     */
    public void unitsUpdated() {
        updateAdapter(true);
    }

    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Switches between the empty-state message and the pager, and applies any pending selected
     * location.
     */
    void updateUI() {
        List<BSLocationModel> tempLocations;
        if(dataSource != null) {
            tempLocations = dataSource.getOrderedLocationList(true);
        } else {
            tempLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS()) {
                tempLocations.add(0, deviceLocationModel);
            }
            BSActiveLocationManager.getInstance().moveActiveToFront(tempLocations);
        }

        int locCount = tempLocations.size();
        // The forecast listener is registered on each call, so unit changes rebuild the pages with
        // refreshed weather.
        BaronForecast.getInstance().addUpdateListener(baronListener);
        if (locCount == 0) {
            noLocationsTextView.setVisibility(View.VISIBLE);
            noLocationsTextView.setText(R.string.no_locations_found);
            viewPager.setVisibility(View.INVISIBLE);
            // Removing the adapter drops all pages; updateAdapter creates a new adapter when it
            // finds none.
            viewPager.setAdapter(null);
        } else {
            // on page change listener is added because we are syncing the location list with the viewPager
            viewPager.addOnPageChangeListener(this);

            updateAdapter(false);

            noLocationsTextView.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);

            BSLocationModel selectedLoc = null;
            // The selected location works as a one-time request: it is read, cleared, then used to
            // jump to its page, so the next updateUI does not jump again.
            if (dataSource != null) {
                selectedLoc = dataSource.getSelectedLocation();
            } else {
                selectedLoc = BSActiveLocationManager.getInstance().getSelectedLocation();
            }
            if (selectedLoc != null) {
                if (dataSource != null) {
                    dataSource.clearSelectedLocation();
                } else {
                    BSActiveLocationManager.getInstance().clearSelected();
                }
                for (int i = 0; i < tempLocations.size(); i++) {
                    BSLocationModel l = tempLocations.get(i);
                    if (l.equals(selectedLoc)) {
                        viewPager.setCurrentItem(i);
                        BSFavLocManager.getInstance().setLocationVisible(l);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every page fragment from a fresh list and tries to stay on the same index;
     * ViewPager clamps the index, so if the user was on page 3 and only two locations remain, page
     * 1 is shown.
     */
    void updateAdapter(Boolean refreshWeather) {

        // After updateUI set the adapter to null for an empty list, this creates a new one.
        ForecastPagerAdapter adapter = (ForecastPagerAdapter) viewPager.getAdapter();
        if(adapter == null) {
            adapter = new ForecastPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(adapter);
        }

        // Read before clearing, because clearing the items changes the pager's count.
        int currentPosition = viewPager.getCurrentItem();
        adapter.clearAllItems();

        List<BSLocationModel> tempLocations;
        if(dataSource != null) {
            tempLocations = dataSource.getOrderedLocationList(true);
        } else {
            tempLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS()) {
                tempLocations.add(0, deviceLocationModel);
            }
            BSActiveLocationManager.getInstance().moveActiveToFront(tempLocations);
        }

        List<BSWeatherLocationModel.BSWeatherType> forecastTypes = new ArrayList<>();
        // Only the daily forecast is requested when refreshing.
        forecastTypes.add(BSWeatherLocationModel.BSWeatherType.DAILY_FORECAST);

        for(int i=0; i < tempLocations.size();i++) {
            BSLocationModel l = tempLocations.get(i);
            if(refreshWeather) {
                // Refresh happens only when asked, as on a units change; updateUI passes false.
                l.refreshWeatherData(forecastTypes, true);
            }
            BSForecastLocationFragment locationFragment = BSForecastLocationFragment.newInstance(l.getUuid(), l instanceof BSDeviceLocationModel);
            locationFragment.setAdUnits(adUnits);
            locationFragment.setDataSource(this);
            adapter.addFrag(locationFragment);
        }
        // Restores the index captured before the adapter was cleared.
        viewPager.setCurrentItem(currentPosition);
    }

    private void showPrefsDialog() {
        // The dialog is shown by the parent fragment manager under a fixed tag.
        new UnitPrefsDialog().show(getFragmentManager(), "unit_prefs_dialog_popup");
    }

    @Override
    public List<BSLocationModel> getOrderedLocationList(boolean useGPS) {
        if (dataSource != null) {
            return dataSource.getOrderedLocationList(useGPS);
        } else {
            List<BSLocationModel> tempLocations = BSFavLocManager.getInstance().getLocations();
            BSDeviceLocationModel deviceLocationModel = BSDeviceManager.getInstance().getDeviceLocation();
            if (deviceLocationModel != null && deviceLocationModel.getEnabled() && GPSManager.getInstance().hasGPS()) {
                if (useGPS) {
                    tempLocations.add(0, deviceLocationModel);
                }
            }
            BSActiveLocationManager.getInstance().moveActiveToFront(tempLocations);
            return tempLocations;
        }
    }

    @Override
    public BSLocationModel getLocationForId(String id) {
        // Always asks BSFavLocManager, even when a data source is set.
        return BSFavLocManager.getInstance().getLocationForId(id);
    }

    @Override
    public BSLocationModel getSelectedLocation() {
        if(dataSource != null) {
            return dataSource.getSelectedLocation();
        } else {
            return BSActiveLocationManager.getInstance().getSelectedLocation();
        }
    }

    @Override
    public BSLocationModel getActiveLocation() {
        if(dataSource != null) {
            return dataSource.getActiveLocation();
        } else {
            return BSActiveLocationManager.getInstance().getActiveLocation();
        }
    }

    @Override
    public void clearSelectedLocation() {
        if(dataSource != null) {
            dataSource.clearSelectedLocation();
        }
        BSActiveLocationManager.getInstance().clearSelected();
    }

    @Override
    public BSLocationModel getDeviceLocation() {
        if(dataSource != null) {
            return dataSource.getDeviceLocation();
        } else {
            return BSDeviceManager.getInstance().getDeviceLocation();
        }
    }

    @Override
    public void saveLocations() {
        if(dataSource != null) {
            dataSource.saveLocations();
        }
        BSFavLocManager.getInstance().save();
    }

    /**
     * Holds ready-made page fragments in page order instead of creating them on demand in getItem.
     */
    public class ForecastPagerAdapter extends FragmentStatePagerAdapter{

        /**
         * Its order must match the ordered location list, since page indexes are used to look up
         * locations.
         */
        private List<BSForecastLocationFragment> mFragmentList = new ArrayList<>();

        public ForecastPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance; the adapter never builds a new fragment here.
            return mFragmentList.get(position);
        }

        public void removeItem(int position) {
            mFragmentList.remove(position == 0 ? 0 : position - 1);
            notifyDataSetChanged();
        }

        public void clearAllItems() {
            // notifyDataSetChanged makes the pager query getItemPosition, which returns
            // POSITION_NONE for the removed fragments, so their pages are destroyed.
            mFragmentList.clear();
            notifyDataSetChanged();
        }

        public void updateItem (int position, BSForecastLocationFragment item) {
            mFragmentList.set(position, item);
            notifyDataSetChanged();
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            if (mFragmentList.contains(object))
                return mFragmentList.indexOf(object);
            else
                return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(BSForecastLocationFragment fragment) {
            // Each add notifies the pager, so rebuilding n locations sends n notifications.
            mFragmentList.add(fragment);
            notifyDataSetChanged();
        }

        public void removeFrag(String locationId) {
            for (int i = 0; i < mFragmentList.size(); i++) {
                BSForecastLocationFragment locationFragment = mFragmentList.get(i);
                // The id match ignores case; only the first match is removed, and an unknown id
                // changes nothing.
                if (locationFragment.getLocationID().equalsIgnoreCase(locationId)) {
                    mFragmentList.remove(locationFragment);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
