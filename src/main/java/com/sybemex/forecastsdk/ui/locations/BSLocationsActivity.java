/*
 * Shows the favourites from BSFavLocManager in a BSLocationsAdapter and acts on each row action
 * the adapter reports through BSLocationsAdapterMenuListener. Alerts checkboxes and deletes go to
 * the server with a shared handler that redraws the list when the answer comes. Default and GPS
 * changes redraw at once, and edits open BSAddLocationActivity. The list is re-read from
 * BSFavLocManager on every resume, so changes made in the edit screen show on return.
 */
package com.sybemex.forecastsdk.ui.locations;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.core.BaseActivity;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.ui.locations.addLocation.BSAddLocationActivity;

/**
 * The saved locations: device location header, then the favourites, with their alerts checkboxes
 * and default / edit / delete / GPS buttons. Always answers RESULT_OK, so the map re-reads the
 * selection.
 */
public class BSLocationsActivity extends BaseActivity implements BSLocationsAdapterMenuListener {

    private BSLocationsAdapter adapter;

    // redraws the list once the server has answered
    private final CompletionHandler refresh = new CompletionHandler() {
        @Override
        public void onSuccess() {
            reload();
        }

        @Override
        public void onFailure(Throwable e) {
            // On failure, as on success, the list is redrawn from the managers' current state, and
            // only then is the error shown.
            reload();
            presentError(e);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);
        adapter = new BSLocationsAdapter(this, BSFavLocManager.getInstance().getLocations(), false);
        adapter.setMenuListener(this);
        listView.setAdapter(adapter);
        adapter.setListView(listView);
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    private void reload() {
        // The adapter gets the manager's current list each time rather than keeping the one from
        // onCreate.
        adapter.setLocations(BSFavLocManager.getInstance().getLocations());
        adapter.notifyDataSetChanged();
    }

    private void changeAlerts(BSLocationModel location, boolean checked) {
        if (location == null) return;
        if (checked) {
            // Checking registers the location with the alerts server and unchecking deactivates it
            // there; a location that is not found (null) is ignored.
            location.initOnServer(refresh);
        } else {
            location.deactivateOnServer(refresh);
        }
    }

    @Override
    public void changedFavLocationCheckbox(String uuid, boolean checked) {
        changeAlerts(BSFavLocManager.getInstance().getLocationForId(uuid), checked);
    }

    @Override
    public void changedCurrentLocationCheckbox(boolean checked) {
        changeAlerts(BSDeviceManager.getInstance().getDeviceLocation(), checked);
    }

    @Override
    public void defaultUsingID(String uuid) {
        BSActiveLocationManager.getInstance().makeLocationActiveWithID(uuid);
        reload();
    }

    @Override
    public void editUsingID(String uuid) {
        Intent intent = new Intent(this, BSAddLocationActivity.class);
        intent.putExtra(BSAddLocationActivity.LOCATION_ID, uuid);
        startActivityForResult(intent, 282);
    }

    @Override
    public void deleteUsingID(String uuid) {
        // The list is redrawn only when BSFavLocManager calls the refresh handler, not straight
        // after this call.
        BSFavLocManager.getInstance().deleteLocation(uuid, true, refresh);
    }

    @Override
    public void gpsUsingID(String uuid) {
        // Toggles the device location kept by BSDeviceManager and saves it before telling the
        // enabled or disabled listeners, then redraws.
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        device.setEnabled(!device.getEnabled());
        BSDeviceManager.getInstance().save();
        if (device.getEnabled()) {
            BSDeviceManager.getInstance().notifyDeviceEnabledListeners();
        } else {
            BSDeviceManager.getInstance().notifyDeviceDisabledListeners();
        }
        reload();
    }
}
