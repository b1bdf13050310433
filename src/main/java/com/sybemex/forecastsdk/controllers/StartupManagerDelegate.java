/*
 * Callbacks that StartupManager makes as each startup step finishes, ending with startupComplete
 * when the final PRESENT_UI step runs.
 */
package com.sybemex.forecastsdk.controllers;

public interface StartupManagerDelegate {

    public void initComplete();
    public void loadComplete();
    public void fmComplete();
    public void registerComplete();
    public void enableAlertsComplete();
    public void updateSubscriptionsComplete();
    public void gpsQueryComplete();
    public void gpsStartComplete();
    public void weatherFetchComplete();
    public void startupComplete();
}
