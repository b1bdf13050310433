package com.sybemex.forecastsdk.models;

import android.location.Location;
import android.support.annotation.NonNull;

import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Root of the location models: the id and the coordinates. A location not yet registered on the
 * alerts server carries a temporary id starting with "XXXXX"; the server's location_id replaces it.
 * Locations sort by id.
 */
public class BaseLocationModel implements Comparable<BaseLocationModel> {

    private transient static String Key_UUID = "UUID";
    /**
     * An id starting with this prefix has not yet been given by the alerts server.
     */
    private transient static String Temporary_Prefix = "XXXXX";

    private String uuid;
    private double latitude;
    private double longitude;

    /**
     * @param uuid the id, or null for a new temporary id
     */
    public BaseLocationModel(String uuid) {
        // setUuid turns null into a new temporary id, so uuid is never null after construction.
        setUuid(uuid);
    }

    /**
     * Reads the id stored under "UUID"; the subclasses read the rest.
     */
    public BaseLocationModel(JsonObject json, JsonDeserializationContext context) {
        JsonElement uuidJson = json.get(Key_UUID);
        // A missing or JSON-null "UUID" gives a fresh temporary id rather than null.
        setUuid(uuidJson != null && !uuidJson.isJsonNull() ? uuidJson.getAsString() : null);
    }

    public BaseLocationModel(BSLocationModel_v1 model_v) {
        this(model_v.locationId);
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid the id, or null for a new temporary id
     */
    public void setUuid(String uuid) {
        // Example: null gives "XXXXX" plus a 36-character random UUID, 41 characters in all.
        this.uuid = (uuid != null) ? uuid : Temporary_Prefix + UUID.randomUUID().toString();
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Takes the coordinates of a location fix; the id stays.
     */
    public void set(Location location) {
        // A null fix is ignored and the coordinates stay.
        if (location != null) {
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
        }
    }

    public boolean hasValidCoordinates() {
        // Both limits are inclusive; NaN fails because every comparison with NaN is false. The
        // default 0, 0 passes.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    /**
     * Takes the server's "location_id" when the server location data holds one.
     */
    public void updateWithData(JSONObject data) {
        String locId = data.optString("location_id", null);
        // Data without location_id leaves the current id, temporary or not.
        if (locId != null) {
            setUuid(locId);
        }
    }

    @Override
    public int compareTo(@NonNull BaseLocationModel another) {
        // Compares id strings only; temporary ids share the "XXXXX" prefix, so they sort next to
        // each other.
        return uuid.compareTo(another.uuid);
    }
}
