/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging, which no registry
 * serves here): one cloud message as FirebaseMessagingService hands it to onMessageReceived, with
 * its sender, its data payload and, when present, its notification payload.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param from         the sender, or null
     * @param data         the data payload (copied; null means empty)
     * @param notification the notification payload, or null when the message has none
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    /** The data payload; empty, never null, when the message carries none. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification payload of a message. */
    public static class Notification {
        private final String body;

        public Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
