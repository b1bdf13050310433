package com.calvabex.pushnotification;

import android.text.TextUtils;

import com.calvabex.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reports push analytics (a push received or opened) by calling the tracking URL the push
 * payload carries.
 */
public class PushAnalyticsWhiz {

    /**
     * Fires a GET to url on a background thread; does nothing when url is empty.
     */
    public static void logPushAnalytics(final String url) {
        if (TextUtils.isEmpty(url))
            return;
        // Android forbids network calls on the main thread, so the request runs on its own thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A malformed URL throws here and, like network errors, is printed below; a
                    // new client is made for every call.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    Utils.log("PushAnalyticsWhiz::" + response.toString());
                    // The body is never read; closing releases the connection.
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
