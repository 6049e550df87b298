/*
 * Logs incoming Firebase Cloud Messaging messages: always the sender, and also the notification
 * body when the message carries one. Nothing else is done with them here.
 */
package com.dallanix.thenationapp;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("FM SERVICE", "From: " + message.getFrom());
        // Data-only messages carry no notification payload
        if (message.getNotification() != null) {
            Log.d("FM SERVICE", "Notification Message Body: " + message.getNotification().getBody());
        }
    }
}
