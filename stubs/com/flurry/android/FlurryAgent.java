// Stand-in for Flurry analytics' FlurryAgent (the older API the code calls; served versions differ):
// sessions and events go to no analytics server.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onPageView() {
    }

    public static void setUserId(String userId) {
    }

    /**
     * Drops the event, which Flurry records.
     */
    public static void logEvent(String eventName, boolean timed) {
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
    }
}
