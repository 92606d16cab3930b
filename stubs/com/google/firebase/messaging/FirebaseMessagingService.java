/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, which
 * no registry serves here). Without Google's transport, the host hands the messages in: either by
 * starting the service with an Intent whose extras carry the message (see fromIntent), or by
 * calling deliver(RemoteMessage). Each message goes to onMessageReceived on the calling thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {

    /** Extra holding the sender of the message. */
    public static final String EXTRA_FROM = "from";
    /** Extra holding the body of the notification payload; absent for a data-only message. */
    public static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";
    /** Extras whose key starts with this are transport keys, not part of the data payload. */
    private static final String RESERVED_PREFIX_GCM = "gcm.";
    private static final String RESERVED_PREFIX_GOOGLE = "google.";

    /**
     * Called for each message handed to this service.
     */
    public abstract void onMessageReceived(RemoteMessage remoteMessage);

    /**
     * Hands one message to onMessageReceived.
     */
    public void deliver(RemoteMessage remoteMessage) {
        if (remoteMessage != null) {
            onMessageReceived(remoteMessage);
        }
    }

    /**
     * Builds the message an Intent carries: EXTRA_FROM is the sender, EXTRA_NOTIFICATION_BODY the
     * notification body, and every other String extra (apart from the transport keys under
     * "gcm." and "google.") one entry of the data payload. Returns null for an Intent without
     * extras.
     */
    public static RemoteMessage fromIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return null;
        }
        String from = extras.getString(EXTRA_FROM);
        String body = extras.getString(EXTRA_NOTIFICATION_BODY);
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (EXTRA_FROM.equals(key) || key.startsWith(RESERVED_PREFIX_GCM)
                    || key.startsWith(RESERVED_PREFIX_GOOGLE)) {
                continue;
            }
            Object value = extras.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return new RemoteMessage(from, data,
                body == null ? null : new RemoteMessage.Notification(body));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        deliver(fromIntent(intent));
        // Each start carries one message; the service stops once the last one is handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
