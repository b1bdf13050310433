package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.parsely.parselyandroid.ParselyTracker;
import com.calvabex.mflib_common.R;

/**
 * Parse.ly content analytics tracking.
 *
 * Can manually fire off a page view by doing:
 * <code>
 *     ParselyTracker.sharedInstance().trackURL(url);
 * </code>
 *
 * Tracking is enabled only when the {@code parselyApiKey} string resource
 * is not empty.
 */

public class Parsely {

    /**
     * Creating the shared instance with the key must happen before the key-less sharedInstance()
     * calls below can be used.
     */
    public static void startTracking( Context ctx ) {
        if( isParselyConfigured(ctx) ) {
            String apiKey = ctx.getString(R.string.parselyApiKey);

            ParselyTracker.sharedInstance(apiKey, ctx);
        }
    }

    public static void stopTracking( Context ctx ) {
        if( isParselyConfigured(ctx) ) {
            ParselyTracker.sharedInstance().flush();
        }
    }

	public static void trackPageView( Context ctx, String url ) {
        if( isParselyConfigured(ctx) ) {
            ParselyTracker.sharedInstance().trackURL(url);
        }
    }

    /**
     * Reads the resource on every call, so each tracking call re-checks configuration.
     */
    public static boolean isParselyConfigured( Context ctx ) {
        return !TextUtils.isEmpty( ctx.getString(R.string.parselyApiKey) );
    }
}
