/*
 * Holds a location's coordinates, its actual and nick names, its address parts and its time zone.
 * Instances can be built from raw coordinates, from Gson JSON or from a legacy model. Each
 * constructor sets the coordinates first. It then resolves the time zone, using a remote
 * UTC-offset request when no zone is given. Last, it makes sure a name exists by falling back to
 * generateRandomName. Setting a name or the time zone notifies the registered listeners.
 * geocodeName reverse-geocodes the coordinates with Android's Geocoder, fills the names and
 * address fields, and persists through the device or favorites manager depending on the runtime
 * type.
 */
package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.NonNull;

import com.bradanor.velocityweather.Core.Products.Miscellaneous.UTCOffset;
import com.bradanor.velocityweather.Core.VelocityWeatherAPI;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BSCoreLocationModel extends BaseLocationModel {

    /* *************************************** */
    // region JSON Keys
    /* *************************************** */

    private transient static String Key_Latitude = "Lat";
    /**
     * These keys are static and transient, so Gson's default reflective serialization never writes
     * them as model data.
     */
    private transient static String Key_Longitude = "Lon";
    private transient static String Key_NickName = "DisplayName";
    private transient static String Key_ActualName = "ActualName";
    private transient static String Key_State = "State";
    private transient static String Key_City = "City";
    private transient static String Key_Country = "Country";
    private transient static String Key_Address = "Address";
    private transient static String Key_TimeZone = "Timezone";

    // endregion




    /* *************************************** */
    // region Fields
    /* *************************************** */

    private String nickName;
    private String actualName;
    private String streetAddress;
    private String postalCode;
    private String country;
    private String city;
    private String state;
    /**
     * Starts out as the device default while a remote lookup is pending, and stays that way if the
     * lookup fails or the coordinates are invalid.
     */
    private TimeZone timezone;
    /**
     * addCoreLocationListener re-creates this list if it is null, but both notify methods iterate
     * it without a null check.
     */
    private List<BSCoreLocationModelListener> coreListeners = new ArrayList<>();

    // used to block repeated geocoding requests
    private Date lastNameGeocode;

    // endregion





    /* *************************************** */
    // region Constructor & Accessors
    /* *************************************** */

    /**
     * Creates a new location with the provided coordinates
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public BSCoreLocationModel(double latitude, double longitude) {
        // Passes null uuid, names and time zone, so the new instance always gets a remote
        // time-zone lookup and a generated "Location N" name.
        this(latitude, longitude, null, null, null);
    }

    /**
     * Creates a new location with the provided coordinate
     * @param latitude the latitude
     * @param longitude the longitude
     * @param uuid an optional uuid string
     * @param nickName an optional nick name string
     * @param timezoneStr an optional time zone string
     */
    public BSCoreLocationModel(double latitude, double longitude, String uuid, String nickName, String timezoneStr) {
        // The single nickName argument is used as both the actual name and the nick name.
        this(new LatLng(latitude, longitude), uuid, nickName, nickName, timezoneStr);
    }

    /**
     * Creates a new location with the provided coordinate
     * @param coordinate the coordinate
     * @param uuid an optional uuid string
     * @param actualName an optional name string
     * @param nickName an optional nick name string
     * @param timezoneStr an optional time zone string
     */
    public BSCoreLocationModel(LatLng coordinate, String uuid, String actualName, String nickName, String timezoneStr) {
        // Coordinates must be set before geocodeTimezone runs, because it only issues a request
        // when hasValidCoordinates is true.
        super(uuid);
        setLatitude(coordinate.latitude);
        setLongitude(coordinate.longitude);
        this.nickName = nickName;
        this.actualName = actualName;

        // With no zone string, a remote lookup is started. Otherwise TimeZone.getTimeZone parses
        // the ID, and Java returns GMT for an ID it cannot understand.
        if (timezoneStr == null) {
            geocodeTimezone();
        }
        else {
            this.timezone = TimeZone.getTimeZone(timezoneStr);
        }

        // The fallback applies only when both names are null. setActualName then also copies the
        // generated name into nickName and notifies listeners.
        if (this.nickName == null && this.actualName == null) {
            setActualName(generateRandomName());
        }
    }

    /**
     * Creates a new location from JSON data
     * @param json the JSON data
     */
    public BSCoreLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);

        // Each key is optional. A missing or JSON-null coordinate keeps whatever value the base
        // constructor left.
        JsonElement latJson = json.get(Key_Latitude);
        if (latJson != null && !latJson.isJsonNull()) {
            setLatitude(latJson.getAsDouble());
        }

        JsonElement lonJson = json.get(Key_Longitude);
        if (lonJson != null && !lonJson.isJsonNull()) {
            setLongitude(lonJson.getAsDouble());
        }

        // Missing names become null so the generated-name fallback below can apply, while missing
        // address parts below become empty strings instead.
        JsonElement dispJson = json.get(Key_NickName);
        if (dispJson != null && !dispJson.isJsonNull()) {
            nickName = dispJson.getAsString();
        }
        else {
            nickName = null;
        }

        JsonElement actualNameJson = json.get(Key_ActualName);
        if (actualNameJson != null && !actualNameJson.isJsonNull()) {
            actualName = actualNameJson.getAsString();
        }
        else {
            actualName = null;
        }

        JsonElement stateJson = json.get(Key_State);
        if (stateJson != null && !stateJson.isJsonNull()) {
            state = stateJson.getAsString();
        }
        else {
            state = "";
        }

        JsonElement cityJson = json.get(Key_City);
        if (cityJson != null && !cityJson.isJsonNull()) {
            city = cityJson.getAsString();
        }
        else {
            city = "";
        }

        JsonElement countryJson = json.get(Key_Country);
        if (countryJson != null && !countryJson.isJsonNull()) {
            country = countryJson.getAsString();
        }
        else {
            country = "";
        }

        JsonElement addressJson = json.get(Key_Address);
        if (addressJson != null && !addressJson.isJsonNull()) {
            streetAddress = addressJson.getAsString();
        }
        else {
            streetAddress = "";
        }

        // The time zone is always re-resolved from the coordinates; the stored Timezone key is not
        // read here.
        geocodeTimezone();

        if (this.nickName == null && this.actualName == null) {
            setActualName(generateRandomName());
        }
    }

    /**
     * Creates a new location loading the data from a legacy version of the location model.
     * @param model_v - legacy version of the location model
     */
    public BSCoreLocationModel(BSLocationModel_v1 model_v) {
        super(model_v);

        this.setLatitude(model_v.getLatitude());
        this.setLongitude(model_v.getLongitude());
        this.nickName = model_v.displayName;
        // The legacy displayName becomes both names, so a null displayName triggers the generated
        // name below.
        this.actualName = model_v.displayName;

        Logger.iLog("BSCombo! BSlocationModel", "legacyLoc displayName: " + model_v.displayName + " lat: " + model_v.getLatitude() + " lon: " + model_v.getLongitude());
        geocodeTimezone(null);

        if (this.nickName == null && this.actualName == null) {
            setActualName(generateRandomName());
        }
    }

    /**
     * Gets the actual name. This is the name obtained from reverse geocoding.
     * @return the actual name
     */
    public String getActualName() {
        return actualName;
    }

    /**
     * When setting the actual name, the nick name gets set automatically if it is currently nil
     * @param actualName the actual name
     */
    public void setActualName(String actualName) {
        this.actualName = actualName;

        // For example, with nickName null and an actual name of "Springfield", the nick name
        // becomes "Springfield"; a nick name that is already set is kept.
        if (nickName == null) {
            nickName = this.actualName;
        }

        notifyNameChange();
    }

    /**
     * Gets the nick name.
     * @return the nick name
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * Sets the nick name. If the provided nick name is nil, then the actual name is used in its place.
     * @param nickName the nick name
     */
    public void setNickName(String nickName) {
        this.nickName = nickName;

        // A null argument falls back to the current actual name, so the nick name is null only
        // when the actual name is null too.
        if (this.nickName == null) {
            this.nickName = this.actualName;
        }

        notifyNameChange();
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    /**
     * Unlike the address setters, this one notifies listeners.
     */
    public void setTimezone(TimeZone timezone) {
        this.timezone = timezone;
        notifyTimeZoneChange();
    }


    public Boolean isDeviceLocation() {
        return false;
    }

    public LatLng getCoordinate() {
        // Builds a fresh LatLng on each call from the stored latitude and longitude.
        return new LatLng(getLatitude(), getLongitude());
    }

    public void setCoordinate(LatLng coordinate) {
        // Changing coordinates does not re-run time-zone or name geocoding; callers use
        // geocodeData or forceRefreshData for that.
        setLatitude(coordinate.latitude);
        setLongitude(coordinate.longitude);
        Logger.iLog( "BSCombo!", "BSFavoriteLocationModel setCoordinate. Lat: " + coordinate.latitude + " Lon: "+coordinate.longitude);
    }

    @Override
    public boolean hasValidCoordinates() {
        // Treats a zero in either axis as invalid. For example, (0.0, 12.5) returns false, which
        // also blocks the time-zone request.
        return (getLatitude() != 0 && getLongitude() != 0);
    }

    @Override
    public void updateWithData(JSONObject data) {
        super.updateWithData(data);

        String value = null;
        try {
            // "location_value" holds a JSON string that is parsed again; its "coordinates" array
            // is read as [longitude, latitude]. Any failed step prints the stack trace and skips
            // the steps after it.
            value = data.getString("location_value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (value != null) {

            JSONObject locValJSON = null;
            try {
                locValJSON = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (locValJSON != null) {
                JSONArray coordsJSON = null;
                try {
                    coordsJSON = locValJSON.getJSONArray("coordinates");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (coordsJSON != null) {
                    try {
                        Logger.iLog("BSCombo!", "BSFavoriteLocationModel updateWithData setLongitude with lon: "+coordsJSON.getDouble(0));
                        // Longitude and latitude are set in separate try blocks, so a failure
                        // reading index 1 still leaves the new longitude in place.
                        this.setLongitude(coordsJSON.getDouble(0));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        Logger.iLog("BSCombo!", "BSFavoriteLocationModel updateWithData setLongitude with lat: "+coordsJSON.getDouble(1));
                        this.setLatitude(coordsJSON.getDouble(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
    public void forceRefreshData(@NonNull Context context) {
        // Same sequence as geocodeData: an async time-zone request, then a forced name geocode.
        // Geocoder.getFromLocation blocks the calling thread.
        geocodeTimezone();
        geocodeName(true, context);
    }
    /**
     * Geocodes the data for this location.
     *
     */


    public void geocodeData(@NonNull Context context) {
        geocodeTimezone();
        geocodeName(true, context);
    }

    /**
     * Adds a new listener for core location model events.
     * @param listener the listener
     */
    public void addCoreLocationListener(BSCoreLocationModelListener listener) {
        if (coreListeners == null) {
            coreListeners = new ArrayList<>();
        }
        // A listener already present (by equals) is not added twice.
        if (!coreListeners.contains(listener)) {
            coreListeners.add(listener);
        }
    }

    /**
     * Removes a listener for core location model events.
     * @param listener the listener
     */
    public void removeCoreLocationListener(BSCoreLocationModelListener listener) {
        if (coreListeners != null) {
            coreListeners.remove(listener);
        }
    }

    private void notifyNameChange() {
        // Callbacks run synchronously in registration order on the caller's thread. A listener
        // must not add or remove listeners during the callback, because the loop uses the list's
        // iterator.
        for (BSCoreLocationModelListener listener : coreListeners) {
            listener.locationNameChanged();
        }
    }

    private void notifyTimeZoneChange() {
        for (BSCoreLocationModelListener listener : coreListeners) {
            listener.didUpdateTimezone();
        }
    }

    public void geocodeTimezone() {
        geocodeTimezone(null);
    }

    public void geocodeTimezone(final CompletionHandler complete) {
        // The reset happens before the request and sends no notification, so until a response
        // arrives getTimezone returns the device default.
        timezone = TimeZone.getDefault();
        // With invalid coordinates no request is made, and the completion handler is never called.
        if (hasValidCoordinates()) {
            VelocityWeatherAPI.requestUTCOffset(getCoordinate(), new Date(), new VelocityWeatherAPI.UIThreadCallback<UTCOffset>() {
                @Override
                public void onResponse(UTCOffset obj) {
                    // On success the response's zone replaces the default, listeners are notified,
                    // and then the optional completion handler runs.
                    timezone = obj.timeZone;
                    notifyTimeZoneChange();
                    if (complete != null) {
                        complete.onSuccess();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    // On error the zone stays at the device default and only the completion
                    // handler hears about it.
                    if (complete != null) {
                        complete.onFailure(error);
                    }
                }
            }
            );
        }
    }

    public void geocodeName(boolean force, @NonNull Context context) {
        //there is a 5 minute cool-down for name geocoding
        if (lastNameGeocode != null && new Date().getTime() - lastNameGeocode.getTime() < 300000 && !force) {
            return;
        }

        Geocoder coder = new Geocoder(context, Locale.getDefault());
        List<Address> address;
        try {
            // Requests at most one result.
            address = coder.getFromLocation(getCoordinate().latitude, getCoordinate().longitude, 1);
            Logger.iLog("BSCombo!", "geocodeName: lat: " + getCoordinate().latitude + " lon: "+ getCoordinate().longitude + " address: "+ address);
            // An empty or null result returns without updating lastNameGeocode, so the next call
            // is not throttled.
            if (address == null || address.size() <= 0) {
                return;
            }

            String locality = address.get(0).getLocality();
            String baseDisplayName = locality;
            String state = address.get(0).getAdminArea();
            String country = address.get(0).getCountryName();
            // stAbbrev comes from StateUtils.getStateAbbr applied to the admin area name.
            String stAbbrev = new StateUtils().getStateAbbr(state);


            if (!address.isEmpty()) {
                this.lastNameGeocode = new Date();

                // Name composition: locality "Austin" with abbreviation "TX" gives "Austin, TX".
                // With no abbreviation but country "France", "Paris" gives "Paris, France". A null
                // locality gives a null name.
                if (baseDisplayName != null && stAbbrev != null) {
                    baseDisplayName += (", " + stAbbrev);
                }
                else if (baseDisplayName != null && country != null) {
                    baseDisplayName += (", " + country);
                }

                // Passing null here leaves an existing nick name in place, but the actual name
                // becomes null.
                setActualName(baseDisplayName);
                this.state = new StateUtils().getStateAbbr(stAbbrev);

                if(country != null){this.country = country;}
                this.country = country;
                // After these assignments, state holds stAbbrev, country holds the geocoded
                // country name even when null, and city holds the locality.
                this.state = stAbbrev;
                this.city = locality;

                // Persists through the manager that matches the runtime type: device locations go
                // to BSDeviceManager, all others to BSFavLocManager.
                if (this instanceof BSDeviceLocationModel) {
                    BSDeviceManager.getInstance().save();
                } else {
                    BSFavLocManager.getInstance().save();
                }
            }
        } catch (IOException e) {
            // An IOException from the Geocoder is only printed; fields and lastNameGeocode stay
            // unchanged.
            e.printStackTrace();
        }
    }





    /**
     * Generates an alternative name by combining the current number of locations with a generic label.
     * @return the alternative name
     */
    protected String generateRandomName() {
        // Starts at the current location count and increments until the name is free. For example,
        // with 3 locations and "Location 3" taken, the result is "Location 4".
        int i = BSFavLocManager.getInstance().countLocations();
        String addName = "Location " + i;

        while (BSFavLocManager.getInstance().getLocationForName(addName) != null) {
            i += 1;
            addName = "Location " + i;
        }

        return addName;
    }

    // endregion
}
