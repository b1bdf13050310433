// Stand-in for Parse.ly's ParselyTracker (the legacy 1.x API, not served): page views go to no
// analytics server.
package com.parsely.parselyandroid;

import android.content.Context;

public class ParselyTracker {
    private static ParselyTracker instance;

    public static synchronized ParselyTracker sharedInstance(String apiKey, Context context) {
        if (instance == null)
            instance = new ParselyTracker();
        return instance;
    }

    /** The instance made by sharedInstance(String, Context), or null before that. */
    public static synchronized ParselyTracker sharedInstance() {
        return instance;
    }

    public void trackURL(String url) {
    }

    public void flush() {
    }
}
