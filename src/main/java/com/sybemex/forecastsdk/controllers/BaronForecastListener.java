package com.sybemex.forecastsdk.controllers;

/**
 * Told when the SDK settings change (BaronForecast.setForecastUnits).
 */
public interface BaronForecastListener {

    /**
     * Redraw any value shown in the forecast units when this fires.
     */
    public void unitsUpdated();
}
