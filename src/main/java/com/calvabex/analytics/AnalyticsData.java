/*
 * Holds process-wide login, subscription and section state as keys in one static Hashtable, which
 * the Firebase and Google Analytics wrappers read to tag their hits.
 */
package com.calvabex.analytics;

import java.util.Hashtable;

public class AnalyticsData {
	public static final String LOGIN      = "login";
	public static final String SUBSCRIBER = "subscriber";
	public static final String SECTION    = "section";

	private static Hashtable<String, Object> data = new Hashtable<>();

	public static void logIn() {
		data.put(LOGIN, true);
	}

	public static void logOut() {
		data.remove(LOGIN);
	}

	/**
	 * The flag is the key's presence; the stored value is never read.
	 */
	public static boolean isLoggedIn() {
		return data.containsKey(LOGIN);
	}

	public static void subscribe() {
		data.put(SUBSCRIBER, true);
	}

	public static void unsubscribe() {
		data.remove(SUBSCRIBER);
	}

	public static boolean isSubscriber() {
		return data.containsKey(SUBSCRIBER);
	}

	public static void setSection(String section) {
		// Hashtable rejects null values, so null clears the section instead of being stored.
		if (section == null) {
			data.remove(SECTION);
		} else {
			data.put(SECTION, section);
		}
	}

	public static String getSection() {
		if (data.containsKey(SECTION)) {
			return (String) data.get(SECTION);
		}

		return null;
	}
}
