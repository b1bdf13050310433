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
 * User-saved location, identical to the base model apart from its own serializer.
 */
public class BSFavoriteLocationModel extends BSLocationModel implements Serializable {

    /* *************************************** */
    // region JSON Keys
    /* *************************************** */

    private transient static String Key_UUID = "UUID";
    private transient static String Key_Type = "Type";
    private transient static String Key_Date = "Date";
    private transient static String Key_Latitude = "Lat";
    private transient static String Key_Longitude = "Lon";
    private transient static String Key_NickName = "DisplayName";
    private transient static String Key_ActualName = "ActualName";
    private transient static String Key_AlertsActive = "on";
    private transient static String Key_State = "State";
    private transient static String Key_City = "City";
    private transient static String Key_Country = "Country";
    private transient static String Key_Address = "Address";
    private transient static String Key_TimeZone = "Timezone";
    private transient static String Key_Subscriptions = "Subscriptions";
    private transient static String Key_Registered = "Registered";
    private transient static String Key_Enabled = "Enabled";

    // endregion



    /* *************************************** */
    // region Constructors & Accessors
    /* *************************************** */

    /**
     * Creates a new location with the provided coordinates
     * @param latitude the latitude
     * @param longitude the longitude
     */
    public BSFavoriteLocationModel(double latitude, double longitude) {
        this(latitude, longitude, null, null);
    }

    /**
     * Creates a new location with the provided coordinate
     * @param latitude the latitude
     * @param longitude the longitude
     * @param uuid an optional uuid string
     * @param name an optional name string
     */
    public BSFavoriteLocationModel(double latitude, double longitude, String uuid, String name) {
        this(new LatLng(latitude, longitude), uuid, name, name);

    }

    /**
     * Creates a new location with the provided coordinate
     * @param coordinate the coordinate
     * @param uuid an optional uuid string
     * @param actualName an optional name string
     * @param nickName an optional nick name string
     */
    public BSFavoriteLocationModel(LatLng coordinate, String uuid, String actualName, String nickName) {
        super(coordinate, uuid, actualName, nickName);
    }

    /**
     * Creates a new location from JSON data
     * @param json the JSON data
     */
    public BSFavoriteLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }

    /**
     * Creates a new location loading the data from a legacy version of the location model.
     * @param model_v - legacy version of the location model
     */
    public BSFavoriteLocationModel(BSLocationModel_v1 model_v) {
        super(model_v);
    }

    // endregion

    /* *************************************** */
    // region Serializer
    /* *************************************** */

    public static class BSLocationModelSerializer implements JsonSerializer<BSFavoriteLocationModel> {
        /**
         * Writes the same keys as the device serializer except "Enabled". The declared keys for
         * Type, Date, Timezone and Registered are never written here.
         */
        @Override
        public JsonElement serialize(BSFavoriteLocationModel src, Type typeOfSrc, JsonSerializationContext context) {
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

            // A fresh Gson with an explicit map type is used so the subscription values serialize
            // as BSSubscription.
            Type subsType = new TypeToken<HashMap<String, BSSubscription>>() {}.getType();
            json.add(Key_Subscriptions, gson.toJsonTree(src.getSubscriptionMap(), subsType));

            return json;
        }
    }

    // endregion
}
