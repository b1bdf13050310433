/*
 * Holds process-wide static settings: API credentials kept in one shared store, two host
 * controllers that each start with a single host URL, the measurement system and the flag that
 * WMSAPIProduct reads when formatting bounding boxes.
 */
package com.bradanor.velocityweather.Core;

import java.util.ArrayList;

/**
 * Carries non View-specific state for the Library as a whole
 */
public class SDKConfiguration {

    // Version
    public static final String versionName = "stable-android-release-v1.5.2-1019-g6bd10643-release";

    /**
     * Private constructor; the class is used only through its static members.
     */
    private SDKConfiguration(){}

    static final CredentialStore credentials = new CredentialStore();

    // Hosts
    public static final IHostsController apiHostsController = new HostsController(new ArrayList<String>() {{ add("https://api.forecast-host.example/v1/"); }});
    public static final IHostsController mapsHostsController = new HostsController(new ArrayList<String>() {{ add("https://maps.forecast-host.example/v1/"); }});

    // Units
    public static final int MEASUREMENT_METRIC = 0;
    public static final int MEASUREMENT_IMPERIAL = 1;
    public static int measurementSystem = MEASUREMENT_IMPERIAL; // Metric or Imperial

    // External Configuration
    public static boolean wmsAlignmentEnabled = false;

    /**
     * Delegates to the shared credential store, so every caller reads the same pair.
     */
    public static void setKeyAndSecret(String key, String secret) {
        credentials.setKeyAndSecret(key, secret);
    }

    public static String getKey() {
        return credentials.getKey();
    }

    public static String getSecret() {
        return credentials.getSecret();
    }

}
