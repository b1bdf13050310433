// Stand-in for comScore analytics' Analytics entry point (the API the code calls; served versions
// differ and carry Android-only native code): measurements go to no analytics server.
package com.comscore;

import android.content.Context;

public final class Analytics {
    private static final Configuration configuration = new Configuration();

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
    }

    public static void notifyEnterForeground() {
    }

    public static void notifyExitForeground() {
    }

    public static void notifyUxActive() {
    }

    public static void notifyUxInactive() {
    }
}
