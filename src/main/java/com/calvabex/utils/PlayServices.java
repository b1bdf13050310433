package com.calvabex.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Whether Google Play services can be used on this device (needed for in-app billing and Cast).
 */
public class PlayServices {

    /**
     * True only for ConnectionResult.SUCCESS; a missing, outdated or disabled install counts as
     * unavailable.
     */
    public static boolean available(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** Text of the current Play services status, for an error message. */
    public static String errorString(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // The status is asked for again, so the text matches the present state.
        return api.getErrorString(api.isGooglePlayServicesAvailable(context));
    }
}
