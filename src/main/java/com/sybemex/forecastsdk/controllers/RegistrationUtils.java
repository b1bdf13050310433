package com.sybemex.forecastsdk.controllers;

import com.sybemex.forecastsdk.interfaces.PostCompletionHandler;

/**
 * Turns this device's alerts subscription on or off on the alerts server, for the UI packages
 * (ServerApi is package-private).
 */
public class RegistrationUtils
{
    /**
     * No instances; the static methods only forward to ServerApi.
     */
    private RegistrationUtils() {}

    public static void registerAndActivateOnServer(PostCompletionHandler complete)
    {
        ServerApi.getInstance().registerAndActivate(complete);
    }

    /**
     * Turns this device's alerts off; the result arrives through complete.
     */
    public static void deactivateOnServer(PostCompletionHandler complete)
    {
        ServerApi.getInstance().deactivate(complete);
    }
}
