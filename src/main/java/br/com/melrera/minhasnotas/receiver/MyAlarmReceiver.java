/*
 * Turns a stored event into a system notification when its alarm fires, and arms or disarms that
 * alarm. scheduleReminder and cancelReminder build the same broadcast intent, keyed by the event
 * id in its data URI. AlarmManager later delivers it to onReceive. onReceive reloads the event
 * through EventDao and builds a notification whose tap opens EventActivity with a back stack. The
 * event id also serves as notification id and request code, so each event has at most one live
 * notification.
 */
package br.com.melrera.minhasnotas.receiver;

import hirondelle.date4j.DateTime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.EventActivity;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.entities.Event;

import java.util.TimeZone;

public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields 0. If no event is found the receiver posts nothing.
        long id = intent.getLongExtra("event", 0);

        Event event = EventDao.getInstance().findById(id);
        if(event != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            Intent notifyIntent = new Intent(context, EventActivity.class);
            // EventActivity receives the event id under "_id", not under "event" as in the alarm
            // intent.
            notifyIntent.putExtra("_id", id);
            // Reuse an existing instance of the Activity on top of the stack
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Create the PendingIntent
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Adds EventActivity's declared parent activities, so Back from the notification leads
            // into the app rather than out of it.
            stackBuilder.addParentStack(EventActivity.class);
            stackBuilder.addNextIntent(notifyIntent);
            // The event id is the request code, as it is the notification id below, so each
            // event's notification keeps its own PendingIntent and extras.
            PendingIntent notifyPendingIntent = stackBuilder.getPendingIntent((int) id, PendingIntent.FLAG_UPDATE_CURRENT);

            // Both times use the device's default zone, so "today" and "tomorrow" follow the local
            // calendar day.
            DateTime now = DateTime.now(TimeZone.getDefault());
            DateTime start = DateTime.forInstant(event.getStart(), TimeZone.getDefault());
            String title = event.getName() + " - " + event.getDisciplina();
            // There are three wordings. The "Hoje" form is used when now.isSameDayAs(start) holds,
            // and the "Amanhã" form when now.numDaysFrom(start) is 1. Otherwise the text shows
            // weekday, day and month.
            String text = now.isSameDayAs(start) ?
                    event.getStartDate("'Hoje as' HH:mm 'hrs'") :
                    (now.numDaysFrom(start) == 1 ?
                        event.getStartDate("'Amanhã as' HH:mm 'hrs'") :
                        event.getStartDate("EEEE, dd 'de' MMMM 'as' HH:mm 'hrs'"));
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The channel id comes from resources and must match a channel created elsewhere, or
            // newer Android versions drop the notification.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                    .setSmallIcon(R.drawable.ic_school_white_24dp)
                    .setColor(ContextCompat.getColor(context, R.color.minhasnotas_color_light))
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentText(text)
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setGroup("group_key_events");

            builder.setContentIntent(notifyPendingIntent);

            Notification notification;
            // A non-empty description adds a second page with the full text for wearables. The
            // phone notification itself is unchanged.
            if (!TextUtils.isEmpty(event.getDescription())) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(event.getDescription());
                Notification subNotification = new NotificationCompat.Builder(context, context.getString(R.string.channel_id))
                        .setContentTitle("Detalhes")
                        .setStyle(bigTextStyle)
                        .build();
                NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                        .addPage(subNotification);

                notification = builder.extend(wearableExtender)
                        .build();
            }
            else{
                notification = builder.build();
            }

            // A second alarm for the same event replaces its earlier notification instead of
            // stacking a new one.
            notificationManager.notify((int) id, notification);

            Log.d(getClass().getSimpleName(), "Notificação enviada " + event);
        }
        // Runs whether or not the event was found.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Arms one alarm per event id at the absolute wall-clock time given in milliseconds. Calling
     * it again for the same id replaces the earlier alarm.
     */
    public static void scheduleReminder(Context context, long id, long time){
        Log.d("Alarm", "scheduleReminder id[" + id + "] time[" + DateTime.forInstant(time, TimeZone.getDefault()) + "]");
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        intent.setData(Uri.parse("custom://" + id));
        intent.putExtra("event", id);
        // FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent. Setting an alarm
        // with an equal PendingIntent replaces the previous one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarm == null)
            return;

        // From API 23 this fires even in Doze. From API 19 setExact keeps the time from being
        // batched. Older versions use set, which was exact there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        }
    }

    /**
     * Disarms the alarm scheduled for this id. It only matches if the intent is built with the
     * same component and data URI as in scheduleReminder.
     */
    public static void cancelReminder(Context context, long id) {
        Log.d(MyAlarmReceiver.class.getSimpleName(), "cancelReminder id[" + id + "]");
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        intent.setData(Uri.parse("custom://" + id));
        intent.putExtra("event", id);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarm != null) {
            alarm.cancel(alarmIntent);
        }
    }
}
