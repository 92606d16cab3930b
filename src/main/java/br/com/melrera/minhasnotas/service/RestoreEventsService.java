/*
 * Re-arms event reminder alarms from the database, as background work queued through
 * JobIntentService or called directly. It lists active events, computes each reminder time from
 * the event start, and schedules it with MyAlarmReceiver if that time is still in the future.
 */
package br.com.melrera.minhasnotas.service;

import hirondelle.date4j.DateTime;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.receiver.MyAlarmReceiver;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RestoreEventsService extends JobIntentService {

    private final static String TAG = "RestoreEventsService";

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        restoreReminders(getApplicationContext());
    }

    public static void enqueue(Context context, Intent work) {
        // JobIntentService requires the same job id, here 1, on every enqueue for this service
        // class.
        enqueueWork(context, RestoreEventsService.class, 1, work);
    }

    public static void restoreReminders(Context context) {
        List<Event> events = EventDao.getInstance().listActive();
        Calendar now = Calendar.getInstance();
        for(Event e: events) {
            Calendar alarm = Calendar.getInstance();
            // The reminder turns the event start into the moment the alarm should fire.
            alarm.setTimeInMillis(e.getReminder().getTime(e.getStart()));

            Log.d(TAG, "now " + DateTime.forInstant(now.getTimeInMillis(), TimeZone.getDefault()) + " start " + DateTime.forInstant(alarm.getTimeInMillis(), TimeZone.getDefault()));
            // Skips reminders whose time has passed. For example, a 10:00 reminder checked at
            // 10:05 is not re-armed. NONE is checked only after getTime has already run for it.
            if(alarm.after(now) && e.getReminder() != Event.Reminder.NONE){
                Log.d(TAG, "Restaurando ALARM do evento " + e);
                MyAlarmReceiver.scheduleReminder(context, e.getId(), alarm.getTimeInMillis());
            }
        }
    }
}
