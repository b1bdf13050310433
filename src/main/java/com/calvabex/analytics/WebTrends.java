/*
 * Sends page, custom, media, ad-impression and search events to the Webtrends data collector when
 * a boolean resource enables it. configureWebTrends reads that resource and configures the
 * collector. It must run before the logging methods, which do nothing while isWebtrendsEnabled is
 * false. Each logging method builds a small parameter map and derives a path-like name by
 * appending a fixed suffix to one text argument. It sends through the collector singleton, logging
 * parameter-validation exceptions to the Webtrends log and printing any other exception.
 */
package com.calvabex.analytics;

import android.content.Context;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsConfigurator;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;
import com.calvabex.mflib_common.R;

import java.util.HashMap;
import java.util.Map;

public class WebTrends {

	private static boolean isWebtrendsEnabled = false;

	public static void configureWebTrends(Context context) {
		try {
			// If reading the resource throws, the flag keeps its previous value, which is false on
			// the first call.
			isWebtrendsEnabled = context.getResources().getBoolean(R.bool.isWebtrendsEnabled);
			if (isWebtrendsEnabled) {
				// Perform initial configuration
				WebtrendsConfigurator.ConfigureDC(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void logPageView(String pageTitle) {
		if (isWebtrendsEnabled) {
			try {
				Map<String, String> mParams = new HashMap<>();
				mParams.put("custom_key", "custom_value");
				// The name is the title plus a fixed suffix, so "Home" is sent as
				// "Home/ScreenView"; the map carries only one constant key-value pair.
				WebtrendsDataCollector.getInstance().onScreenView(pageTitle + "/ScreenView", pageTitle, "PageView", mParams, "Content");
			} catch (IllegalWebtrendsParameterValueException e) {
				// Catching log entry here for parameter validation
				WebtrendsDataCollector.getLog().e(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void logEvent(String screenName, String eventName) {
		if (isWebtrendsEnabled) {
			try {
				Map<String, String> mParams = new HashMap<>();
				// The event name is stored under the "url" key. The screen name supplies both the
				// derived path, such as "Home/event", and the next argument.
				mParams.put("url", eventName);
				WebtrendsDataCollector.getInstance().onCustomEvent(screenName + "/event", screenName, mParams);
			} catch (IllegalWebtrendsParameterValueException e) {
				// Catching log entry here for parameter validation
				WebtrendsDataCollector.getLog().e(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void logMediaEvent(String screenName, String mediaTitle, String url, String eventName,
	                                 String action, String label) {
		if (isWebtrendsEnabled) {
			try {
				Map<String, String> mParams = new HashMap<>();
				mParams.put("mediaurl", url);
				// The path is built from the media title, not the screen name, which fills the
				// next two arguments.
				WebtrendsDataCollector.getInstance().onMediaEvent(mediaTitle + "/MediaEvent", screenName, screenName,
				                                                  mParams, "Media", eventName, action, label);
			} catch (IllegalWebtrendsParameterValueException e) {
				// Catching log entry here for parameter validation
				WebtrendsDataCollector.getLog().e(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void logOnAdImpressionEvent(String screenName, String adUrl) {
		if (isWebtrendsEnabled) {
			try {
				Map<String, String> mParams = new HashMap<>();
				mParams.put("url", adUrl);
				// The screen name also fills the one-element advertiser-names array.
				String[] advNames = { screenName };
				WebtrendsDataCollector.getInstance().onAdImpressionEvent(screenName + "/AdEvent", screenName, "View",
				                                                         mParams, advNames);

			} catch (IllegalWebtrendsParameterValueException e) {
				// Catching log entry here for parameter validation
				WebtrendsDataCollector.getLog().e(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void onSearchEvent(String title, String url, String term) {
		if (isWebtrendsEnabled) {
			try {
				Map<String, String> mParams = new HashMap<>();
				mParams.put("searchurl", url);
				// The URL goes under "searchurl" and the path is the title plus "/SearchEvent";
				// the final argument is null.
				WebtrendsDataCollector.getInstance().onSearchEvent(title + "/SearchEvent", title, "Search", mParams, term, null);
			} catch (IllegalWebtrendsParameterValueException e) {
				// Catching log entry here for parameter validation
				WebtrendsDataCollector.getLog().e(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
