/*
 * Tracks an active location id and a selected location id. Each id is resolved first against
 * BSFavLocManager's favorites, then against BSDeviceManager's device location. Only the active id
 * is persisted, as JSON in shared preferences through save and load; the selected id lives in
 * memory. Registered listeners hear about active and selected changes. The loading and saving
 * flags block re-entry, and while loading the make-active methods neither save nor notify.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybemex.forecastsdk.models.BSAlertsLocationModel;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BSActiveLocationManager
{
    /**
     * The field is volatile so that the double-checked locking in getInstance publishes a fully
     * built instance to other threads.
     */
    static private volatile BSActiveLocationManager instance = null;

    public static BSActiveLocationManager getInstance()
    {
        if (instance == null)
        {
            synchronized (BSActiveLocationManager.class)
            {
                if (instance == null)
                {
                    instance = new BSActiveLocationManager();
                }
            }
        }
        return instance;
    }

    private Boolean loading         = false;
    private Boolean saving          = false;
    /**
     * Set to true only when stored data was found and parsed by load.
     */
    private Boolean loaded          = false;
    private String kLogTag          = "BSCombo! BSActiveLocMgr";

    private String activeLocationId;
    private String selectedLocationId;

    private final ArrayList<BSActiveLocationManagerListener> activeListeners = new ArrayList<>();

    private Context context;

    private BSActiveLocationManager()
    {
        // The application context is captured once at construction, and save and load use it to
        // open shared preferences.
        context = ApplicationContextManager.getInstance().getAppContext();
    }

    public void addLocationChangeListener(BSActiveLocationManagerListener listener)
    {
        // Duplicate registrations are ignored, so each listener is notified once per change.
        if(!activeListeners.contains(listener))
        {
            activeListeners.add(listener);
        }
    }

    public void removeLocationChangeListener(BSActiveLocationManagerListener listener)
    {
        activeListeners.remove(listener);
    }

    public Context getContext() {
        return context;
    }

    /*
        ACTIVE LOCATION
     */
    public BSLocationModel getActiveLocation()
    {
        // Favorites are searched before the device location, and null is returned when the id
        // matches neither.
        if(activeLocationId == null) { return null; }

        List<BSLocationModel> locs = BSFavLocManager.getInstance().getLocations();
        for(BSLocationModel loc : locs)
        {
            if(loc.getUuid().equals(activeLocationId))
            {
                return loc;
            }
        }

        BSDeviceLocationModel devLoc = BSDeviceManager.getInstance().getDeviceLocation();
        if(devLoc != null)
        {
            if(devLoc.getUuid().equals(activeLocationId))
            {
                return devLoc;
            }
        }
        return null;
    }

    public String getActiveLocationId() {
        return activeLocationId;
    }

    /**
     * Unlike makeLocationActiveWithID, this stores and saves the id without checking that it
     * resolves and without notifying listeners.
     */
    public void setActiveLocationId(String activeLocationId) {
        this.activeLocationId = activeLocationId;
        save();
    }

    public boolean isDeviceLocationActive()
    {
        // This expects BSDeviceManager to have a device location, because its uuid is read without
        // a null check.
        return isLocationActive(BSDeviceManager.getInstance().getDeviceLocation().getUuid());
    }

    public boolean isLocationActive(BSLocationModel location)
    {
        return isLocationActive(location.getUuid());
    }

    public boolean isLocationActive(String uid)
    {
        if(activeLocationId == null) { return false; }
        return uid.equals(activeLocationId);
    }

    public void makeLocationActive(BSLocationModel loc)
    {
        if(loc == null) { return; }

        makeLocationActiveWithID(loc.getUuid());
    }

    public void makeLocationActiveWithID(String id)
    {
        if(id == null)
        {
            return;
        }
        // The id is accepted only if it names a favorite or the current device location; otherwise
        // the active id is left unchanged.
        BSLocationModel loc = BSFavLocManager.getInstance().getLocationForId(id);

        if(loc == null)
        {
            BSDeviceLocationModel devLoc = BSDeviceManager.getInstance().getDeviceLocation();
            if(devLoc != null && devLoc.getUuid().equals(id))
            {
                loc = devLoc;
            }
        }
        if(loc == null)
        {
            return;
        }
        activeLocationId = id;

        // During load the id is still stored, but saving and listener calls are skipped.
        if(!loading)
        {
            save();

            for (BSActiveLocationManagerListener listener : activeListeners) {
                listener.activeLocationChanged(loc);
            }
        }
    }

    public void makeDeviceLocationActive()
    {
        BSDeviceLocationModel deviceLoc = BSDeviceManager.getInstance().getDeviceLocation();
        if(deviceLoc == null) { return;}
        activeLocationId = deviceLoc.getUuid();

        if(!loading)
        {
            save();

            for (BSActiveLocationManagerListener listener : activeListeners) {
                listener.activeLocationChanged(deviceLoc);
            }
        }
    }

    /**
     * This acts only when the active id no longer resolves, for example after a favorite was
     * removed. An enabled device location wins; otherwise the first favorite is chosen, so with
     * favorites [A, B] and a disabled device, A becomes active. The id is set without saving or
     * notifying.
     */
    public void updateActiveLocationIfNeeded()
    {
        BSDeviceLocationModel device = BSDeviceManager.getInstance().getDeviceLocation();
        BSLocationModel loc = getActiveLocation();
        if(loc == null)
        {
            if(device != null)
            {
                if(device.getEnabled())
                {
                    activeLocationId = device.getUuid();
                    return;
                }
            }
            List<BSLocationModel> sortedLocations = BSFavLocManager.getInstance().getLocations();

            if(sortedLocations.size() > 0)
            {
                activeLocationId = sortedLocations.get(0).getUuid();
                return;
            }
        }
    }

    public void moveActiveToFront(List<BSLocationModel> locations)
    {
        // The list must be mutable. Breaking right after the remove and insert ends the for-each
        // loop before its iterator can see the modified list.
        if(activeLocationId == null) { return; }

        for (BSLocationModel loc : locations)
        {
            if(loc.getUuid().equals(activeLocationId))
            {
                locations.remove(loc);
                locations.add(0, loc);
                break;
            }
        }

    }

    public void clearActiveLocation()
    {
        // This neither saves nor notifies listeners.
        activeLocationId = null;
    }

    /*
        SELECTED LOCATION
     */
    public BSLocationModel getSelectedLocation() {
        if(selectedLocationId == null) { return null; }

        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
        for(BSLocationModel loc : locations)
        {
            if(loc.getUuid().equals(selectedLocationId))
            {
                return loc;
            }
        }
        BSDeviceLocationModel devLoc = BSDeviceManager.getInstance().getDeviceLocation();
        if(devLoc != null)
        {
            if(devLoc.getUuid().equals(selectedLocationId))
            {
                return  devLoc;
            }
        }
        return null;
    }

    /**
     * The index follows a display order in which an enabled device location is added to the
     * favorites list. It goes first when it is active, second otherwise, or alone when there are
     * no favorites. For example, with favorites [A, B] and a selected but inactive device, the
     * list becomes [A, device, B] and the method returns 1.
     */
    public int getSelectedLocationIndex()
    {
        if(selectedLocationId == null) { return -1; }

        List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();

        BSLocationModel dev = BSDeviceManager.getInstance().getDeviceLocation();
        if(dev != null && ((BSDeviceLocationModel)dev).getEnabled())
        {
            if(locations.size() == 0)
            {
                locations.add(dev);
            }
            else if(dev.getUuid().equals(activeLocationId))
            {
                locations.add(0, dev);
            }
            else
            {
                locations.add(1, dev);
            }
        }

        for(int i =0; i < locations.size(); i++)
        {
            // Each entry is cast to BSAlertsLocationModel, so every entry is expected to be of
            // that type.
            BSAlertsLocationModel location = (BSAlertsLocationModel) locations.get(i);

            if(location.getUuid().equals(selectedLocationId) )
            {
                return i;
            }
        }

        return -1;
    }

    public void setSelectedLocation(String id)
    {
        // The id is kept even if it resolves to nothing, but listeners are told only when it
        // resolves. The selection is never saved.
        selectedLocationId = id;
        BSLocationModel loc = getSelectedLocation();
        if(loc != null)
        {
            for (BSActiveLocationManagerListener listener : activeListeners)
            {
                listener.selectedLocationChanged(loc);
            }
        }
    }

    public void clearSelected()
    {
        selectedLocationId = null;
    }

    /*
        LOAD/SAVE
     */
    public void save()
    {
        // The flag is reset after the try/catch, so a failed save does not block later saves.
        if( saving ) { return; }
        saving = true;
        try
        {
            Logger.iLog("SAVING", "Starting Save");
            Logger.iLog("SAVING", "Writer ready");
            GsonBuilder builder = new GsonBuilder();
            // Nulls are written, so a cleared active id is stored as an explicit null and load
            // restores it as null.
            builder.serializeNulls();
            Gson gson = builder.create();

            Logger.iLog("SAVING", "Getting ActiveLocation");

            SaveDataObject saveDataObject = new SaveDataObject();
            saveDataObject.version = "1.0";
            saveDataObject.activeLocation = this.activeLocationId;

            String data = gson.toJson(saveDataObject, new TypeToken<SaveDataObject>(){}.getType());

            // The preference file and key here must match those read in load.
            final SharedPreferences prefs = this.context.getSharedPreferences( "BaronActiveLocation_v2", Context.MODE_PRIVATE );
            SharedPreferences.Editor eds = prefs.edit();
            eds.putString( "activeLocation_v2", data );
            // commit writes synchronously, so the caller waits for the disk write.
            eds.commit();
            Logger.iLog( "SAVING",  "save complete  ");
            Logger.iLog("SAVING", "Done saving");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        saving = false;
    }

    public void load()
    {
        // If the key is absent or parsing throws, the active id stays as it was and loaded stays
        // false.
        if(loading) { return; }

        loading = true;
        try
        {
            Logger.iLog(kLogTag, "Starting to load V2");
            SharedPreferences prefs = this.context.getSharedPreferences("BaronActiveLocation_v2", Context.MODE_PRIVATE);
            String data = prefs.getString("activeLocation_v2", null);
            if(data != null)
            {
                Logger.iLog( "BSCombo! BSFavLocMgr",  "V2 found, beginning load");

                Gson gsonReader  = new GsonBuilder().create();
                SaveDataObject saveDataObject = gsonReader.fromJson( data, SaveDataObject.class );

                this.activeLocationId = saveDataObject.activeLocation;
                Logger.iLog("BSCombo! LOADING", "Done Loading");
                loaded = true;
            }
        }
        catch ( Exception e )
        {
            Logger.iLog("BSCombo! LOADING EXCEP", "Done Loading - " + e.toString());
        }

        loading = false;
    }

    /**
     * Gson serializes these fields. The version is written as "1.0" but load never checks it.
     */
    private class SaveDataObject implements Serializable
    {
        public String version;
        public String activeLocation;
    }
}
