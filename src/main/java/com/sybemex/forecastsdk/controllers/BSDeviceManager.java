/*
 * Keeps one device-location record for the app, starting from a disabled placeholder at (0,0), and
 * keeps it in step with GPS callbacks. GPSManager calls locationUpdatedWith and the services
 * methods on the single registered instance. Each fix updates the record, may trigger geocoding
 * and a server init or update depending on the distance moved, and then notifies registered
 * listeners. save and load store the record in shared preferences as JSON wrapped inside a second
 * JSON object, and each is guarded by a flag that makes a nested call return at once.
 */
package com.sybemex.forecastsdk.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.sybemex.forecastsdk.utils.Util;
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
import java.util.ArrayList;
import java.util.List;

public class BSDeviceManager implements GPSManagerListener
{
    /**
     * The record every callback reads and writes. The constructor and load replace null with the
     * placeholder, but setDeviceLocation can store null, so the notify and services methods check
     * for it.
     */
    private BSDeviceLocationModel deviceLocation;

    /**
     * Set only while load or save runs, so a call made during that run returns without doing
     * anything; each flag is cleared after its catch block, so a failure does not block later
     * calls.
     */
    private Boolean loading = false;
    private Boolean saving = false;

    /**
     * Duplicates are rejected by equals in addDeviceChangeListener, so a listener registered twice
     * is notified once per event.
     */
    private final ArrayList<BSDeviceManagerListener> locationListeners = new ArrayList<>();

    private static volatile BSDeviceManager instance;

    public static BSDeviceManager getInstance()
    {
        // Double-checked locking: the volatile field lets the unsynchronized first check see a
        // fully built instance, and the second check inside the lock stops two threads from both
        // constructing one.
        if ( instance == null )
        {
            synchronized ( BSDeviceManager.class )
            {
                if ( instance == null )
                    instance = new BSDeviceManager();
            }
        }
        return instance;
    }

    private BSDeviceManager()
    {
        // we should ALWAYS have a device location
        if ( deviceLocation == null )
        {
            // The placeholder keeps getDeviceLocation non-null before the first fix or load; its
            // (0,0) coordinates are what later marks the first real fix.
            deviceLocation = new BSDeviceLocationModel(0,0);
            deviceLocation.setNickName("Current Location");
            deviceLocation.setEnabled(false);
        }

        // Registering here means the first getInstance call starts GPS callbacks to this object.
        GPSManager.getInstance().addGPSListener(this);
    }

    public void addDeviceChangeListener(BSDeviceManagerListener listener)
    {
        if (!locationListeners.contains(listener))
            locationListeners.add(listener);
    }

    public void removeDeviceChangeListener(BSDeviceManagerListener listener)
    {
        locationListeners.remove(listener);
    }

    @Override
    public void locationUpdatedWith(Location location)
    {
        Context context = ApplicationContextManager.getInstance().getAppContext();

        // True only while the record still holds exactly (0,0), the placeholder. For example,
        // after load restores a saved fix at (45.1, -93.2), it stays false, so the server init
        // below is skipped.
        boolean initialized = false;

        if ( deviceLocation == null )
        {
            deviceLocation = new BSDeviceLocationModel(0,0);
            deviceLocation.setNickName("Current Location");
            deviceLocation.setEnabled(false);
        }

        if ( deviceLocation.getLatitude() == 0 && deviceLocation.getLongitude() == 0 )
           initialized = true;

        // First usable fix: copy it in, enable the record only if location permission is granted,
        // geocode it, and let the active-location manager react. After this branch, the distance
        // below compares the fix with the record just set from it.
        if ( !deviceLocation.hasValidCoordinates())
        {
            deviceLocation.set(location);
            deviceLocation.setNickName("Current Location");
            deviceLocation.setEnabled(GPSManager.getInstance().checkLocationPermission());
            if ( deviceLocation.getEnabled() )
                notifyDeviceEnabledListeners();

            // first time, make sure we do this one
            Logger.iLog("BSCombo!", "onLocationChanged device lat: " + deviceLocation.getLatitude() + " lon: " + deviceLocation.getLongitude());
            deviceLocation.geocodeData(context);

            BSActiveLocationManager.getInstance().updateActiveLocationIfNeeded();
        }

        // see how far away from the current record
        double distance = Util.distanceBetweenLatLon(location.getLatitude(), location.getLongitude(), deviceLocation.getLatitude(), deviceLocation.getLongitude());

        deviceLocation.set(location);

        // Only large moves force a fresh geocode; smaller moves keep the existing geocoded data.
        if ( distance > 15000 )
        {
            // geocode
            deviceLocation.forceRefreshData(context);
        }

        Logger.iLog("BSCombo!", "uninit location lat: " + deviceLocation.getLatitude() + " uninit location long: " + deviceLocation.getLongitude());
        Logger.iLog("BSCombo!", "changeDistance: " + distance);

        // if alerts not active, but should be, send up to server
        if ( !deviceLocation.getAlertsActive() && ServerApi.getInstance().isAlertsActive() && initialized)
        {
            deviceLocation.initOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {
                    save();
                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.eLog("BSCombo! BSDeviceMgr", "An exception occurred while initializing the device's location.");
                    t.printStackTrace();
                }
            });
        }

        // if alerts active and first fix or changeDistance >= limit, update on server
        if ( deviceLocation.getAlertsActive() && (initialized || distance >= 500) )
            deviceLocation.updateOnServer(new CompletionHandler() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(Throwable t) {
                    Logger.eLog("BSCombo! BSDeviceMgr", "An exception occurred while updating the device's location.");
                    t.printStackTrace();
                }
            });

        // Listeners get currentLocationGeocoded after every fix, whichever branches above ran.
        notifyDeviceLocationListeners();
    }

    @Override
    public void servicesStarted()
    {
        // With a null record, the notify call below does nothing.
        if ( deviceLocation != null )
            deviceLocation.setEnabled(true);
        notifyDeviceEnabledListeners();
    }

    @Override
    public void servicesStopped()
    {
        if ( deviceLocation != null )
            deviceLocation.setEnabled(false);
        notifyDeviceDisabledListeners();
    }

    @Override
    public void servicesDenied()
    {
        if ( deviceLocation != null )
            deviceLocation.setEnabled(false);
        notifyDeviceDisabledListeners();
    }

    @Override
    public void servicesAuthorized()
    {
    }

    private void notifyDeviceLocationListeners()
    {
        if ( deviceLocation != null )
        {
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback without disturbing this loop.
            List<BSDeviceManagerListener> listeners = new ArrayList<>(locationListeners);
            int size = listeners.size();

            for ( int i = 0; i < size; i++ )
                if ( i < listeners.size() )
                    listeners.get(i).currentLocationGeocoded(deviceLocation);
        }
    }

    public void notifyDeviceEnabledListeners()
    {
        if ( deviceLocation != null )
        {
            List<BSDeviceManagerListener> listeners = new ArrayList<>(locationListeners);
            int size = listeners.size();

            for ( int i = 0; i < size; i++ )
                if ( i < listeners.size() )
                    listeners.get(i).currentLocationEnabled(deviceLocation);
        }
    }

    public void notifyDeviceDisabledListeners()
    {
        if ( deviceLocation != null )
        {
            List<BSDeviceManagerListener> listeners = new ArrayList<>(locationListeners);
            int size = listeners.size();

            for ( int i = 0; i < size; i++ )
                if ( i < listeners.size() )
                    listeners.get(i).currentLocationDisabled(deviceLocation);
        }
    }

    /**
     * The wrapper holds the record's JSON as a plain string, so the stored value is JSON whose
     * deviceLocation field is itself a JSON string. load unpacks it in two matching steps.
     */
    private class DeviceSaveDataObject implements Serializable
    {
        public String deviceLocation;
    }

    public void save() {
        if ( saving )
            return;

        saving = true;
        try
        {
            Logger.dLog("SAVING", "Starting Save");

            Logger.dLog("SAVING", "Writer ready");

            GsonBuilder gsonBuilder = new GsonBuilder();
            // serializeNulls writes null fields explicitly; a null record becomes the string
            // "null", which load turns back into the placeholder.
            gsonBuilder.serializeNulls();
            Type type = new TypeToken<BSDeviceLocationModel>(){}.getType();
            // Uses the model's own serializer; load uses the matching JsonObject constructor, so
            // the two must agree on field names.
            gsonBuilder.registerTypeAdapter(BSDeviceLocationModel.class, new BSDeviceLocationModel.BSDeviceModelSerializer());
            Gson gson = gsonBuilder.create();

            Logger.dLog("SAVING", "Serializing ");
            String jsonValue = gson.toJson(deviceLocation, type);

            Logger.dLog("SAVING", "Serializing complete - " + jsonValue);

            DeviceSaveDataObject saveDataObject = new DeviceSaveDataObject();
            saveDataObject.deviceLocation = jsonValue;

            Logger.dLog("SAVING", "serialized locs  " + (saveDataObject.deviceLocation));

            String serialized = gson.toJson(saveDataObject, new TypeToken<DeviceSaveDataObject>(){}.getType());

            // The file name and key must match those in load, or saved data is never found.
            SharedPreferences sp = ApplicationContextManager.getInstance().getAppContext().getSharedPreferences("BaronDeviceLocation", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putString("location", serialized);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background; any exception above is printed and swallowed.
            ed.apply();

            Logger.dLog("SAVING", "save complete  ");

            Logger.dLog("SAVING", "Done saving");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        saving = false;
    }

    public void load()
    {
        if ( loading )
            return;

        Context context = ApplicationContextManager.getInstance().getAppContext();
        // Returning here happens before the loading flag is set, so a later call can still retry.
        if ( context == null )
            return;

        loading = true;

        try
        {
            Logger.dLog("LOADING", "Begin Loading");

            SharedPreferences sp = context.getSharedPreferences("BaronDeviceLocation", Context.MODE_PRIVATE);
            String serialized = sp.getString("location", null);

            if ( serialized != null )
            {
                JsonDeserializer<BSDeviceLocationModel> deviceDateDeserializer = new JsonDeserializer<BSDeviceLocationModel>() {
                    @Override
                    public BSDeviceLocationModel deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
                        final JsonObject jsonObject = json.getAsJsonObject();

                        return new BSDeviceLocationModel(jsonObject, context);
                    }
                };

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(BSDeviceLocationModel.class, deviceDateDeserializer);
                Gson gson = gsonBuilder.create();

                DeviceSaveDataObject saveDataObject = gson.fromJson(serialized, DeviceSaveDataObject.class);
                Type type = new TypeToken<BSDeviceLocationModel>() {}.getType();
                // If parsing throws, this assignment never happens and the record keeps its
                // previous value; the catch only logs.
                deviceLocation = gson.fromJson(saveDataObject.deviceLocation, type);

                // Gson returns null when the inner string is null or "null", so the placeholder is
                // rebuilt.
                if ( deviceLocation == null )
                {
                    deviceLocation = new BSDeviceLocationModel(0, 0);
                    deviceLocation.setNickName("Current Location");
                    deviceLocation.setEnabled(false);
                }

                Logger.dLog("LOADING", "Done Loading") ;
            }
            else
                save();
        }
        catch (Exception e)
        {
            Logger.dLog("LOADING EXCEPTION", "Done Loading - " + e.toString());
        }

        loading = false;
    }

    public String getCurrentLocationDisplayName()
    {
        if ( deviceLocation != null && deviceLocation.getNickName() != null )
            if ( GPSManager.getInstance().hasGPS() )
                return deviceLocation.getNickName();

        return "Current Location";
    }

    public BSDeviceLocationModel getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(BSDeviceLocationModel deviceLocation) {
        // The record is stored as given, null included, and saved at once.
        this.deviceLocation = deviceLocation;
        save();
    }

}
