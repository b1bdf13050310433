/*
 * Sends Google Analytics screen, event and social hits through up to two trackers and mirrors
 * event calls to Firebase. startTracking creates the primary tracker from a resource or preference
 * key, plus an optional rollup tracker. Every logging method returns early while the primary
 * tracker is null. Custom-dimension indexes for login and subscription are fixed at 2 and 3. The
 * category, story URL and search-term indexes are loaded by initCustomDimensions, which must run
 * before hits carrying those dimensions are built.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.ConfigPrefs;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WhizGoogleAnalytics {

	private static final int    LOGGED_IN         = 2;
	private static final String LOG_TAG           = "WhizGAV";
	private static final int    SUBSCRIBER_STATUS = 3;

	private static Tracker mTracker  = null;
	private static Tracker mTracker2 = null;

	/**
	 * These stay 0 until initCustomDimensions runs.
	 */
	private static int CATEGORY;
	private static int STORY_URL;
	private static int SEARCH_TERM;

	public static void initCustomDimensions(final Context context) {
		CATEGORY = context.getResources().getInteger(R.integer.gaCategory);
		STORY_URL = context.getResources().getInteger(R.integer.gaStoryUrl);
		SEARCH_TERM = context.getResources().getInteger(R.integer.gaSearchTerm);
	}

	static void startTracking(Context ctx) {
		// Only the first successful start creates trackers, and later calls return at once. A key
		// that fails the check leaves mTracker null, so the next call tries again.
		if (mTracker != null) {
			return;
		}

		Log.i(LOG_TAG, "startTracking: " + ctx.getPackageName());

		String key = null;
		String key2 = null;
		final boolean useHardcodedId = ctx.getResources().getBoolean(R.bool.usehardcodedgaid);
		// With the hardcoded id, key2 stays null and no rollup tracker is made.
		if (useHardcodedId) {
			key = ctx.getString(R.string.ga_trackingId);
		} else {
			ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(ctx);
			key = appPrefs.getGoogleAnalyticsKey();
			key2 = appPrefs.getGoogleAnalyticsKeyRollup();
		}

		// Keys that are null, empty or the literal "null" in any case create no tracker at all.
		if (key != null && key.length() > 0 && !key.equalsIgnoreCase("null")) {
			GoogleAnalytics ga = GoogleAnalytics.getInstance(ctx);
			mTracker = ga.newTracker(key);
			if (!StringUtils.isEmpty(key2)) {
				mTracker2 = ga.newTracker(key2);
			}
		}
	}

	private static String isLoggedIn() {
		// GA dimension values are strings, so the flags are sent as "True" or "False".
		return AnalyticsData.isLoggedIn() ? "True" : "False";
	}

	private static String isSubscriber() {
		return AnalyticsData.isSubscriber() ? "True" : "False";
	}

	private static void send(final Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Log.i(LOG_TAG, "Key: \"" + entry.getKey() + "\" Value: \"" + entry.getValue() + "\"");
		}

		// The same built map is sent to both trackers; callers check mTracker before calling this.
		mTracker.send(map);
		if (mTracker2 != null) {
			mTracker2.send(map);
		}
	}

	public static void logScreenView(String screenName, String category, String searchTerm, String storyUrl) {
		Log.i(LOG_TAG, "logPageView('" + screenName + "')");
		if (mTracker == null) {
			return;
		}

		// The screen name is set on the trackers themselves, so it stays attached to later hits too.
		mTracker.setScreenName(screenName);
		if (mTracker2 != null) {
			mTracker2.setScreenName(screenName);
		}

		final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		// Null arguments leave their dimension unset; empty strings are still sent.
		if (category != null) {
			builder.setCustomDimension(CATEGORY, category);
		}
		if (searchTerm != null) {
			builder.setCustomDimension(SEARCH_TERM, searchTerm);
		}
		if (storyUrl != null) {
			builder.setCustomDimension(STORY_URL, storyUrl);
		}

		// Login and subscription dimensions are set on every screen hit, read at build time.
		builder.setCustomDimension(LOGGED_IN, isLoggedIn());
		builder.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
		send(builder.build());
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
		// Firebase gets the event before the tracker check, so it is logged there even when GA
		// never started.
		FBAnalytics.logEvent(category, action, label);
		if (mTracker == null) {
			return;
		}

		HitBuilders.EventBuilder ebuilder = new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label);
		ebuilder.setCustomDimension(LOGGED_IN, isLoggedIn());
		ebuilder.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());

		send(ebuilder.build());
	}

	public static void logEvent(String category, String action, String label,
	                            String sectionName, String storyUrl, String searchTerm) {
		Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
		FBAnalytics.logEvent(category, action, label, sectionName, storyUrl, searchTerm);
		if (mTracker == null) {
			return;
		}

		final HitBuilders.EventBuilder ebuilder = new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label);
		ebuilder.setCustomDimension(LOGGED_IN, isLoggedIn());
		ebuilder.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
		if (sectionName != null) {
			// The section name goes into the category dimension.
			ebuilder.setCustomDimension(CATEGORY, sectionName);
		}
		if (storyUrl != null) {
			ebuilder.setCustomDimension(STORY_URL, storyUrl);
		}
		if (searchTerm != null) {
			ebuilder.setCustomDimension(SEARCH_TERM, searchTerm);
		}

		send(ebuilder.build());
	}

	public static void logSocialEvent(String network, String action, String sectionName, String searchTerm) {
		Log.i(LOG_TAG, "logEvent('" + network + "', '" + action + "')");
		if (mTracker == null) {
			return;
		}

		HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder();
		// The action is always "Share", and the caller's action becomes the social target.
		builder.setNetwork(network).setAction("Share")
		       .setTarget(action).setCustomDimension(LOGGED_IN, isLoggedIn());
		builder.setCustomDimension(SUBSCRIBER_STATUS, isSubscriber());
		if (sectionName != null) {
			builder.setCustomDimension(CATEGORY, sectionName);
		}
		if (searchTerm != null) {
			builder.setCustomDimension(SEARCH_TERM, searchTerm);
		}

		send(builder.build());
	}
}
