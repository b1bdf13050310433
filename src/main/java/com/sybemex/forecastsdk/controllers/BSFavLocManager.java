/*
 * Keeps the app's saved favorite locations in one process-wide instance, stores them in
 * SharedPreferences as JSON, and syncs them with an alerts server through ServerApi. Local edits
 * (add, delete, clear) change the in-memory list and ask BSActiveLocationManager to adjust the
 * active location. They then save and notify registered listeners. The four list-sync methods
 * (fetch, clean, update subscriptions, merge) each read the server's location list and then
 * rebuild, merge into or prune against the local list, reporting through a CompletionHandler. They
 * report success at once when alerts are unused or inactive. Loading tries the current preference
 * format first and falls back to converting legacy data, while weather refreshes run one location
 * at a time through a small serial executor.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSFavoriteLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BSWeatherLocationModel;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives on the single instance from getInstance, so every caller shares one list, one set of
 * flags and one set of listeners.
 */
public class BSFavLocManager {

    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile BSFavLocManager instance = null;
    /**
     * In-memory favorites. BSLocationModel must be assignable to BSWeatherLocationModel and
     * BSAlertsLocationModel, since this same list is copied by getWeatherLocations and added into
     * registerLocationsOnServer's list. loadLatest replaces this reference with a new list, so
     * read it through getLocations rather than holding it.
     */
    private List<BSLocationModel> locations = new ArrayList<>();
    /**
     * True while loadLatest runs. deleteLocation and clearLocations skip saving and listener
     * callbacks while it is set, and a second loadLatest call returns at once.
     */
    private Boolean loading = false;
    /**
     * Reentrancy guard for save(Context): a save started while another is running returns without
     * writing anything.
     */
    private Boolean saving = false;
    /**
     * Set only after loadLatest succeeds. loadLegacy checks it to return early.
     */
    private Boolean loaded = false;
    private String kLogTag = "BSCombo! BSFavLocMgr";
    /**
     * Registered listeners. The contains check in addLocationChangeListener keeps each listener in
     * the list at most once, compared by equals.
     */
    final private ArrayList<BSFavLocManagerListener> locationListeners = new ArrayList<>();
    /**
     * Stored as an id rather than a model, so getVisibleLocation reflects deletions: once the
     * location leaves the list, the lookup returns null.
     */
    private String visibleLocationId;

    /**
     * Double-checked locking: the unsynchronized first check avoids locking after creation, and
     * the second check inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static BSFavLocManager getInstance() {
        if (instance == null) {
            synchronized (BSFavLocManager.class) {
                if (instance == null)
                    instance = new BSFavLocManager();
            }
        }
        return instance;
    }
    /**
     * Private so getInstance is the only way to obtain the manager.
     */
    private BSFavLocManager() { }

    public void addLocationChangeListener(@NonNull BSFavLocManagerListener listener) {
        if (!this.locationListeners.contains(listener)) {
            this.locationListeners.add(listener);
        }
    }

    public void removeLocationChangeListener(@NonNull BSFavLocManagerListener listener) {
        this.locationListeners.remove(listener);
    }

    public BSLocationModel getVisibleLocation() {
        if (visibleLocationId == null)
            return null;

        // The lookup is exact-case, as in getLocationForId.
        return getLocationForId(visibleLocationId);
    }
    /**
     * A null argument leaves the previous visible id unchanged, and no method here clears it.
     */
    public void setLocationVisible(BSLocationModel loc) {
        if (loc != null)
            visibleLocationId = loc.getUuid();
    }

    /**
     * Counts a copy of the list, so the result can be stale as soon as another add or delete runs.
     */
    public int countLocations() {
        return getLocations().size();
    }

    private void notifyListenersOfAddLocation(@NonNull BSLocationModel location) {
        // Iterating a snapshot means listeners added or removed from inside a callback do not
        // change who is notified in this round.
        List<BSFavLocManagerListener> listeners = new ArrayList<>(this.locationListeners);
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            if (i < listeners.size()) {
                BSFavLocManagerListener l = listeners.get(i);
                l.locationAdded(location);
            }
        }
    }
    /**
     * Same snapshot pattern as notifyListenersOfAddLocation, passing only the id of the deleted
     * location.
     */
    private void notifyListenersOfDeleteLocation(@NonNull String locationId) {
        List<BSFavLocManagerListener> listeners = new ArrayList<>(this.locationListeners);
        int len = listeners.size();
        for (int i = 0; i < len; i++) {
            if (i < listeners.size()) {
                BSFavLocManagerListener l = listeners.get(i);
                l.locationDeleted(locationId);
            }
        }
    }

    /**
     * Duplicates are detected by hasLocation, which compares ids ignoring case. Adding an id
     * already present in any case does nothing: no save and no notification.
     */
    public void addLocation(@NonNull BSLocationModel loc) {
        if (!hasLocation(loc.getUuid())) {
            locations.add(loc);
            // BSActiveLocationManager is consulted after the append, so it can see the new entry.
            // Listeners are told only after the save call.
            BSActiveLocationManager.getInstance().updateActiveLocationIfNeeded();
            this.save();
            notifyListenersOfAddLocation(loc);
        }
    }
    /**
     * Returns the existing model when the id is already present (exact-case match). Otherwise it
     * builds a BSFavoriteLocationModel from the arguments and adds it through addLocation, which
     * saves and notifies.
     */
    public BSLocationModel addLocation(Double latitude, Double longitude, @NonNull String locationId, String nickname) {
        BSLocationModel result = getLocationForId(locationId);
        if (result != null) {
            return result;
        }
        else {
            result = new BSFavoriteLocationModel(latitude, longitude, locationId, nickname);
            addLocation(result);
            return result;
        }
    }

    /**
     * The nickname argument serves as the id, both for the lookup and for the new model, whose
     * fourth constructor argument is an empty string.
     */
    public BSLocationModel addLocation(LatLng latLng, String nickname) {
        BSLocationModel result = getLocationForId(nickname);
        if (result != null) {
            return result;
        }
        else {
            result = new BSFavoriteLocationModel(latLng.latitude, latLng.longitude, nickname, "");
            addLocation(result);
            return result;
        }
    }
    /**
     * Linear scan over the live list comparing ids without regard to case, so "ABC" matches a
     * stored "abc". Each stored model needs a non-null uuid, since equalsIgnoreCase is called on
     * it.
     */
    public Boolean hasLocation(@NonNull String locId) {
        for (BSLocationModel eachLoc : locations) {
            if (eachLoc.getUuid().equalsIgnoreCase(locId))
                return true;
        }

        return false;
    }
    /**
     * Reports a missing id through complete.onFailure instead of throwing. The lookup is
     * exact-case.
     */
    public void deleteLocation(@NonNull String locId, boolean deleteLocally, @NonNull CompletionHandler complete) {
        BSLocationModel loc = getLocationForId(locId);
        if (loc == null) {
            complete.onFailure(new Exception("Location not found: " + locId));
            return;
        }

        deleteLocation(loc, deleteLocally, complete);
    }
    /**
     * Nothing changes locally until the server confirms deactivation. On server failure the list,
     * the active location and the listeners are untouched, and the error is passed on.
     */
    public void deleteLocation(@NonNull BSLocationModel loc, boolean deleteLocally, @NonNull CompletionHandler complete) {
        final BSLocationModel fLoc = loc;
        loc.deactivateOnServer(new CompletionHandler() {
            @Override
            public void onSuccess() {
                String locationId = fLoc.getUuid();
                // With deleteLocally false the model stays in the list, but the active-location
                // check, save and listener notification below still run.
                if (deleteLocally == true) {
                    locations.remove(fLoc);
                }
                if (BSActiveLocationManager.getInstance().isLocationActive(locationId))
                    BSActiveLocationManager.getInstance().updateActiveLocationIfNeeded();
                // While loadLatest is running, saving and notifying are skipped, and the handler
                // still gets onSuccess.
                if (loading.equals(false)) {
                    BSFavLocManager.getInstance().save();
                    notifyListenersOfDeleteLocation(locationId);
                }
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }
    /**
     * Rebuilds the local list from the server's location list. It reports success without a
     * request when alerts are off, or when the list already has entries and force is false. With
     * force true, a non-empty list is discarded and replaced.
     */
    public void fetchLocationsFromServer(Boolean force, @NonNull Context context, @NonNull CompletionHandler complete) {

        if (ServerApi.getInstance().usingAlerts() == false || ServerApi.getInstance().isAlertsActive() == false) {
            complete.onSuccess();
            return;
        }

        if (locations.size() > 0 && !force) {
            complete.onSuccess();
            return;
        }

        // The request is asynchronous, so this method returns before the list changes.
        ServerApi.getInstance().retrieveLocations(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                try {
                    JSONArray dataLocations;
                    try {
                        // org.json's getJSONArray throws rather than returning null when the key
                        // is missing or not an array, so a bad response fails the call here before
                        // the local list is touched.
                        dataLocations = jsonObject.getJSONArray("locations");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        complete.onFailure(new Exception(
                                "Attempting to retrieve locations, fetching locations resulted in an exception: " + e.getMessage()));
                        return;
                    }

                    if (dataLocations == null) {
                        complete.onFailure(new Exception("Retrieving Locations resulted in null for the locations value."));
                        return;
                    }

                    // Cleared only after the response parsed, so a failed request keeps the old
                    // list. From here on, getLocationForId finds only entries added earlier in
                    // this same loop.
                    locations.clear();

                    for (int y = 0; y < dataLocations.length(); y++) {

                        JSONObject locationData = null;
                        try {
                            locationData = dataLocations.getJSONObject(y);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An entry that is not a JSON object is skipped without failing the
                            // whole fetch.
                            continue;
                        }

                        String label = null;
                        try {
                            label = locationData.getString("label");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Stays true when "active" is missing or not a boolean, because the
                        // exception leaves the default in place.
                        Boolean isActive = true;
                        try {
                            isActive = locationData.getBoolean("active");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String locId = null;
                        try {
                            locId = locationData.getString("location_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Entries without an id cannot be matched or stored, so they are skipped.
                        if (locId == null)
                            continue;

                        // An id repeated in the response reuses the model created for its first
                        // occurrence instead of adding a second one.
                        BSAlertsLocationModel location = getLocationForId(locId);
                        if (location == null && context != null) {
                            // A missing "label" leaves label null, which does not match "mobile".
                            if (locId.equals("mobile") || "mobile".equalsIgnoreCase(label)) {
                                // The shared device location is reused and given the server's id.
                                // It is not added to the favorites list.
                                location = BSDeviceManager.getInstance().getDeviceLocation();
                                location.setUuid(locId);
                            }
                            else {
                                // Created at 0.0, 0.0 with the server label as nickname.
                                // addLocation saves and notifies listeners once for each new
                                // entry, inside this loop.
                                location = new BSFavoriteLocationModel(0.0, 0.0, locId, label);
                                addLocation((BSFavoriteLocationModel)location);
                            }
                        }

                        // Runs for both newly created and previously found models.
                        location.updateWithData(locationData);
                        location.setAlertsActive(isActive);
                        location.geocodeName(true, context);
                    }
                    // A final save stores what updateWithData and setAlertsActive changed, since
                    // the saves inside addLocation ran before those calls.
                    BSFavLocManager.getInstance().save();
                    complete.onSuccess();
                } catch (Exception e) {
                    complete.onFailure(e);
                }

            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });

    }

    /**
     * Asks the server to delete every location it lists that is neither in the local list nor the
     * device location's id. Local data is not changed.
     */
    public void cleanOrphanedLocations(@NonNull CompletionHandler complete) {

        if (ServerApi.getInstance().usingAlerts() == false || ServerApi.getInstance().isAlertsActive() == false) {
            complete.onSuccess();
            return;
        }

        ServerApi.getInstance().retrieveLocations(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray dataLocations;
                    try {
                        dataLocations = jsonObject.getJSONArray("locations");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        complete.onFailure(new Exception(
                                "Attempting to retrieve locations, fetching locations resulted in an exception: " + e.getMessage()));
                        return;
                    }

                    if (dataLocations == null) {
                        complete.onFailure(new Exception("Retrieving Locations resulted in null for the locations value."));
                        return;
                    }

                    for (int y = 0; y < dataLocations.length(); y++) {

                        JSONObject locationData = null;
                        try {
                            locationData = dataLocations.getJSONObject(y);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        String locId = null;
                        try {
                            locId = locationData.getString("location_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A missing id becomes the empty string, so it goes through the same
                        // lookup and device check as any other id.
                        if (locId == null)
                            locId = "";

                        // Exact-case lookup: a server id that differs from a local one only in
                        // case is treated as not found locally.
                        BSAlertsLocationModel location = getLocationForId(locId);
                        if (location == null) {
                            if (BSDeviceManager.getInstance().getDeviceLocation().getUuid().equals(locId))
                                continue;
                            // Deletions are fire-and-forget: their results are ignored, and
                            // complete.onSuccess below can run before any deletion finishes.
                            ServerApi.getInstance().deleteLocation(locId, new PostCompletionHandler() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                }

                                @Override
                                public void onFailure(Throwable exception) {
                                }
                            });
                        }
                    }

                    BSFavLocManager.getInstance().save();
                    complete.onSuccess();
                } catch (Exception e) {
                    // Deletion requests already sent before an exception stay in flight while
                    // failure is reported.
                    complete.onFailure(e);
                    Logger.iLog("BSFavLocManager Exception: " + e);
                }

            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }

    /**
     * Starts a subscription fetch for every alerts-active favorite and for the enabled device
     * location, then performs the same server cleanup as cleanOrphanedLocations. complete reflects
     * only the cleanup.
     */
    public void updateSubscriptions(@NonNull CompletionHandler complete) {

        if (ServerApi.getInstance().usingAlerts() == false || ServerApi.getInstance().isAlertsActive() == false) {
            complete.onSuccess();
            return;
        }

        // getLocations returns a copy, so adding the device location below does not put it into
        // the stored list.
        List<BSLocationModel> registeredLocations = BSFavLocManager.getInstance().getLocations();
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getDeviceLocation();

        if (deviceLocation != null && deviceLocation.getEnabled()) {
            registeredLocations.add(deviceLocation);
        }

        for (BSLocationModel eachLoc : registeredLocations) {
            if (eachLoc.getAlertsActive()) {
                // Subscriptions are fetched fire-and-forget. Only the cleanup below calls
                // complete.
                eachLoc.retrieveSubscriptions(new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                    }
                });
            }
        }

        ServerApi.getInstance().retrieveLocations(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray dataLocations;
                    try {
                        dataLocations = jsonObject.getJSONArray("locations");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        complete.onFailure(new Exception(
                                "Attempting to retrieve locations, fetching locations resulted in an exception: " + e.getMessage()));
                        return;
                    }

                    if (dataLocations == null) {
                        complete.onFailure(new Exception("Retrieving Locations resulted in null for the locations value."));
                        return;
                    }

                    // Same loop as in cleanOrphanedLocations: ids found locally or matching the
                    // device location are kept, and every other id is deleted on the server.
                    for (int y = 0; y < dataLocations.length(); y++) {

                        JSONObject locationData = null;
                        try {
                            locationData = dataLocations.getJSONObject(y);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        String locId = null;
                        try {
                            locId = locationData.getString("location_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (locId == null)
                            locId = "";

                        BSAlertsLocationModel location = getLocationForId(locId);
                        if (location == null) {
                            if (BSDeviceManager.getInstance().getDeviceLocation().getUuid().equals(locId))
                                continue;
                            ServerApi.getInstance().deleteLocation(locId, new PostCompletionHandler() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                }

                                @Override
                                public void onFailure(Throwable exception) {
                                }
                            });
                        }
                    }

                    BSFavLocManager.getInstance().save();
                    complete.onSuccess();
                } catch (Exception e) {
                    complete.onFailure(e);
                    Logger.iLog("BSFavLocManager Exception: " + e);
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });

    }

    /**
     * Adds server locations that are missing locally while keeping the existing local ones, unlike
     * fetchLocationsFromServer, which clears the list first. loadLegacy calls this after
     * converting legacy favorites.
     */
    public void mergeLocationsFromServer(@NonNull Context context, @NonNull CompletionHandler complete) {
        if (ServerApi.getInstance().usingAlerts() == false || ServerApi.getInstance().isAlertsActive() == false) {
            Logger.iLog(kLogTag, "usingAlerts: " + ServerApi.getInstance().usingAlerts() + " isAlertsActive: " + ServerApi.getInstance().isAlertsActive());
            complete.onSuccess();
            return;
        }

        ServerApi.getInstance().retrieveLocations(new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONArray dataLocations;
                    try {
                        dataLocations = jsonObject.getJSONArray("locations");
                        // getJSONArray throws instead of returning null, so reading length here
                        // needs no null check.
                        Logger.iLog(kLogTag, "dataLocations: " + dataLocations.length());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.iLog(kLogTag, "failure getting dataLocations");
                        complete.onFailure(new Exception(
                                "Attempting to retrieve locations, fetching locations resulted in an exception: " + e.getMessage()));
                        return;
                    }

                    Logger.iLog(kLogTag, "Found alert locations: " + dataLocations.length());

                    for (int y = 0; y < dataLocations.length(); y++) {

                        JSONObject locationData = null;
                        try {
                            locationData = dataLocations.getJSONObject(y);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            continue;
                        }

                        String label = null;
                        try {
                            label = locationData.getString("label");
                            Logger.iLog(kLogTag, "location found with label: " + label);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Boolean isActive = true;
                        try {
                            isActive = locationData.getBoolean("active");
                            Logger.iLog(kLogTag, "location found with active: " + isActive);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String locId = null;
                        try {
                            locId = locationData.getString("location_id");
                            Logger.iLog(kLogTag, "location found with uuid: " + locId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Unlike fetchLocationsFromServer, an entry without an id is not skipped;
                        // it is handled as id "".
                        if (locId == null)
                            locId = "";

                        // An existing local model is updated in place instead of duplicated.
                        BSAlertsLocationModel location = getLocationForId(locId);
                        if (location == null && context != null) {
                            // The favorite model is built first and then replaced by the device
                            // location when the entry is "mobile". A null label does not match
                            // in the check below.
                            location = new BSFavoriteLocationModel(0.0, 0.0, locId, label);
                            if (locId.equals("mobile") || "mobile".equalsIgnoreCase(label)) {
                                location = BSDeviceManager.getInstance().getDeviceLocation();
                                location.setUuid(locId);
                            }
                            else {
                                // Only non-mobile entries join the favorites list, and addLocation
                                // saves and notifies for each one.
                                addLocation((BSFavoriteLocationModel)location);
                            }
                        }

                        Logger.iLog("BSCombo!", "locationData for merge locations: " + locationData.toString());
                        location.updateWithData(locationData);
                        location.setAlertsActive(isActive);

                        // Reads the flag back from the model after setting it, then fetches
                        // subscriptions fire-and-forget for each active location.
                        if (location.getAlertsActive()) {
                            location.retrieveSubscriptions(new CompletionHandler() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onFailure(Throwable exception) {
                                }
                            });
                        }
                    }

                    // Saved after the loop so the fields set by updateWithData and setAlertsActive
                    // reach storage.
                    BSFavLocManager.getInstance().save();
                    complete.onSuccess();
                } catch (Exception e) {
                    complete.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });

    }
    /**
     * Thin wrapper that drops the server's JSON reply and reports only success or failure.
     */
    public void updateLocationOnServer(@NonNull BSLocationModel location, @NonNull CompletionHandler complete) {
        ServerApi.getInstance().updateLocation(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }


    /**
     * Passes the server's JSON reply through unchanged.
     */
    public void getSubscriptionsFromServer(@NonNull BSLocationModel location, @NonNull PostCompletionHandler complete) {
        ServerApi.getInstance().getSubscriptions(location, new PostCompletionHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                complete.onSuccess(jsonObject);
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onFailure(exception);
            }
        });
    }
    /**
     * The device location goes first when enabled, then the favorites in list order.
     * registerLocations then processes them one at a time.
     */
    public void registerLocationsOnServer(@NonNull CompletionHandler complete) {
        List<BSAlertsLocationModel> locationsToRegister = new ArrayList<>();

        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        if (device != null && device.getEnabled()) {
            Logger.iLog("BSCombo! BSFavLocMgr", "registerLocationsOnServer, device.enabled == true");
            locationsToRegister.add(device);
        }

        locationsToRegister.addAll(locations);

        Logger.iLog("BSCombo! BSFavLocMgr", "registerLocationsOnServer locations.size: " + locations.size());
        registerLocations(locationsToRegister, new CompletionHandler() {
            @Override
            public void onSuccess() {
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.iLog("BSCombo! BSFavLocMgr", "registerLocationsOnServer failure with error: " + exception.getLocalizedMessage() + exception.getMessage());
                complete.onFailure(exception);

            }
        });
    }
    /**
     * Recursive and sequential: each step copies the remaining list, takes its head, and moves on
     * only after that location's initOnServer succeeds. Locations already registered are skipped
     * without a request. The first failure stops the chain, leaving later locations unregistered,
     * and is passed to complete. Example: for [device, A, B] with A registered, it runs device
     * init, skips A, runs B init, then calls onSuccess on the empty list.
     */
    private void registerLocations(@NonNull List<BSAlertsLocationModel> locs, @NonNull CompletionHandler complete) {
        // Copying keeps the caller's list untouched when remove(0) takes the head.
        List<BSAlertsLocationModel> supply = new ArrayList<>(locs);

        if (supply.size() == 0) {
            complete.onSuccess();
            return;
        }

        BSAlertsLocationModel workingLoc = supply.remove(0);

        if (!workingLoc.isRegisteredOnServer()) {
            workingLoc.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    registerLocations(supply, complete );
                }

                @Override
                public void onFailure(Throwable exception) {
                    complete.onFailure(exception);
                }
            });
        }
        else {
            registerLocations(supply, complete );
        }
    }

    /**
     * Listeners get a single locationDeleted call with a null id instead of one call per location.
     * During loadLatest the list is cleared without that callback or the device-location switch.
     * Nothing is saved here, so stored preferences keep the old list until the next save.
     */
    public void clearLocations() {
        locations.clear();
        if (!loading) {
            BSActiveLocationManager.getInstance().makeDeviceLocationActive();
            for (BSFavLocManagerListener l : new ArrayList<>(locationListeners)) {
                l.locationDeleted(null);
            }
        }
    }

    /**
     * Returns a new list on each call: changes to it do not affect the manager, but the models
     * inside are the same objects.
     */
    public List<BSLocationModel> getLocations() {
        return new ArrayList<>(locations);
    }

    /**
     * Compiles because BSLocationModel is assignable to BSWeatherLocationModel. The copy can then
     * take the device location in fetchWeatherForLocations.
     */
    public List<BSWeatherLocationModel> getWeatherLocations() {
        return new ArrayList<>(locations);
    }

    /**
     * Filters a snapshot by isRegisteredOnServer. The device location is not among the candidates.
     */
    public List<BSLocationModel> getUnRegisteredLocations() {
        List<BSLocationModel> result = new ArrayList<>();
        List<BSLocationModel> supply = getLocations();

        for (BSLocationModel l : supply) {
            if (l.isRegisteredOnServer() == false) {
                result.add(l);
            }
        }

        return result;
    }
    /**
     * Exact, case-sensitive match on uuid, unlike hasLocation and getLocationIndex, which ignore
     * case. Returns the first match or null.
     */
    public BSLocationModel getLocationForId(@NonNull String locId) {
        List<BSLocationModel> supply = getLocations();

        for (BSLocationModel l : supply) {
            if (l.getUuid().compareTo(locId) == 0) {
                return l;
            }
        }

        return null;
    }

    /// @return null if not found at descriptionName
    public BSLocationModel getLocationForName(@NonNull String descriptionName) {

        // Case-sensitive nickname match. When several locations share a nickname, the first in
        // list order wins.
        for (BSLocationModel l : getLocations()) {
            if (l.getNickName().compareTo(descriptionName) == 0){
                return l;
            }
        }

        return null;
    }

    /**
     * Ids come back in the current list order.
     */
    public List<String> getLocationIds() {
        List<BSLocationModel> supply = getLocations();

        List<String> result = new ArrayList<>();

        for (BSLocationModel l : supply) {
            result.add(l.getUuid());
        }

        return result;
    }

    /// @return -1 if not found
    public int getLocationIndex(@NonNull String locationId) {
        // The index refers to list order at call time and can shift after any add, delete, or the
        // sort in loadLatest.
        List<BSLocationModel> supply = getLocations();

        for (int i = 0; i < supply.size(); i++) {
            BSLocationModel l = supply.get(i);
            if (l.getUuid().equalsIgnoreCase(locationId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Refreshes weather one location at a time for each favorite, plus the device location when it
     * is enabled and has valid coordinates. complete fires as soon as the first location finishes,
     * because completeOnCount is 1, and the rest keep refreshing afterwards. A failed fetch is
     * still reported as success.
     */
    public void fetchWeatherForLocations(@NonNull CompletionHandler complete) {

        List<BSWeatherLocationModel> supply = getWeatherLocations();
        BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation();

        if (deviceLoc != null && deviceLoc.getEnabled() && deviceLoc.hasValidCoordinates()) {
            supply.add(deviceLoc);
        }

        // With nothing to refresh it completes immediately, since no task would ever finish and
        // call back.
        if (supply.size() == 0) {
            complete.onSuccess();
            return;
        }

        final List<Runnable> next = new ArrayList<>();

        // The pool's idle threads end on their own. The SerialExecutor still runs only one
        // task at a time, and the pool is never shut down.
        ExecutorService pool = Executors.newCachedThreadPool();
        // A count of 1 makes complete fire after the first finished fetch, as traced in
        // SerialExecutor's handler. Its onFailure also maps to onSuccess.
        SerialExecutor serial = new SerialExecutor(pool, 1, new CompletionHandler() {
            @Override
            public void onSuccess() {
                Logger.iLog("SeqTest", "fetchWeatherForLocations SerialExecutor onSuccess");
                complete.onSuccess();
            }

            @Override
            public void onFailure(Throwable exception) {
                complete.onSuccess();
            }
        });
        List<Runnable> fetchers = new ArrayList<>();
        for (int i = 0; i < supply.size(); i++) {
            BSWeatherLocationModel l = supply.get(i);
            fetchers.add(new FetchRunnable(l));
        }
        // Queues every fetcher and starts the first. The method returns before any fetch finishes.
        serial.executeAll(fetchers);
    }

    /**
     * fetching and fetchQueue serve the queue-driven path in fetchWeatherForLocation and
     * continueFetching, which is separate from the SerialExecutor path.
     */
    private boolean fetching = false;
    private ArrayList<BSWeatherLocationModel> fetchQueue = new ArrayList<>();
    /**
     * Appends to the queue and starts the head only when no fetch is in progress. A call made
     * during a fetch just waits in the queue for continueFetching.
     */
    private void fetchWeatherForLocation(@NonNull BSWeatherLocationModel location) {
        fetchQueue.add(location);
        if (!fetching) {
            BSWeatherLocationModel loc = fetchQueue.get(0);
            fetching = true;

            Logger.iLog("BSCombo! BSFavLocMgr", "fetchWeatherForLocation. Coord: " + location.getCoordinate());
            loc.refreshWeatherData(true, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    continueFetching();
                }

                @Override
                public void onFailure(Throwable exception) {

                }
            });
        }
    }

    /**
     * Called after each successful refresh: drops the finished head, then starts the next entry or
     * clears fetching when the queue is empty. Only the success callback advances the queue.
     */
    private void continueFetching() {
        if (fetchQueue.size() > 0) {
            fetchQueue.remove(0);

            if (fetchQueue.size() > 0) {

                BSWeatherLocationModel loc = fetchQueue.get(0);
                fetching = true;
                Logger.iLog("BSCombo! BSFavLocMgr", "continueFetching. Coord: " + loc.getCoordinate());
                loc.refreshWeatherData(true, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        continueFetching();
                    }

                    @Override
                    public void onFailure(Throwable exception) {

                    }
                });
            }
            else {
                fetching = false;
            }
        }
        else
        {
            fetching = false;
        }
    }

    /**
     * Wraps one location's refresh so it can run as an executor task. complete must be assigned
     * before run, which SerialExecutor's wrapper does.
     */
    private class FetchRunnable implements Runnable {

        BSWeatherLocationModel loc;
        public CompletionHandler complete;

        public FetchRunnable(BSWeatherLocationModel loc) {
            this.loc = loc;
        }

        @Override
        public void run() {
            Logger.iLog("SeqTest", "Starting " + loc.getNickName());
            // Forwards the outcome to complete. For tasks queued by SerialExecutor, that handler
            // then schedules the next task.
            loc.refreshWeatherData(true, new CompletionHandler() {
                @Override
                public void onSuccess() {
                    Logger.iLog("SeqTest", "Ending " + loc.getNickName());
                    complete.onSuccess();
                }

                @Override
                public void onFailure(Throwable exception) {
                    Logger.iLog("SeqTest", "Ending " + loc.getNickName());
                    complete.onFailure(exception);
                }
            });
        }
    }

    // Runs queued tasks one after another; reports completion once completeOnCount tasks have finished.
    private class SerialExecutor implements Executor {

        /**
         * Pending wrapped tasks, taken one at a time by scheduleNext.
         */
        final Queue<Runnable> tasks = new ArrayDeque<>();
        final Executor executor;
        /**
         * The task last handed to the pool, or null when idle. The null check in executeAll and
         * execute decides whether a new chain must be started.
         */
        Runnable active;
        CompletionHandler complete;
        boolean calledComplete = false;
        /**
         * -1 means report only when the queue has drained. Any other value reports when exactly
         * that many tasks have finished.
         */
        int completeOnCount = 0;
        int numCompleted = 0;

        SerialExecutor(Executor executor, int completeOnCount, CompletionHandler complete) {
            this.executor = executor;
            this.complete = complete;
            this.completeOnCount = completeOnCount;
            numCompleted = 0;
        }

        /**
         * Each runnable is wrapped so a FetchRunnable gets this executor's handler just before it
         * runs. That handler is what triggers the next task.
         */
        public synchronized void executeAll(final List<Runnable> r) {
            int i = 0;
            while (i < r.size()) {
                final Runnable fin = r.get(i);
                tasks.add(new Runnable() {
                    public void run() {
                        if (fin instanceof FetchRunnable) {
                            ((FetchRunnable) fin).complete = handler;
                        }
                        fin.run();
                    }
                });
                i++;
            }

            // Starts a chain only when none is running. Otherwise the new tasks wait until the
            // running chain reaches them.
            if (active == null) {
                scheduleNext();
            }
        }

        @Override
        public synchronized void execute(@NonNull final Runnable r) {
            // Single-task form of executeAll, with the same wrapping.
            tasks.add(new Runnable() {
                public void run() {
                    if (r instanceof FetchRunnable){
                        ((FetchRunnable)r).complete = handler;
                    }
                    r.run();
                }
            });

            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Assigns and hands off in one step. When the queue is empty, active becomes null, which
         * lets a later executeAll or execute start again. Tasks that are not FetchRunnable never
         * call the handler, so a chain stops after them.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                executor.execute(active);
            }
        }

        /**
         * Called once per finished FetchRunnable. Trace with completeOnCount 1 and three tasks:
         * the first finish makes numCompleted 1 with two tasks queued, so the second branch
         * reports success and schedules the next task. The second finish (2) takes the last
         * branch. The third (3) finds the queue empty, but 3 is not 1, so the last branch polls
         * nothing and the executor goes idle. complete therefore fires once; with a single task,
         * the first branch fires it.
         */
        CompletionHandler handler = new CompletionHandler() {
            @Override
            public void onSuccess() {
                numCompleted++;
                Logger.iLog("SeqTest", "Fetch for location complete.");
                Logger.iLog("SeqTest", "tasks size: " + tasks.size() + ", completeOnCount: " + completeOnCount + ", numCompleted: " + numCompleted);
                if (tasks.size() == 0 && (completeOnCount == -1 || numCompleted == completeOnCount)) {
                    complete.onSuccess();
                }
                else if (numCompleted == completeOnCount) {
                    Logger.iLog("SeqTest", "numCompleted == completeOnCount");
                    complete.onSuccess();
                    scheduleNext();
                }
                else {
                    scheduleNext();
                }
            }

            @Override
            public void onFailure(Throwable exception) {
                // A failed fetch still counts as finished so the queue moves on.
                onSuccess();
            }
        };
    }

    /**
     * Saves only when ApplicationContextManager has a context; otherwise the call does nothing.
     */
    public void save() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        if (context == null)
            return;

        this.save(context);
    }
    /**
     * Writes the list as two-level JSON: the favorites are serialized to a JSON string, which
     * becomes the locations field of a SaveDataObject that is then serialized again. loadLatest
     * reverses both steps.
     */
    public void save(@NonNull Context context) {
        // Skip if a save is already in progress
        if (saving) {
            return;
        }

        saving = true;
        try {
            Logger.iLog("SAVING", "Starting Save");

            Logger.iLog("SAVING", "Writer ready");

            GsonBuilder gsonBuilder = new GsonBuilder();
            // serializeNulls writes null fields as explicit nulls instead of omitting them.
            gsonBuilder.serializeNulls();
            Gson gson = null;
            // The list is serialized as BSFavoriteLocationModel elements, so the serializer
            // registered below handles each one.
            Type arrayTypeV2 = new TypeToken<List<BSFavoriteLocationModel>>(){}.getType();

            gsonBuilder.registerTypeAdapter(BSFavoriteLocationModel.class,
                    new BSFavoriteLocationModel.BSLocationModelSerializer());

            gson = gsonBuilder.create();

            Logger.iLog("SAVING", "Getting locations");

            Logger.iLog("SAVING", "Serializing ");
            String serialized = gson.toJson(locations, arrayTypeV2);
            Logger.iLog("SAVING", "Serializing complete - " + serialized);

            SaveDataObject elements = new SaveDataObject();
            // Format tag written into the saved data. loadLatest does not read it.
            elements.version = "1.0";
            elements.locations = serialized;

            Logger.iLog("SAVING", "serialized locs  " + serialized);
            Type arrayType = new TypeToken<SaveDataObject>(){}.getType();
            String save = gson.toJson(elements, arrayType );

            // The file name and key must match the ones in loadLatest exactly, or the saved data
            // is not found on the next load.
            SharedPreferences sharedPref = context.getSharedPreferences("BaronFavLocations_v2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("locations_v2", save);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so save does not wait on disk I/O.
            editor.apply();
            Logger.iLog("SAVING", "save complete  ");

            Logger.iLog("SAVING", "Done saving");

        }
        catch (Exception e) {
            // Serialization and preference errors are only printed, and callers get no signal that
            // the save failed.
            e.printStackTrace();
        }
        // Reset outside the try so a caught exception does not leave saving stuck at true.
        saving = false;
    }

    /**
     * Converts legacy SDK data into favorites. Then, when legacy alert data loads, it merges in
     * the server's list and registers any location the server lacks. completionHandler fires once,
     * at the end of whichever path runs.
     */
    public void loadLegacy(@NonNull final Context context, final CompletionHandler completionHandler) {
        // Returns at once if loadLatest already succeeded in this process.
        if (loaded) {
            completionHandler.onSuccess();
            return;
        }

        try {
            Logger.iLog("BSCombo! BSFavLocMgr", "V2 not found, beginning load of legacy SDK locations");

            LegacyLocationLoader legacyLocsLoader = new LegacyLocationLoader();
            legacyLocsLoader.load_v1_models(context);

            // Any favorites already in memory are replaced by the converted legacy ones.
            locations.clear();

            if (legacyLocsLoader.locations != null) {
                Logger.iLog("BSCombo! BSFavLocMgr", "Legacy SDK found " + legacyLocsLoader.locations.size() + " locations");
                for (int i = 0; i < legacyLocsLoader.locations.size(); i++) {
                    BSLocationModel_v1 eachLoc = legacyLocsLoader.locations.get(i);
                    Logger.iLog("BSCombo! BSFavLocMgr", "Legacy location found with locationId of:  " + eachLoc.locationId);
                    // Legacy entries with id "device" or "mobile", in any case, are not converted;
                    // the device location comes from BSDeviceManager instead.
                    if (!eachLoc.locationId.equalsIgnoreCase("device") && !eachLoc.locationId.equalsIgnoreCase("mobile")) {
                        BSFavoriteLocationModel location = new BSFavoriteLocationModel(eachLoc);
                        locations.add(location);
                    }
                }
            } else {
                Logger.iLog("BSCombo! BSFavLocMgr", "Legacy SDK found . legacyLocsLoader.locations is empty");
            }

            // Saved right away so the next start finds data in the current format and takes the
            // loadLatest path.
            BSFavLocManager.getInstance().save();
            Logger.iLog("BSCombo! BSFavLocMgr", "Beginning load of legacy alert locations");

            LegacyAlertsLoader alertsLoader = new LegacyAlertsLoader();
            // The server merge and registration happen only when LegacyAlertsLoader.load reports
            // true. Otherwise loading ends successfully here.
            if (alertsLoader.load(context)) {
                Logger.iLog("BSCombo! BSFavLocMgr", "Attempting to merge locations from server. Current location count: " + locations.size());
                //Get locations from server and merge
                mergeLocationsFromServer(context, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        Logger.iLog("BSCombo! BSFavLocMgr", "Merge locations successful. Current location count: " + locations.size());
                        for (int i = 0; i < locations.size(); i++) {
                            Logger.iLog("BSCombo! BSFavLocMgr", "Merged location found with locationId of:  " + locations.get(i).getUuid());
                        }

                        Logger.iLog("BSCombo! BSFavLocMgr", "Attempting to register locations on server. Current unregistered count: " + getInstance().getUnRegisteredLocations().size());

                        //Register locations with the server that are missing there
                        getInstance().registerLocationsOnServer(new CompletionHandler() {
                            @Override
                            public void onSuccess() {
                                Logger.iLog("BSCombo! BSFavLocMgr", "Registered locations successful");
                                // Saves again after registration has run for every location.
                                BSFavLocManager.getInstance().save();
                                completionHandler.onSuccess();
                            }

                            @Override
                            public void onFailure(Throwable exception) {
                                Logger.iLog("BSCombo! BSFavLocMgr", "Registered locations failure: " + exception.getMessage() + exception.getCause());
                                completionHandler.onFailure(exception);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        Logger.iLog("BSCombo! BSFavLocMgr", "Merge locations failure: " + exception.getMessage() + exception.getCause());
                        completionHandler.onFailure(exception);
                    }
                });
            }
            else {
                completionHandler.onSuccess();
            }
        } catch (Exception e) {
            // Only exceptions thrown before any server callback are caught here. They are reported
            // through onFailure.
            Logger.iLog("BSCombo! LOADING EXCEP", "Done Loading - " + e.toString());
            completionHandler.onFailure(e);
        }

    }

    /**
     * Tries the current format first. loadLatest also returns true when there is no app context or
     * a load is already running, so the legacy path runs only after loadLatest found no saved data
     * or failed to parse it.
     */
    public void load(final CompletionHandler completionHandler) {
        if (loadLatest() == false) {
            Context context = ApplicationContextManager.getInstance().getAppContext();
            if (context != null)
                loadLegacy(context, new CompletionHandler() {
                    @Override
                    public void onSuccess() {
                        completionHandler.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                        completionHandler.onFailure(exception);
                    }
                });
        }
        else {
            completionHandler.onSuccess();
        }
    }

    /**
     * Returns true without loading when no application context is available, so callers treat that
     * case as done.
     */
    public boolean loadLatest() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        if (context == null)
            return true;

        return loadLatest(context);
    }
    public boolean loadLatest(@NonNull Context context) {

        // Returns true without touching the list when another load is running, and the caller
        // cannot tell this apart from a finished load.
        if (loading)
            return true;

        loading = true;
        try {
            Logger.iLog("BSCombo! BSFavLocMgr", "Starting to load V2");
            SharedPreferences sharedPref = context.getSharedPreferences("BaronFavLocations_v2", Context.MODE_PRIVATE);

            // null means nothing was saved in this format, which makes load fall back to
            // loadLegacy.
            String savedLocations = sharedPref.getString("locations_v2", null);
            if (savedLocations != null) {
                Logger.iLog("BSCombo! BSFavLocMgr", "V2 found, beginning load");

                // Builds each favorite through its JsonObject constructor instead of Gson's
                // reflective creation.
                JsonDeserializer<BSFavoriteLocationModel> deserializer = new JsonDeserializer<BSFavoriteLocationModel>() {
                    @Override
                    public BSFavoriteLocationModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                        JsonObject jsonObject = json.getAsJsonObject();
                        return new BSFavoriteLocationModel(jsonObject, context);
                    }
                };

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(BSFavoriteLocationModel.class, deserializer);
                Gson gson = gsonBuilder.create();

                // First level: the wrapper whose locations field holds the list as a JSON string.
                BSFavLocManager.SaveDataObject newData = gson.fromJson(savedLocations, SaveDataObject.class );
                // Cleared before the inner parse, so an exception in that parse leaves the list
                // empty and loadLatest returns false.
                locations.clear();

                Type arrayTypeV2 = new TypeToken<List<BSFavoriteLocationModel>>(){}.getType();
                // Second level: replaces the list reference with the new list from Gson, so any
                // reference to the old list no longer reflects the manager.
                locations = gson.fromJson(newData.locations, arrayTypeV2);
                // After loading, list order follows the models' natural ordering rather than saved
                // order.
                Collections.sort(locations);

                for (int i = 0; i < locations.size(); i++) {
                    BSLocationModel eachLoc = locations.get(i);

                    if (eachLoc.getUuid() != null && eachLoc.getActualName() != null) {
                        Logger.iLog("BSCombo! loadLatest", "location: " + eachLoc.getActualName() + " with uuid of: " + eachLoc.getUuid());
                    }

                    // Ids that fail Util.stringContainsNCharacters(id, '-', 4) are replaced with
                    // Util.generatedRandomUUID(), and the save below stores the replacement. A
                    // null id is left as it is.
                    if (eachLoc.getUuid() != null && !Util.stringContainsNCharacters(eachLoc.getUuid(), '-', 4)) {
                        eachLoc.setUuid(Util.generatedRandomUUID());
                    }
                }

                // Runs while loading is still true. save does not check that flag, so the write
                // goes through.
                BSFavLocManager.getInstance().save();

                Logger.iLog("BSCombo! LOADING", "Done Loading - " + locations.size());
                loaded = true;
                loading = false;
                return true;
            }

        } catch (Exception e) {
            Logger.iLog("BSCombo! LOADING EXCEP", "Done Loading - " + e.toString());
        }
        // Reached on missing data or any caught exception, and loaded stays unchanged.
        loading = false;
        return false;
    }


    /**
     * Forwards the tap to every listener over a snapshot, like the add and delete notifications.
     */
    public void alertTapped(BSLocationModel loc) {
        for(BSFavLocManagerListener l : new ArrayList<>(locationListeners)) {
            l.alertTappedForLocation(loc);
        }
    }

    /**
     * Wrapper for the stored format: locations holds the already serialized list, and version
     * holds the tag written by save.
     */
    private class SaveDataObject implements Serializable {
        public String locations;
        public String version;

    }

}
