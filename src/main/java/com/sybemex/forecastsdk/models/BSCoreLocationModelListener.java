package com.sybemex.forecastsdk.models;

/**
 * Told when a BSCoreLocationModel moves, is renamed or gets its time zone.
 */
public interface BSCoreLocationModelListener {

    /**
     * The callbacks carry no data; read the model again for the new values.
     */
    public void locationChanged();
    public void locationNameChanged();
    public void didUpdateTimezone();
}
