package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Told when BSActiveLocationManager's active or selected location changes.
 */
public interface BSActiveLocationManagerListener {

    /**
     * Each callback receives the location that now holds that role.
     */
    public void activeLocationChanged(BSLocationModel location);
    public void selectedLocationChanged(BSLocationModel location);
}
