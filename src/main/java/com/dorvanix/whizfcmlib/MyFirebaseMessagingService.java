/*
 * Handles Firebase Cloud Messaging callbacks: each new token is saved to user preferences, and
 * incoming data payloads become notifications through PushMessageHandler unless push is disabled;
 * notification payloads are only logged.
 */
package com.dorvanix.whizfcmlib;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.ConfigPrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "onNewToken()");

        // Replaces any earlier stored token with this one.
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(this);
        userPrefs.setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "onMessageReceived()");

        // Checked first, so disabled push skips both payload branches below.
        if (!PushMessageHandler.isPushEnabled()) {
            Log.d(TAG, "onMessageReceived() PUSH DISABLED BY USER");
            return;
        }

        if (message.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived(DATA): " + message.getData());

            // Parse or display failures are printed and swallowed, so the later notification check
            // still runs.
            try {
                PushMessageHandler.sendNotification(
                    getApplicationContext(),
                    PushMessageHandler.readPushData(message));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Independent of the data branch; a message may carry both parts.
        if (message.getNotification() != null) {
            Log.d(TAG, "onMessageReceived(NOTIFICATION) " + message.getNotification().getBody());
        }
    }
}
