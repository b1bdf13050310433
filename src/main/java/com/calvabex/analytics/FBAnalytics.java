/*
 * Builds Firebase Analytics event bundles and user properties. Each event method collects its
 * parameters into a Bundle and always adds the login and subscription flags read from
 * AnalyticsData. It then logs through the FirebaseAnalytics instance of either the app-wide MFApp
 * context or the context passed in. Both logEvent overloads are called from
 * WhizGoogleAnalytics.logEvent before its tracker check, so every such call is mirrored here even
 * when no GA tracker exists.
 */
package com.calvabex.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvabex.utils.MFApp;

public class FBAnalytics {

	/**
	 * Parameter names attached to event bundles; the two booleans are read from AnalyticsData at
	 * call time.
	 */
	private static final String LOGGED_IN         = "is_logged_in";
	private static final String SECTION_NAME      = "section_name";
	private static final String STORY_URL         = "story_url";
	private static final String SUBSCRIBER_STATUS = "subscription";

	public static void setIsPushEnabled(boolean enabled) {
		FirebaseAnalytics analyticsInstance = FirebaseAnalytics.getInstance(MFApp.getMFAppContext());
		// User properties are strings, so the flag is sent as "Y" or "N".
		analyticsInstance.setUserProperty("PushEnabled", enabled ? "Y" : "N");
	}

	public static void setUserLoggedInUserName(@NonNull String loginName) {
		FirebaseAnalytics analyticsInstance = FirebaseAnalytics.getInstance(MFApp.getMFAppContext());
		analyticsInstance.setUserProperty("LoggedInUserlabelName", loginName);
	}

	public static void logScreenView(Activity activity, String screenName) {
		FirebaseAnalytics analyticsInstance = FirebaseAnalytics.getInstance(activity);
		// The activity's class name relative to its package is passed as the screen class.
		analyticsInstance.setCurrentScreen(activity, screenName, activity.getLocalClassName());
	}

	public static void logEvent(@NonNull String category, String action, String label) {
		// Spaces become underscores, so "Top Stories" becomes "Top_Stories"; action is
		// dereferenced too, so it must not be null either.
		category = category.replaceAll(" ", "_");
		action = action.replaceAll(" ", "_");

		Bundle params = new Bundle();
		params.putString("action", action);

		// An empty or null label is left out of the bundle rather than sent blank.
		if (!TextUtils.isEmpty(label)) {
			params.putString("label", label);
		}

		params.putBoolean(LOGGED_IN, AnalyticsData.isLoggedIn());
		params.putBoolean(SUBSCRIBER_STATUS, AnalyticsData.isSubscriber());

		// Logged through the app-wide context, not an activity.
		FirebaseAnalytics.getInstance(MFApp.getMFAppContext()).logEvent(category, params);
	}

	/**
	 * Builds the same bundle as the three-argument overload. It adds the section, story URL and
	 * Firebase's standard search-term parameter, each only when non-empty.
	 */
	public static void logEvent(@NonNull String category, String action, String label,
	                            String sectionName, String storyUrl, String searchTerm) {
		category = category.replaceAll(" ", "_");
		action = action.replaceAll(" ", "_");

		Bundle params = new Bundle();
		params.putString("action", action);

		if (!TextUtils.isEmpty(label)) {
			params.putString("label", label);
		}

		params.putBoolean(LOGGED_IN, AnalyticsData.isLoggedIn());
		params.putBoolean(SUBSCRIBER_STATUS, AnalyticsData.isSubscriber());

		if (!TextUtils.isEmpty(sectionName)) {
			params.putString(SECTION_NAME, sectionName);
		}
		if (!TextUtils.isEmpty(storyUrl)) {
			params.putString(STORY_URL, storyUrl);
		}
		if (!TextUtils.isEmpty(searchTerm)) {
			params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
		}

		FirebaseAnalytics.getInstance(MFApp.getMFAppContext()).logEvent(category, params);
	}

	public static void logPhotoEvent(Context context, String sectionName, String imageUrl, String searchTerm) {
		Bundle params = new Bundle();
		// Section name and image URL are put even when null or empty; only the search term is
		// optional.
		params.putString(SECTION_NAME, sectionName);
		params.putString("IMAGE_URL", imageUrl);
		params.putBoolean(LOGGED_IN, AnalyticsData.isLoggedIn());
		params.putBoolean(SUBSCRIBER_STATUS, AnalyticsData.isSubscriber());

		if (!TextUtils.isEmpty(searchTerm)) {
			params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
		}

		FirebaseAnalytics.getInstance(context).logEvent("IMAGE_VIEWED", params);
	}

	public static void logAudioPlaybackEvent(Context context, String sectionName, String playbackUrl) {
		Bundle params = new Bundle();
		params.putString(SECTION_NAME, sectionName);
		params.putString("AUDIO_URL", playbackUrl);
		params.putBoolean(LOGGED_IN, AnalyticsData.isLoggedIn());
		params.putBoolean(SUBSCRIBER_STATUS, AnalyticsData.isSubscriber());
		// No search-term parameter for audio, unlike image and video events.
		FirebaseAnalytics.getInstance(context).logEvent("AUDIO", params);
	}

	public static void logVideoPlaybackEvent(Context context, String sectionName, String playbackUrl, String searchTerm) {
		Bundle params = new Bundle();
		params.putString(SECTION_NAME, sectionName);
		params.putString("VIDEO_URL", playbackUrl);
		params.putBoolean(LOGGED_IN, AnalyticsData.isLoggedIn());
		params.putBoolean(SUBSCRIBER_STATUS, AnalyticsData.isSubscriber());
		if (!TextUtils.isEmpty(searchTerm)) {
			params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
		}

		FirebaseAnalytics.getInstance(context).logEvent("VIDEO", params);
	}

	public static void logShareEvent(Context context, String method, String storyUrl,
	                                 String sectionName, String searchTerm) {
		Bundle params = new Bundle();
		// Share events use Firebase's predefined SHARE event and METHOD parameter, filled with the
		// caller's method string.
		params.putString(FirebaseAnalytics.Param.METHOD, method);
		params.putString(SECTION_NAME, sectionName);
		params.putString(STORY_URL, storyUrl);
		params.putBoolean(LOGGED_IN, AnalyticsData.isLoggedIn());
		params.putBoolean(SUBSCRIBER_STATUS, AnalyticsData.isSubscriber());

		if (!TextUtils.isEmpty(searchTerm)) {
			params.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
		}

		FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, params);
	}
}
