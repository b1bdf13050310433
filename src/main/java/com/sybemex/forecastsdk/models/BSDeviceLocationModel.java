package com.sybemex.forecastsdk.models;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Location that follows the device, adding an enabled flag to the alerts-capable base model.
 */
public class BSDeviceLocationModel extends BSLocationModel implements Serializable {

    /* *************************************** */
    // region JSON Keys
    /* *************************************** */

    private transient static String Key_UUID = "UUID";
    private transient static String Key_Latitude = "Lat";
    private transient static String Key_Longitude = "Lon";
    private transient static String Key_NickName = "DisplayName";
    private transient static String Key_ActualName = "ActualName";
    private transient static String Key_AlertsActive = "on";
    private transient static String Key_State = "State";
    private transient static String Key_City = "City";
    private transient static String Key_Country = "Country";
    private transient static String Key_Address = "Address";
    private transient static String Key_Subscriptions = "Subscriptions";
    private transient static String Key_Enabled = "Enabled";

    // endregion





    /* *************************************** */
    // region Fields
    /* *************************************** */

    private Boolean enabled = false;




    /* *************************************** */
    // region Constructors & Accessors
    /* *************************************** */

    /**
     * Creates a new location with the provided coordinates
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public BSDeviceLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null);
        // Redundant with the chained constructor, but this keeps new device locations disabled
        // whichever constructor is used.
        enabled = false;
    }

    /**
     * Creates a new device location with the provided coordinate
     * @param latitude the latitude
     * @param longitude the longitude
     * @param uuid an optional uuid string
     * @param name an optional name string
     */
    public BSDeviceLocationModel(double latitude, double longitude, String uuid, String name) {
        this(new LatLng(latitude, longitude), uuid, name, name);
        enabled = false;
    }

    /**
     * Creates a new device location with the provided coordinate
     * @param coordinate the coordinate
     * @param uuid an optional uuid string
     * @param actualName an optional name string
     * @param nickName an optional nick name string
     */
    public BSDeviceLocationModel(LatLng coordinate, String uuid, String actualName, String nickName) {
        super(coordinate, uuid, actualName, nickName);
        enabled = false;
    }

    /**
     * Creates a new device location from JSON data
     * @param json the JSON data
     */
    public BSDeviceLocationModel(JsonObject json, JsonDeserializationContext context) {
        // Stored data with no "Enabled" key loads as enabled, while every other constructor starts
        // disabled.
        super(json, context);

        JsonElement enabledJSON = json.get(Key_Enabled);
        if (enabledJSON != null && !enabledJSON.isJsonNull()) {
            enabled = enabledJSON.getAsBoolean();
        }
        else {
            // The default here is true, not false, so device locations saved without the key stay
            // on after loading.
            enabled = true;
        }
    }

    /**
     * Creates a new location by migrating a legacy version of the device location model.
     * @param model_v - the legacy location model
     */
    public BSDeviceLocationModel(BSLocationModel_v1 model_v) {
        super(model_v);
        // Migrated legacy device locations start disabled.
        enabled = false;
    }

    @Override
    public Boolean isDeviceLocation() {
        return true;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    // endregion




    /* *************************************** */
    // region Serializer
    /* *************************************** */

    public static class BSDeviceModelSerializer implements JsonSerializer<BSDeviceLocationModel> {
        /**
         * Writes the same keys the JSON constructor reads, plus the UUID, the "on" alerts flag and
         * the subscriptions. The time zone is not written because it is looked up again on load.
         */
        @Override
        public JsonElement serialize(BSDeviceLocationModel src, Type typeOfSrc, JsonSerializationContext context) {
            Gson gson = new Gson();
            JsonObject json = new JsonObject();

            json.addProperty(Key_UUID, src.getUuid());
            json.addProperty(Key_NickName, src.getNickName());
            json.addProperty(Key_ActualName, src.getActualName());
            json.addProperty(Key_Latitude, src.getLatitude());
            json.addProperty(Key_Longitude, src.getLongitude());
            json.addProperty(Key_AlertsActive, src.getAlertsActive());
            json.addProperty(Key_State, src.getState());
            json.addProperty(Key_Country, src.getCountry());
            json.addProperty(Key_Address, src.getStreetAddress());
            json.addProperty(Key_City, src.getCity());
            json.addProperty(Key_Enabled, src.getEnabled());

            // The subscription map is serialized with a fresh Gson instead of the context, so
            // custom adapters registered on the outer Gson do not apply to it.
            Type subsType = new TypeToken<HashMap<String, BSSubscription>>() {}.getType();
            json.add(Key_Subscriptions, gson.toJsonTree(src.getSubscriptionMap(), subsType));

            return json;
        }
    }

    // endregion
}
