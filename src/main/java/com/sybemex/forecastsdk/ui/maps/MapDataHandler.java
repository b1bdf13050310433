package com.sybemex.forecastsdk.ui.maps;

/**
 * Hands a place picked on the map to the add/edit location screen, which applies it once
 * (didUpdate) and then resets it.
 */
public class MapDataHandler {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile MapDataHandler instance = null;

    public static MapDataHandler getInstance() {
        if (instance == null) {
            synchronized (MapDataHandler.class) {
                if (instance == null) {
                    instance = new MapDataHandler();
                }
            }
        }
        return instance;
    }

    private boolean updated = false;
    private String name;
    private String state;
    private String country;
    private String address;
    private double latitude;
    private double longitude;

    private MapDataHandler() {}

    /**
     * @return true while a picked place waits to be applied
     */
    public boolean didUpdate() {
        return updated;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Forgets the picked place.
     */
    public void reset() {
        updated = false;
        name = null;
        state = null;
        country = null;
        address = null;
        // Zero is also a real coordinate, so check didUpdate rather than these values.
        latitude = 0;
        longitude = 0;
    }
}
