/*
 * Merges the local database rows of six entity kinds with one JSON file in the account's Drive app
 * folder, and manages the sync framework settings for an account. performSync connects a Drive
 * client, asks Drive to refresh, and reads the file into driveData, or starts an empty DriveData.
 * It then runs prepareData and the six per-kind merges. Each merge swaps its list in driveData for
 * the merged list and reports whether Drive lacks newer data, and the file is rewritten only when
 * one does. The static methods enable, cancel or schedule syncs under one authority string.
 */
package br.com.melrera.minhasnotas.sync;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.SparseBooleanArray;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EntityDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.service.RestoreEventsService;
import br.com.melrera.minhasnotas.sync.drive.DriveData;
import br.com.melrera.minhasnotas.sync.drive.DriveHelper;
import br.com.melrera.minhasnotas.util.AppLogger;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

public class SyncHelper {
    private static final String TAG = AppLogger.makeLogTag("SyncHelper");

    /**
     * performSync and deleteAllRemote both pass this name and type to getOrCreateFile, so they
     * address the same file.
     */
    private static final String APPDATA_FILE_NAME = "enotas.json";
    private static final String FILE_MIME_TYPE = "application/json";

    /**
     * A fixed ID, so a new resolution notification replaces the previous one instead of stacking.
     */
    private static final int ERROR_NOTIFICATION_ID = 101;

    // Client used to interact with Google APIs.
    private GoogleApiClient mGoogleApiClient;

    // Data stored in the app file on Drive.
    private DriveData driveData;

    private Context mContext;
    private String mAccountName;

    public SyncHelper(Context context, String accountName) {
        mContext = context;
        mAccountName = accountName;
    }

    /**
     * Performs the synchronization between the local data and the app file on Drive.
     * Requires Play Services.
     */
    public void performSync(SyncResult syncResult, Account account, Bundle extras) {
        // Read before the try so the catch block can leave the framework's error count untouched
        // for manual runs.
        boolean manual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
        try {
            AppLogger.logInfo(TAG, "Performing sync for account: " + account);
            PrefUtils.markSyncAttempted(mContext);

            // Setup API client, if it's not already setup.
            setupApiClient();

            DriveHelper driveHelper = new DriveHelper(mGoogleApiClient);
            // A null result is not treated as a failure; only a non-null unsuccessful result stops
            // the sync, skipping numUpdates and markSyncSucceeded.
            ConnectionResult connectionResult = driveHelper.connectIfNecessary();

            if (connectionResult != null && !connectionResult.isSuccess()) {
                handleConnectionResult(connectionResult);
                return;
            }

            Status status = driveHelper.requestSync();
            AppLogger.logDebug(TAG, "Drive Request Sync status " + status.isSuccess());
            // A failed refresh that has no resolution does not stop the sync; it goes on with
            // whatever the file currently holds.
            if (!status.isSuccess() && status.hasResolution()) {
                postNotification(status.getResolution());
                return;
            }

            DriveId driveFileId = driveHelper.getOrCreateFile(APPDATA_FILE_NAME, FILE_MIME_TYPE);
            // The date flag chooses how the JSON is parsed; the catch block flips it after a
            // JsonSyntaxException, so the next attempt parses with the other setting.
            driveData = driveHelper.getDriveData(driveFileId, PrefUtils.isGsonDateEnabled(mContext));
            if (driveData == null) {
                driveData = new DriveData();
            }
            // The non-short-circuit | makes every step run even after one returns true, so all six
            // lists are merged. prepareData must stay first because it may replace driveData with
            // an empty one, which makes the later merges treat Drive as empty and send every local
            // row. Example: syncSemestres true and the rest false still gives one save.
            if (prepareData() | syncSemestres() | syncHorarios() | syncFaltas() | syncNotas() | syncEventos() | syncDisciplinas()) {
                driveHelper.saveDriveFile(driveFileId, driveData.toJson());
            }
            syncResult.stats.numUpdates++;

            RestoreEventsService.restoreReminders(mContext);

            PrefUtils.markSyncSucceeded(mContext);

            Answers.getInstance().logCustom(new CustomEvent("Sincronização")
                    .putCustomAttribute("Usuário", mAccountName));
        } catch (Throwable throwable) {
            // Only JSON parse errors flip the date flag, and the new value is attached to crash
            // reports.
            if(throwable instanceof JsonSyntaxException) {
                PrefUtils.toggleGsonDate(mContext);
                Crashlytics.setBool("NewGsonDate", PrefUtils.isGsonDateEnabled(mContext));
            }
            // Only automatic syncs add an I/O error to the stats, which the sync framework treats
            // as a soft error.
            if(!manual) syncResult.stats.numIoExceptions++;
            throwable.printStackTrace();
            AppLogger.logError(TAG, "Error performing remote sync.");
            Crashlytics.setUserEmail(mAccountName);
            Crashlytics.logException(throwable);
        }
    }

    /**
     * Shows a notification that launches the given resolution intent when tapped and then
     * dismisses itself.
     */
    private void postNotification(PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.app_data_notification_resolution_title))
                .setContentText(mContext.getString(R.string.app_data_notification_resolution_content))
                .setSmallIcon(R.drawable.ic_school_white_24dp)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(ERROR_NOTIFICATION_ID, builder.build());
    }

    private void handleConnectionResult(ConnectionResult connectionResult) {
        if(connectionResult.hasResolution()) {
            postNotification(connectionResult.getResolution());
        }
    }

    /**
     * Acts only while the update-json preference is set. If the first Drive Semestre has a null or
     * 0 myid, the Drive file is blanked and driveData is replaced with an empty one. It then
     * returns true so the merged local data gets written back; every other case returns false. The
     * flag is cleared even when the Drive list is null or empty, so the check never repeats on its
     * own.
     */
    private boolean prepareData() {
        AppLogger.logDebug(TAG, "Prepare Data");
        boolean downloaded = false;

        boolean updateJson = PrefUtils.isUpdateJson(mContext);
        if (!updateJson) return downloaded;

        if(driveData.getSemestres() != null && !driveData.getSemestres().isEmpty()) {
            Semestre semestre = driveData.getSemestres().get(0);
            Long myid = semestre.getMyid();
            if(myid != null && !myid.equals(0L)) {
                downloaded = false;
            } else {
                // deleteAllRemote reports no failure back, so driveData is reset and true is
                // returned whatever it managed to do.
                deleteAllRemote();
                driveData = new DriveData();
                downloaded = true;
            }
        }
        PrefUtils.setUpdateJson(mContext, false);
        return downloaded;
    }

    /**
     * Each of the six sync methods has this shape: merge one driveData list with one DAO's table,
     * store the merged list back into driveData, and return whether Drive needs the save.
     */
    private boolean syncDisciplinas() {
        AppLogger.logDebug(TAG, "Syncing Disciplinas");
        Pair<Boolean, List> pair = sync(driveData.getDisciplinas(), DisciplinaDao.getInstance());
        driveData.setDisciplinas(pair.second);
        return pair.first;
    }

    private boolean syncEventos() {
        AppLogger.logDebug(TAG, "Syncing Eventos");
        Pair<Boolean, List> pair = sync(driveData.getEventos(), EventDao.getInstance());
        driveData.setEventos(pair.second);
        return pair.first;
    }

    private boolean syncFaltas() {
        AppLogger.logDebug(TAG, "Syncing Faltas");
        Pair<Boolean, List> pair = sync(driveData.getFaltas(), FaltaDao.getInstance());
        driveData.setFaltas(pair.second);
        return pair.first;
    }

    private boolean syncHorarios() {
        AppLogger.logDebug(TAG, "Syncing Horarios");
        Pair<Boolean, List> pair = sync(driveData.getHorarios(), HorarioDao.getInstance());
        driveData.setHorarios(pair.second);
        return pair.first;
    }

    private boolean syncNotas() {
        AppLogger.logDebug(TAG, "Syncing Notas");
        Pair<Boolean, List> pair = sync(driveData.getNotas(), NotaDao.getInstance());
        driveData.setNotas(pair.second);
        return pair.first;
    }

    private boolean syncSemestres() {
        AppLogger.logDebug(TAG, "Syncing Semestres");
        Pair<Boolean, List> pair = sync(driveData.getSemestres(), SemestreDao.getInstance());
        driveData.setSemestres(pair.second);
        return pair.first;
    }

    /**
     * Picks a strategy by which side is empty and returns a pair: whether Drive needs saving, and
     * the list to keep in driveData. An empty or null Drive list uploads the local rows, returning
     * true only if there are any. An empty local table gets every Drive row inserted and returns
     * false, because Drive already holds them. Otherwise syncElements runs, which relies on the
     * Drive list being non-empty.
     */
    private Pair<Boolean, List> sync(List drive, EntityDao dao) {
        AppLogger.logDebug(TAG, "Syncing");
        List local = dao.listAll();

        if (drive == null || drive.isEmpty()) {
            if(!local.isEmpty()) {
                AppLogger.logDebug(TAG, "Drive is empty, sending data to Drive");
                return new Pair<>(true, local);
            } else {
                return new Pair<>(false, local);
            }
        }

        if(local.isEmpty()) {
            AppLogger.logDebug(TAG, "Local is empty, saving data from Drive");
            dao.insertAll(drive);
            return new Pair<>(false, drive);
        } else {
            AppLogger.logDebug(TAG, "Drive has data.");
            return syncElements(local, drive, dao);
        }
    }

    /**
     * Returns the merged list in local order, followed by newly inserted Drive orphans. The flag
     * is true when any local row is missing from Drive or newer than its copy. Example: local
     * myids [1,2], Drive [2,3]. Row 1 scans both Drive entries without a match and is added with
     * the flag set. Row 2 matches index 0, which is marked. The orphan pass then inserts Drive 3
     * if no local row has myid 3. Result: [1,2,3], true.
     */
    private Pair<Boolean, List> syncElements(List<? extends Entity> local, List<? extends Entity> drive, EntityDao dao) {
        boolean syncToRemote = false;

        int localIndex = 0, driveIndex = 0;
        Entity localElement;
        Entity driveElement;
        int driveSize = drive.size();
        int localSize = local.size();

        List result = new ArrayList();
        // Keys 0..driveSize-1 are all put in order, so matched.size() equals driveSize and
        // valueAt(i) is the flag for Drive index i, which the orphan pass relies on.
        SparseBooleanArray matched = new SparseBooleanArray(driveSize);
        for (int i = 0; i < driveSize; i++) {
            matched.put(i, false);
        }

        // For each local row, driveIndex scans the Drive list for the same myid and is reset to 0
        // afterwards, so the cost is local size times Drive size. The newer timestamp wins; equal
        // timestamps keep the local row.
        while (localIndex < localSize) {
            localElement = local.get(localIndex);
            driveElement = drive.get(driveIndex);

            // A local row without a myid gets one and is saved before comparing, since matching is
            // by myid and the uploaded row carries it.
            if (dao.needsMyId(localElement)) {
                dao.assignMyId(localElement);
                dao.updateRow(localElement);
            }

            if (!localElement.getMyid().equals(driveElement.getMyid())) {
                if (driveIndex < driveSize - 1) {
                    driveIndex++;
                    continue;
                } else {
                    result.add(localElement);
                    driveIndex = 0;
                    localIndex++;

                    syncToRemote = true;
                    continue;
                }
            } else if (localElement.getTimestamp() < driveElement.getTimestamp()) {
                // When the Drive copy is newer, it takes the local primary key so updateRow
                // overwrites the existing local row, and it joins the result without setting the
                // upload flag.
                driveElement.setId(localElement.getId());
                dao.updateRow(driveElement);

                result.add(driveElement);
            } else if (localElement.getTimestamp() > driveElement.getTimestamp()) {
                result.add(localElement);

                syncToRemote = true;
            } else {
                result.add(localElement);
            }
            localIndex++;

            // driveIndex still points at the matched Drive entry here; marking it keeps that entry
            // out of the orphan pass below.
            matched.put(driveIndex, true);
            driveIndex = 0;
        }
        // Sync orfaos do drive para local.
        for (int i = 0, j = matched.size(); i < j; i++) {
            try {
                if (!matched.valueAt(i)) {
                    // An orphan is inserted and added to the result only when no local row already
                    // has its myid. An IllegalArgumentException skips that entry and is logged.
                    if (dao.findByMyId(drive.get(i).getMyid()) == null) {
                        dao.insertRow(drive.get(i));
                        result.add(drive.get(i));
                    }
                }
            } catch (IllegalArgumentException iae) {
                Crashlytics.logException(iae);
            }
        }

        return new Pair<>(syncToRemote, result);
    }

    /**
     * Builds the client once per SyncHelper, scoped to the Drive app folder and bound to
     * mAccountName; performSync and deleteAllRemote share it.
     */
    private void setupApiClient() {
        if (mGoogleApiClient == null) {
            // Build a Drive client for the chosen account.
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .setAccountName(mAccountName)
                    .build();
        }
    }

    /**
     * Trigger a sync with the remote backend if possible.
     */
    public static void requestManualSync(Account chosenAccount) {

        if (chosenAccount != null) {
            AppLogger.logDebug(TAG, "Requesting manual sync for account " + chosenAccount.name);

            Bundle extras = new Bundle();
            // The manual and expedited flags ask the framework to run now; performSync reads the
            // manual flag to decide whether to count failures.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            // The same authority literal appears in cancelSync and updateSyncInterval. All three
            // must match for cancellation and periodic syncs to reach the same adapter.
            String authority = "br.com.example.minhasnotas.provider";
            ContentResolver.setSyncAutomatically(chosenAccount, authority, true);
            // Setting syncable to 1 undoes cancelSync, which sets it to 0.
            ContentResolver.setIsSyncable(chosenAccount, authority, 1);

            boolean pending = ContentResolver.isSyncPending(chosenAccount, authority);
            if (pending) {
                AppLogger.logDebug(TAG, "Warning: sync is PENDING. Will cancel.");
            }
            boolean active = ContentResolver.isSyncActive(chosenAccount, authority);
            if (active) {
                AppLogger.logDebug(TAG, "Warning: sync is ACTIVE. Will cancel.");
            }

            // A pending or running sync is cancelled first so that the new request, with these
            // extras, is the one that runs.
            if (pending || active) {
                AppLogger.logDebug(TAG, "Cancelling previously pending/active sync.");
                ContentResolver.cancelSync(chosenAccount, authority);
            }

            AppLogger.logDebug(TAG, "Requesting sync now.");
            ContentResolver.requestSync(chosenAccount, authority, extras);
        } else {
            AppLogger.logDebug(TAG, "Can't request manual sync -- no chosen account.");
        }
    }

    /**
     * Cancels any sync for the account and marks it not syncable. The framework then schedules
     * nothing until requestManualSync or updateSyncInterval sets syncable back to 1. A null
     * account is ignored.
     */
    public static void cancelSync(Account chosenAccount) {
        if (chosenAccount != null) {
            AppLogger.logDebug(TAG, "Canceling sync for account " + chosenAccount.name);
            String authority = "br.com.example.minhasnotas.provider";
            ContentResolver.cancelSync(chosenAccount, authority);
            ContentResolver.setIsSyncable(chosenAccount, authority, 0);
        }
    }

    public static void updateSyncInterval(Context context, Account account) {
        AppLogger.logDebug(TAG, "Checking sync interval for " + account);
        // One day; addPeriodicSync below takes seconds, so pollFrequency 86400 is the same 24
        // hours.
        long recommendedSyncIntervalMillis = DateUtils.DAY_IN_MILLIS;
        long currentSyncIntervalMillis = PrefUtils.getSyncInterval(context);
        AppLogger.logDebug(TAG, "Recommended sync interval " + recommendedSyncIntervalMillis + ", " +
                "current " + currentSyncIntervalMillis);

        // The stored interval acts as a marker: once it equals one day, later calls skip
        // registering the periodic sync again.
        if (recommendedSyncIntervalMillis != currentSyncIntervalMillis) {
            AppLogger.logDebug(TAG, "Setting up sync for account " + account + ", interval " +
                    recommendedSyncIntervalMillis + "ms");

            String authority = "br.com.example.minhasnotas.provider";
            long pollFrequency = 86400L;
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), pollFrequency);
            PrefUtils.setSyncInterval(context, recommendedSyncIntervalMillis);
        } else {
            AppLogger.logDebug(TAG, "No need to update sync interval.");
        }
    }

    /**
     * Repeats performSync's connect and refresh steps, then overwrites the Drive file with an
     * empty string. Connection problems return early and write errors are only logged, so callers
     * cannot tell whether the file was cleared.
     */
    public void deleteAllRemote() {
        AppLogger.logDebug(TAG, "Delete all content from remote");

        // Setup API client, if it's not already setup.
        setupApiClient();

        DriveHelper driveHelper = new DriveHelper(mGoogleApiClient);
        ConnectionResult connectionResult = driveHelper.connectIfNecessary();
        if (connectionResult != null && !connectionResult.isSuccess()) {
            handleConnectionResult(connectionResult);
            return;
        }

        Status status = driveHelper.requestSync();
        AppLogger.logDebug(TAG, "Drive Request Sync status " + status.isSuccess());
        if (!status.isSuccess() && status.hasResolution()) {
            postNotification(status.getResolution());
            return;
        }

        try {
            DriveId driveFileId = driveHelper.getOrCreateFile(APPDATA_FILE_NAME, FILE_MIME_TYPE);
            driveHelper.saveDriveFile(driveFileId, "");
        } catch (Throwable throwable) {
            Crashlytics.logException(throwable);
        }
    }
}
