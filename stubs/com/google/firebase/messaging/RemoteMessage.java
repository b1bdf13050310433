// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a push message's id,
// send time, data and optional notification body. The constructor is the stand-in's own, for runs
// and tests to make a message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final String messageId;
    private final long sentTime;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String messageId, long sentTime, Map<String, String> data, String notificationBody) {
        this.messageId = messageId;
        this.sentTime = sentTime;
        this.data = Collections.unmodifiableMap(data);
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getMessageId() {
        return messageId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
