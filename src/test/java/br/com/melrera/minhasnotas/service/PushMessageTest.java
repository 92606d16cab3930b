/*
 * Checks the push-message path of MyFirebaseMessagingService. A message with a notification body
 * posts a notification on the app's channel, and its content intent opens MainActivity, which
 * shows a MaterialDialog with the message's "msg" text. A second test calls onMessageReceived
 * directly with an empty notification and checks that the app's own title is still used.
 */
package br.com.melrera.minhasnotas.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J24: a cloud message with a notification payload shows a notification that opens the main
 * screen with the message's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushMessageShowsANotificationThatOpensTheMessageDialog() {
        Context app = RuntimeEnvironment.getApplication();
        // The intent extras carry the notification body and a "msg" data entry. startCommand
        // delivers them to the created service.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT")
                        .putExtra("from", "/topics/all")
                        .putExtra("gcm.notification.body", "Nova versão disponível")
                        .putExtra("msg", "As notas do semestre foram recalculadas."))
                .create().startCommand(0, 1).get();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, whose text is the body and whose channel comes from
        // R.string.channel_id.
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nova versão disponível", shadowOf(notification).getContentText().toString());
        assertEquals(app.getString(R.string.channel_id), notification.getChannelId());

        // The saved intent inside the PendingIntent is used to launch MainActivity as a tap on the
        // notification would.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = null;
        // Keeps the last MaterialDialog among all the dialogs shown, skipping dialogs of other
        // types.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof MaterialDialog) {
                dialog = (MaterialDialog) shown;
            }
        }
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.aviso), dialog.getTitleView().getText().toString());
        assertEquals("As notas do semestre foram recalculadas.", dialog.getContentView().getText().toString());
    }

    @Test
    public void aMessageWithoutABodyStillShowsTheAppsNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // A notification with a null body, passed to onMessageReceived without going through an
        // intent.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/all", null, new RemoteMessage.Notification(null)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("e-Notas", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());
    }
}
