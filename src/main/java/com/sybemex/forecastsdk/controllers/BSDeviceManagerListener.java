/*
 * Base class for device-location events with empty protected hooks; subclasses override only the
 * events they need.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;

public class BSDeviceManagerListener
{
    protected void currentLocationGeocoded(BSDeviceLocationModel location) {}
    protected void currentLocationEnabled(BSDeviceLocationModel location){}
    protected void currentLocationDisabled(BSDeviceLocationModel location){}

}
