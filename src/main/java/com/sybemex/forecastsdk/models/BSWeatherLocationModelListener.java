package com.sybemex.forecastsdk.models;

/**
 * Base class with empty callbacks for weather refreshes of a BSWeatherLocationModel: a will/did
 * pair for each weather type. Subclasses override only the events they need.
 */
public class BSWeatherLocationModelListener
{
    /**
     * For each weather type the will callback comes before its did callback; all are empty, so
     * overriding only one is fine.
     */
    protected void willUpdateDailyForecast() {}
    protected void willUpdateHourlyForecast() {}
    protected void willUpdateSunEvents() {}
    protected void willUpdateCurrentConditions() {}
    protected void willUpdateTodayForecast() {}
    protected void willUpdateMoonPhases() {}
    protected void willUpdateAlerts() {}

    /**
     * Read the model's new data in these did callbacks.
     */
    protected void didUpdateDailyForecast() {}
    protected void didUpdateHourlyForecast() {}
    protected void didUpdateSunEvents() {}
    protected void didUpdateCurrentConditions() {}
    protected void didUpdateTodayForecast() {}
    protected void didUpdateMoonPhases() {}
    protected void didUpdateAlerts() {}

}
