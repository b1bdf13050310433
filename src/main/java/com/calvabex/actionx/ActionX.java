/*
 * Sends analytics events to the ActionX endpoint at data.actnx.com as fire-and-forget HTTP GET
 * requests. initActionXSession must run first: its response header is stored as the session id in
 * ConfigPrefs.UserPrefs. Every event method builds its URL through getActionXParams, which returns
 * null until that session id exists, so events raised before a session is stored are dropped. Each
 * event appends its own suffix to the shared URL, and sendHttpRequestForActionXAPIs runs the
 * request on a new thread. Errors are printed and swallowed, so callers never see a failure.
 */
package com.calvabex.actionx;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handle Analytics , Subscription Reports , Customer Logins etc... using ActionX API
 */
public class ActionX {

    /**
     * This will generate Token which will be needed for the rest of the methods.
     */
    public static void initActionXSession(Context context) {
        // The token comes from a string resource; if it is empty no request is made, no session is
        // ever stored, and every later event call is skipped.
        try {
            String token = context.getResources().getString(R.string.actionXToken);
            if (!TextUtils.isEmpty(token)) {
                String url = "https://data.actnx.com/v2d?tok=" + token;
                // Passing true makes the response handler read the session header and store it.
                sendHttpRequestForActionXAPIs(context, url, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will log the following : app active , device model , os version
     */
    public static void startAppSession(Context context) {
        try {
            // Only spaces are replaced, because the model is concatenated straight into the query
            // string; "Pixel 7" becomes "Pixel%207".
            String model = Build.MODEL.replace(" ", "%20");
            String url = getActionXParams(context);
            // A null or empty URL means no session is stored yet, or building it failed, so the
            // event is silently skipped.
            if (url != null && url.length() != 0) {
                // The suffix is appended directly after the paper name that ends the base URL,
                // giving for example "...&a=My%20Paper:appActive&t=dm:s:Pixel%207&t=os:s:14".
                url = url + ":appActive&t=dm:s:" + model + "&t=os:s:" + Build.VERSION.RELEASE;
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs that the app became inactive.
     */
    public static void endAppSession(Context context) {
        try {
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                // Unlike the start event, this one carries no device model or OS version fields.
                url = url + ":appInactive";
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log app install.
     * <p>
     * Following values will be logged into ActionX console
     * app install , device model , os version
     */
    public static void logAppInstall(Context context) {
        try {
            String model = Build.MODEL.replace(" ", "%20");
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                // Same URL shape as startAppSession, differing only in the event name.
                url = url + ":appInstall&t=dm:s:" + model + "&t=os:s:" + Build.VERSION.RELEASE;
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will log subscription start report to ActionX console
     */
    public static void logAppSubscription(Context context) {
        try {
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                url = url + ":signupStarted";
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will log monthly subscription success report to ActionX console
     *
     * @param placementId - Placement id
     */
    public static void logMonthlySubscriptionSuccess(Context context, String placementId) {
        try {
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                // placementId is appended without any encoding; a null value becomes the text
                // "null".
                url = url + ":signupM&m=" + placementId;
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will log yearly subscription success report to ActionX console
     *
     * @param placementId - Placement id
     */
    public static void logYearlySubscriptionSuccess(Context context, String placementId) {
        try {
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                url = url + ":signupY&m=" + placementId;
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This function will log login report to ActionX console.
     *
     * @param customerID - Customer id
     */
    public static void logCustomerLogin(Context context, String customerID) {
        try {
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                // customerID is appended as is, with no encoding.
                url = url + ":login&i=u:" + customerID;
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This function will log the interested sections of the user to ActionX console.
     *
     * @param intrestedSectionName - Interested section name
     */
    public static void logReadArticle(Context context, String intrestedSectionName) {
        try {
            String url = getActionXParams(context);
            if (url != null && url.length() != 0) {
                // A null section name throws here; the catch below drops the event. Each space
                // becomes "%20", so "World News" is sent as "World%20News".
                url = url + ":v&t=interests:s:" + intrestedSectionName.replaceAll(" ", "%20");
                sendHttpRequestForActionXAPIs(context, url, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("HardwareIds")
    public static String getActionXParams(Context mContext) {

        try {
            // The stored session id gates every event method: without it this returns null.
            String sessionId = new ConfigPrefs.UserPrefs(mContext).getActionXSession();
            if (!TextUtils.isEmpty(sessionId)) {
                String actionXSession = sessionId;
                // If getPaperName returned null, trim would throw, and the catch below would make
                // this method return null.
                String paperName = new ConfigPrefs.AppPrefs(mContext).getPaperName().trim();

                paperName = paperName.replaceAll(" ", "%20");
                // Builds the token, the device ANDROID_ID, the session id and the paper name into
                // the query. The URL ends with the paper name so callers can append ":event" right
                // after it.
                String url = "https://data.actnx.com/v2d?tok=" + mContext.getResources().getString(R.string.actionXToken) + "&i=a:" + Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID) + "&s=" + actionXSession + "&a=" + paperName;
                return url;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each call starts its own thread, so there is no ordering between requests and no retry when
     * one fails.
     */
    private static void sendHttpRequestForActionXAPIs(final Context context, final String url, final boolean isActionXToken) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isInternetconnected = NetworkHelper.isNetworkConnected(context, false);
                // When there is no network or UIUtils.isKindleFire() is true, the request is not
                // sent or queued, so the event is lost.
                if (isInternetconnected && !UIUtils.isKindleFire()) {
                    URL hitURL = null;
                    HttpURLConnection uc = null;
                    String headerToken = null;
                    try {
                        hitURL = new URL(url);
                        uc = (HttpURLConnection) hitURL.openConnection();
                        uc.setRequestMethod("GET");
                        uc.connect();
                        // Only a 200 response counts. Any other status is ignored without logging.
                        if (uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            if (isActionXToken) {
                                // The header may be absent; any exception while logging or storing
                                // it is swallowed, and the stored session is left as it was.
                                headerToken = uc.getHeaderField("X-Ax-Session");
                                try {
                                    Log.d("ActionX token::", headerToken);
                                    new ConfigPrefs.UserPrefs(context).setActionXSession(headerToken);
                                } catch (Exception e) {

                                }
                            } else {
                                Utils.log("Request Susccess");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (uc != null) {
                            // Disconnecting in finally releases the connection after a success or
                            // a failure.
                            uc.disconnect();
                        }
                    }
                }
            }
        }).start();
    }
}
