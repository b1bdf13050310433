package com.sybemex.forecastsdk.controllers;

import android.content.Context;

/**
 * Holds the application context for the SDK's singletons. The host application hands it in at
 * start (setContext); getAppContext returns null until then.
 */
public class ApplicationContextManager
{
    private static volatile ApplicationContextManager instance = null;

    public static ApplicationContextManager getInstance()
    {
        // Double-checked locking: the volatile field publishes the fully built instance, and the
        // lock stops a second one being made.
        if (instance == null)
        {
            synchronized (ApplicationContextManager.class)
            {
                if (instance == null)
                {
                    instance = new ApplicationContextManager();
                }
            }
        }
        return instance;
    }

    private volatile Context appContext;

    private ApplicationContextManager() {}

    public void setContext(Context context)
    {
        // Only the application context is kept, so no Activity is held by the SDK.
        appContext = context == null ? null : context.getApplicationContext();
    }

    public Context getAppContext()
    {
        // Null until setContext has been called with a non-null context.
        return appContext;
    }
}
