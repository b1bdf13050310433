// Stand-in for Fabric Crashlytics (not served): crash keys and logs go to no reporting server.
package com.crashlytics.android;

public class Crashlytics {
    public static void setString(String key, String value) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void log(int priority, String tag, String message) {
    }
}
