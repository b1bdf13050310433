// Stand-in for the Webtrends SDK's data collector (not served): events go to no collection server.
// Its log writes to the Android log.
package com.webtrends.mobile.analytics;

import java.util.Map;

/**
 * One collector and one log are made when the class loads and handed out by the two static
 * getters; every event method here ignores all of its arguments.
 */
public class WebtrendsDataCollector {
    private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();
    private static final Log LOG = new Log();

    public static class Log {
        public void e(String message) {
            android.util.Log.e("Webtrends", String.valueOf(message));
        }
    }

    public static WebtrendsDataCollector getInstance() {
        return INSTANCE;
    }

    public static Log getLog() {
        return LOG;
    }

    public void onScreenView(String eventPath, String eventDesc, String eventType,
                             Map<String, String> customData, String contentGroup) {
    }

    public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData) {
    }

    public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
                             String contentGroup, String mediaName, String mediaType, String mediaEventType) {
    }

    public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType,
                                    Map<String, String> customData, String[] adNames) {
    }

    public void onSearchEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
                              String searchPhrase, String searchResult) {
    }
}
