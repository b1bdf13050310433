/*
 * Wraps android.util.Log so every call is gated by one static switch; each level has a tagged form
 * and a message-only form that uses kLogTag.
 */
package com.sybemex.forecastsdk.utils;

import android.util.Log;

/**
 * Internal class for logging.
 */

public class Logger {

    /**
     * Public and mutable, so any code can turn off output from all of these methods at once; it is
     * read on every call.
     */
    public static boolean allowLogging = true;
    /**
     * Tag used by the overloads that take only a message; changing it affects all later calls.
     */
    public static String kLogTag = "ForecastSDK";

    // Error
    public static void eLog(String tag, String msg) {
        if (allowLogging) {
            Log.e(tag, msg);
        }
    }

    /**
     * Passes the exception to Log.e so its stack trace is logged with the message.
     */
    public static void eLog(String tag, String msg, Exception ex) {
        if (allowLogging) {
            Log.e(tag, msg, ex);
        }
    }

    public static void eLog(String msg) {
        if (allowLogging) {
            Log.e(kLogTag, msg);
        }
    }


    // Debug
    public static void dLog(String tag, String msg) {
        if (allowLogging) {
            Log.d(tag, msg);
        }
    }

    public static void dLog(String msg) {
        if (allowLogging) {
            Log.d(kLogTag, msg);
        }
    }

    // Info
    public static void iLog(String tag, String msg) {
        if (allowLogging) {
            Log.i(tag, msg);
        }
    }

    public static void iLog(String msg) {
        if (allowLogging) {
            Log.i(kLogTag, msg);
        }
    }

    // Warn
    public static void wLog(String tag, String msg) {
        if (allowLogging) {
            Log.w(tag, msg);
        }
    }

    public static void wLog(String msg) {
        if (allowLogging) {
            Log.w(kLogTag, msg);
        }
    }

    // Verbose
    public static void vLog(String tag, String msg) {
        if (allowLogging) {
            Log.v(tag, msg);
        }
    }

    public static void vLog(String msg) {
        if (allowLogging) {
            Log.v(kLogTag, msg);
        }
    }
}
