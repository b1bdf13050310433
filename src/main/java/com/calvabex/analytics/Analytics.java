/*
 * Fans each app-level tracking call out to the Flurry and WebTrends wrappers, and startTracking
 * also starts the Google Analytics trackers. The wrappers keep their own enabled flags, so
 * startTracking must run first or their later calls are silently dropped.
 */
package com.calvabex.analytics;

import android.content.Context;

public class Analytics {

	public static void startTracking(Context ctx) {
		// Flurry receives the given context with no user id, while the other two get the
		// application context.
		Flurry.startFlurrySession(ctx, null);
		WhizGoogleAnalytics.startTracking(ctx.getApplicationContext());
		WebTrends.configureWebTrends(ctx.getApplicationContext());
	}

	public static void stopTracking(Context ctx) {
		// Only the Flurry session is ended here.
		Flurry.stopFlurrySession(ctx);
	}

	public static void logPageView(String identifier) {
		Flurry.logPageView();
		WebTrends.logPageView(identifier);
	}

	public static void logEvent(String eventName, String key, String value) {
		Flurry.logEvent(eventName, key);
		WebTrends.logEvent(eventName, key);
	}

	public static void logSocialEvent(String socialNetwork, String value) {
		Flurry.logEvent(socialNetwork, value);
		WebTrends.logEvent(socialNetwork, value);
	}

	public static void logMediaEvent(String screenName, String mediaTitle, String url,
	                                 String eventName, String action, String label) {
		Flurry.logEvent(screenName, url);
		WebTrends.logMediaEvent(screenName, mediaTitle, url, eventName, action, label);
	}

	public static void onAdImpressionEvent(String screenName, String adId) {
		Flurry.logEvent(screenName, adId);
		WebTrends.logOnAdImpressionEvent(screenName, adId);
	}

	public static void onSearchEvent(String title, String url, String term) {
		Flurry.logEvent(title, url);
		WebTrends.onSearchEvent(title, url, term);
	}
}
