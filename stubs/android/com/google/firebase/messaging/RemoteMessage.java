package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * Stand-in for Firebase Messaging's RemoteMessage (the served library does not resolve): reads the
 * sender from the extra "from" and the notification body from "notification_body".
 */
public class RemoteMessage {

    public static final String EXTRA_FROM = "from", EXTRA_NOTIFICATION_BODY = "notification_body";

    private final Bundle data;

    public RemoteMessage(Bundle data) {
        this.data = data == null ? new Bundle() : data;
    }

    public String getFrom() {
        return data.getString(EXTRA_FROM);
    }

    /** Null when the message carries no notification body. */
    public Notification getNotification() {
        return data.containsKey(EXTRA_NOTIFICATION_BODY) ? new Notification(data.getString(EXTRA_NOTIFICATION_BODY)) : null;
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
