package br.com.melrera.minhasnotas.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.melrera.minhasnotas.service.RestoreEventsService;

/**
 * Alarms are lost on a reboot, so once the device has started the stored reminders are set again
 * by RestoreEventsService.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            RestoreEventsService.enqueue(context, intent);
        }
    }
}
