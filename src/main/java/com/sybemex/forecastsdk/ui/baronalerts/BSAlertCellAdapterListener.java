package com.sybemex.forecastsdk.ui.baronalerts;

import com.sybemex.forecastsdk.models.BSWeatherAlert;

/**
 * Actions taken in the alerts inbox list (BSInboxAdapter): a tapped alert, its share, delete and
 * map buttons, and the "delete after 7 days" switch.
 */
public interface BSAlertCellAdapterListener
{
    /**
     * itemIndex is the alert's index in the alerts list, one less than its row because row 0 is
     * the settings switch.
     */
    public void selectedAlerts( BSWeatherAlert alert, int itemIndex );
    public void selectedShare( BSWeatherAlert alert, int itemIndex );
    public void selectedDelete( BSWeatherAlert alert, int itemIndex );
    public void selectedMap( BSWeatherAlert alert, int itemIndex );
    public void changedDeleteSevenDays( boolean checked );
}
