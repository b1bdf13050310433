/*
 * Links location tracking to app visibility through the BaronForecast singleton.
 */
package com.sybemex.forecastsdk.controllers;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import com.sybemex.forecastsdk.utils.Logger;

class AppLifecycleListener implements LifecycleObserver
{
    /**
     * On the start event tracking begins.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // app moved to foreground
        BaronForecast.getInstance().startLocationTracking();
        Logger.iLog("LifecycleListener Move to foreground");
    }

    /**
     * On the stop event tracking ends only if the device has no alerts.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        // app moved to background
        BaronForecast.getInstance().stopLocationTrackingIfNoAlertsForDevice();
        Logger.iLog("LifecycleListener Move to background");
    }
}
