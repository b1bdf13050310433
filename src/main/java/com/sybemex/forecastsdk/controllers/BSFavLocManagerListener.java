package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.models.BSLocationModel;

/**
 * Base class with empty callbacks for BSFavLocManager events, so subclasses override only the
 * events they need. locationDeleted gets null when all locations are cleared at once.
 */
public class BSFavLocManagerListener
{
    /**
     * Protected, so BSFavLocManager in this package can call these while outside code can only
     * override them.
     */
    protected void locationAdded(BSLocationModel location) {}
    protected void locationDeleted(String uuid) {}
    protected void alertTappedForLocation(BSLocationModel location) {}
    protected void selectedLocationChanged(BSLocationModel location) {}
    protected void currentLocationAdded() {}
    protected void locationEnabled(BSLocationModel location) {}
    protected void locationDisabled(BSLocationModel location) {}
    /**
     * No location is passed; read the list again for the new order.
     */
    protected void locationsRearranged() {}

}
