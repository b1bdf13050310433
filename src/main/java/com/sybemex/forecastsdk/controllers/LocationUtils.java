/*
 * Forwards each alerts-server request for one location straight to the ServerApi singleton, with
 * no checks or work of its own, so the handler passed in receives whatever ServerApi reports.
 * Callers outside the controllers package go through these static methods.
 */
package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;
import com.sybemex.forecastsdk.models.BSAlertsLocationModel;

/**
 * The alerts-server calls for one location, open to the models package (ServerApi is
 * package-private).
 */
public class LocationUtils
{
    /**
     * The constructor is private because only the static methods are used.
     */
    private LocationUtils() {}

    public static void initOnServer(BSAlertsLocationModel location, PostCompletionHandler complete)
    {
        ServerApi.getInstance().initLocation(location, complete);
    }

    public static void updateLocationOnServer(BSAlertsLocationModel location, PostCompletionHandler complete)
    {
        ServerApi.getInstance().updateLocation(location, complete);
    }

    public static void deleteLocationFromServer(BSAlertsLocationModel location, PostCompletionHandler complete)
    {
        ServerApi.getInstance().deleteLocation(location, complete);
    }

    public static void fetchSubscriptionsFromServer(BSAlertsLocationModel location, PostCompletionHandler complete)
    {
        ServerApi.getInstance().getSubscriptions(location, complete);
    }

    public static void updateSubscriptionsOnServer(BSAlertsLocationModel location, PostCompletionHandler complete)
    {
        ServerApi.getInstance().updateSubscriptions(location, complete);
    }
}
