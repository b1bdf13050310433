package com.sybemex.forecastsdk.interfaces;

import com.sybemex.forecastsdk.models.BSLocationModel;

import java.util.List;

/**
 * Interface used to manage the lifecycle of location data
 */
public interface BSLocationDataSource {
    /**
     * Locations handled by the SDK are read and persisted through this contract.
     */
    BSLocationModel getActiveLocation();

    /**
     * favoritesFirst asks for favorite locations ahead of the rest.
     */
    List<BSLocationModel> getOrderedLocationList(boolean favoritesFirst);

    BSLocationModel getLocationForId(String locationId);

    BSLocationModel getDeviceLocation();

    void clearSelectedLocation();

    void saveLocations();

    /**
     * Gets the selected location.
     *
     * @return the currently selected location
     */
    BSLocationModel getSelectedLocation();
}
