/*
 * Receives sync requests from the Android sync framework and lets only the account saved as active
 * in preferences go on to a Drive sync. Names are compared ignoring case, and a null saved name
 * rejects every account. A rejected account is cancelled and marked not syncable through
 * SyncHelper.cancelSync, and the stored sync state is reset. The active account gets a new
 * SyncHelper for each run, which does the merge.
 */
package br.com.melrera.minhasnotas.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import br.com.melrera.minhasnotas.util.AccountPrefs;
import br.com.melrera.minhasnotas.util.AppLogger;

/**
 * Define a synchronization adapter for syncing minhasnotas data.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = AppLogger.makeLogTag(SyncAdapter.class);
    private final Context mContext;

    /**
     * Creates a {@link SyncAdapter}
     * @param context the hosting context of the adapter.
     * @param autoInitialize passed on to
     * {@link AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)}
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        AppLogger.logInfo(TAG, "Verificando sync da conta " + account.name);

        String chosenAccountName = AccountPrefs.getActiveAccountName(mContext);
        if (chosenAccountName == null || !chosenAccountName.equalsIgnoreCase(account.name)) {
            AppLogger.logInfo(TAG, "Cancelando sync da conta " + account.name);
            SyncHelper.cancelSync(account);
            AccountPrefs.resetSyncState(mContext);
            return;
        }

        AppLogger.logInfo(TAG, "Iniciando sync da conta " + account.name);
        // A new helper per run means no Drive client or downloaded data carries over from one sync
        // to the next.
        SyncHelper syncHelper = new SyncHelper(mContext, account.name);
        syncHelper.performSync(syncResult, account, extras);
    }

}
