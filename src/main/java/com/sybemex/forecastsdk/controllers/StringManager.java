package com.sybemex.forecastsdk.controllers;

/**
 * Sentence pieces of the alert texts (BSWeatherAlert.getMessageText, alert sharing). The host app
 * may replace the public fields, e.g. with translations.
 */
public class StringManager
{
    private static volatile StringManager instance = null;

    /**
     * Double-checked locking on a volatile field, so every thread gets the one instance.
     */
    public static StringManager getInstance()
    {
        if (instance == null)
        {
            synchronized (StringManager.class)
            {
                if (instance == null)
                {
                    instance = new StringManager();
                }
            }
        }
        return instance;
    }

    /**
     * Pieces are joined as they stand, so keep their leading and trailing spaces in any
     * replacement.
     */
    public String wasIssuedForText = "This alert was issued for ";
    public String singleLocationText = "your location";
    public String multipleLocationText = "your locations";
    public String atTextAlertDetails = "at ";
    public String alertShareWithBTIText = " with a BTI of ";
    public String alertDetailsAText = "A ";

    private StringManager() {}
}
