/*
 * Shows incoming Firebase Cloud Messaging messages as notifications that open MainActivity.
 * onReceive reads the optional "msg" value from the data payload. It then builds a notification
 * from the notification payload body, passing "msg" through to the activity as an extra. A message
 * with only a data payload is logged but produces no notification.
 */
package br.com.melrera.minhasnotas.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Objects;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stays null when the message carries no data payload, or when the payload has no "msg"
        // key.
        String msg = null;
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            msg = remoteMessage.getData().get("msg");
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Only messages with a notification payload reach the notification, so msg is passed
            // along only in that case.
            showNotification(remoteMessage.getNotification().getBody(), msg);
        }
    }

    private void showNotification(String body, String msgData){

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP drops activities above an existing MainActivity so it comes to the front with
        // the new intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(msgData != null)
            intent.putExtra("msg", msgData);
        // The body's hash code (0 for a message without a body) is both the request code and the
        // notification id, so messages with the same body replace each other's notification and
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Objects.hashCode(body) /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.channel_id))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("e-Notas")
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null. The notification is then silently skipped.
        if(notificationManager != null)
            notificationManager.notify(Objects.hashCode(body), notificationBuilder.build());
    }
}
