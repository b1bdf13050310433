package com.sybemex.forecastsdk.core;

import android.support.multidex.MultiDexApplication;

import com.sybemex.forecastsdk.controllers.ApplicationContextManager;

/**
 * Application that registers its context with the ApplicationContextManager on creation.
 */
public class BaseApplication extends MultiDexApplication {

    public BaseApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // set app context
        ApplicationContextManager.getInstance().setContext(this);
    }
}
