package com.sybemex.forecastsdk.controllers;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Text colours and fonts of the locations list. The host app may change the public fields before
 * the list is shown. Header texts sit on the location header colour (BaronForecast), so they are
 * white; row texts sit on a light background.
 */
public class FontColorManager
{
    private static volatile FontColorManager instance = null;

    /**
     * Double-checked locking on a volatile field, so every thread gets the one instance.
     */
    public static FontColorManager getInstance()
    {
        if (instance == null)
        {
            synchronized (FontColorManager.class)
            {
                if (instance == null)
                {
                    instance = new FontColorManager();
                }
            }
        }
        return instance;
    }

    /**
     * Plain fields with no change listener: nothing is told when one changes, so set them before
     * the list is built.
     */
    public int locationNameTextViewColor = Color.BLACK;
    public int actualNameTextViewColor = Color.DKGRAY;
    public int myCurrentLocationTextViewColorIsSubscribed = Color.BLACK;
    /**
     * The current-location row colour depends on its alerts state: black when subscribed, grey
     * when not.
     */
    public int myCurrentLocationTextViewColorIsNotSubscribed = Color.GRAY;
    public int locationsHeaderLocationServicesTextViewColor = Color.WHITE;
    /**
     * Keep this dark enough for the white header text drawn on it.
     */
    public int locationsHeaderLocationServicesBackgroundColor = Color.DKGRAY;
    public int currentLocationTextViewColor = Color.WHITE;
    public int customLocationsTextViewColor = Color.WHITE;
    public int customLocationsInstructionsTextViewColor = Color.DKGRAY;
    public int addLocationTextViewColor = Color.BLACK;

    /**
     * DEFAULT and DEFAULT_BOLD are shared system typefaces, so these defaults load no font.
     */
    public Typeface locationnameTextViewFont = Typeface.DEFAULT_BOLD;
    public Typeface myCurrentLocationTextViewFont = Typeface.DEFAULT_BOLD;
    public Typeface locationsHeaderLocationServicesTextViewFont = Typeface.DEFAULT;
    public Typeface currentLocationTextViewFont = Typeface.DEFAULT_BOLD;
    public Typeface customLocationsTextViewFont = Typeface.DEFAULT_BOLD;
    public Typeface customLocationsInstructionsTextViewFont = Typeface.DEFAULT;
    public Typeface addLocationTextViewFont = Typeface.DEFAULT;

    private FontColorManager() {}
}
