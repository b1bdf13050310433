// Stand-in for Google Analytics v4's Tracker (play-services-analytics): hits go to no analytics server.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
