package br.com.melrera.minhasnotas.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service through which the sync manager runs {@link SyncAdapter}. Declared with the
 * "android.content.SyncAdapter" action and the sync-adapter meta-data.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    // One adapter for the whole process, however many times the service is created.
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
