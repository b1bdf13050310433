package com.sybemex.forecastsdk.controllers;

import android.location.Location;

/**
 * Callbacks from GPSManager: location services state and each new location fix.
 */
public interface GPSManagerListener {

    public void servicesStarted();
    public void servicesStopped();
    public void servicesAuthorized();
    public void servicesDenied();
    /**
     * Receives each new location fix as GPSManager delivers it.
     */
    public void locationUpdatedWith(Location location);
}
