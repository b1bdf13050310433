/*
 * Starts comScore from two string resources, then forwards lifecycle, media and label calls to it.
 * Every forwarding method checks isComscoreEnabled, so nothing reaches comScore unless
 * initComScore ran first and found both resources non-empty. Each method catches and prints any
 * exception rather than letting it reach the caller.
 */
package com.calvabex.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.comscore.PublisherConfiguration;
import com.calvabex.mflib_common.R;

public class ComScoreAnalytics {

	/**
	 * Set only after start returns without throwing; never reset to false.
	 */
	private static boolean isComscoreEnabled = false;

	public static void initComScore(Context context) {
		try {
			Resources resources = context.getResources();
			String comscorePublisherId = resources.getString(R.string.comScorePublisherId);
			String comscorePublisherSecret = resources.getString(R.string.comScorePublisherSecret);

			// If either the id or the secret is empty, comScore is never started and the flag
			// stays false.
			if (!TextUtils.isEmpty(comscorePublisherId) && !TextUtils.isEmpty(comscorePublisherSecret)) {
				PublisherConfiguration pubConfig = new PublisherConfiguration.Builder()
						.publisherId(comscorePublisherId)
						.publisherSecret(comscorePublisherSecret)
						.usagePropertiesAutoUpdateMode(20500)
						.build();
				com.comscore.Analytics.getConfiguration().addClient(pubConfig);
				com.comscore.Analytics.start(context.getApplicationContext());

				isComscoreEnabled = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onActivityResume() {
		try {
			if (isComscoreEnabled) {
				com.comscore.Analytics.notifyEnterForeground();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onActivityPause() {
		try {
			if (isComscoreEnabled) {
				com.comscore.Analytics.notifyExitForeground();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onMediaStart() {
		try {
			if (isComscoreEnabled) {
				com.comscore.Analytics.notifyUxActive();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onMediaStop() {
		try {
			if (isComscoreEnabled) {
				com.comscore.Analytics.notifyUxInactive();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onLogEvent(String key, String value) {
		try {
			if (isComscoreEnabled) {
				// Stored as a persistent label on the shared configuration rather than sent as a
				// one-off event.
				com.comscore.Analytics.getConfiguration().setPersistentLabel(key, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
