/*
 * Wraps FlurryAgent behind a sticky key check. startFlurrySession reads the key from app prefs,
 * initialises the agent once and opens a session. The logging and stop methods do nothing until a
 * usable key has been seen.
 */
package com.calvabex.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.calvabex.utils.ConfigPrefs;

import java.util.HashMap;
import java.util.Map;

public class Flurry {
	private static String  flurryKey     = null;
	private static boolean isKeyAvailable = false;
	private static boolean initialized    = false;

	private static boolean getFlurryKey(Context ctx) {
		try {
			flurryKey = new ConfigPrefs.AppPrefs(ctx).getFlurryKey();
			// A key must be non-empty and must not be the literal text "null" in any case; once
			// accepted, isKeyAvailable is never cleared.
			if (flurryKey != null && flurryKey.length() > 0 && !flurryKey.equalsIgnoreCase("null")) {
				isKeyAvailable = true;
				if (!initialized) {
					FlurryAgent.init(ctx, flurryKey);
					initialized = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isKeyAvailable;
	}

	public static void startFlurrySession(Context ctx, String userId) {
		try {
			if (getFlurryKey(ctx)) {
				if (userId != null) {
					FlurryAgent.setUserId(userId);
				}

				FlurryAgent.onStartSession(ctx, flurryKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logPageView() {
		if (isKeyAvailable) {
			FlurryAgent.onPageView();
		}
	}

	public static void logEvent(String eventName) {
		if (isKeyAvailable) {
			if (eventName != null) {
				FlurryAgent.logEvent(eventName, true);
			}
		}
	}

	public static void logEvent(String key, String value) {
		if (isKeyAvailable) {
			Map<String, String> eventParams = new HashMap<>(0);
			eventParams.put(key, value);
			// The map is built before the null check, but nothing is logged for a null key; the
			// key serves as both the event name and the parameter name.
			if (key != null) {
				try {
					FlurryAgent.logEvent(key, eventParams, true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void stopFlurrySession(Context ctx) {
		if (isKeyAvailable) {
			try {
				FlurryAgent.onEndSession(ctx);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
