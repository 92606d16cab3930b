/*
 * Checks the two-way merge between the local tables and one JSON file per account, with the Drive
 * root pointed at a temporary folder through a system property. Each test seeds rows through the
 * DAOs or writes the file itself. frameworkSync then binds SyncService, starts a sync over the
 * binder and blocks until the adapter reports its SyncResult. Results are read back from the DAOs,
 * from the file parsed with the app's own Gson, from scheduled alarms and from PrefUtils.
 * wipeDevice clears local rows, settings and alarms so that one test can play two devices sharing
 * the file.
 */
package br.com.melrera.minhasnotas.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.sync.drive.DriveData;
import br.com.melrera.minhasnotas.util.AccountPrefs;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21: the sync manager runs SyncAdapter through SyncService's binder, and SyncHelper merges the
 * local tables with the app file in the (local) Drive app folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * Authority named in every sync request and in the syncable flag that the third test checks.
     */
    private static final String AUTHORITY = "br.com.example.minhasnotas.provider";
    /**
     * The signed-in account; its name is the folder under the Drive root that holds its file.
     */
    private static final Account ANA = new Account("ana@gmail.com", "com.google");

    @Rule
    public TemporaryFolder driveRoot = new TemporaryFolder();

    private Context app;

    @Before
    public void signedIn() throws Exception {
        // Robolectric gives each test a new application but keeps statics: the one adapter
        // SyncService keeps for the process would still hold an earlier test's application.
        Field adapter = SyncService.class.getDeclaredField("sSyncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        // Set before any sync, so the file is read and written under this test's folder.
        System.setProperty("gms.drive.root", driveRoot.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        // Makes this account the active one; the third test syncs a different account against it.
        AccountPrefs.setActiveAccount(app, ANA.name);
    }

    @After
    public void forgetDrive() {
        // The folder is gone once the test ends, so the property must not keep pointing there
        // afterwards.
        System.clearProperty("gms.drive.root");
    }

    @Test
    public void twoDevicesSyncThroughOneDriveFolderToTheUnionWithTheNewerRowWinning() throws Exception {
        // Timestamps are relative to now so the copies have a fixed order: device A's courses are
        // at now-3000 and device B's at now-1000.
        long now = System.currentTimeMillis();
        long examStart = now + TimeUnit.DAYS.toMillis(10);
        // Device A: Cálculo and Química, and an exam of Cálculo with a reminder a day before.
        disciplina(1, "Cálculo", now - 3000);
        disciplina(3, "Química", now - 3000);
        event(1, "Prova 1 (sala 201)", examStart, now - 2000);
        // The first sync, with no file yet, reports no I/O errors and uploads both courses.
        assertEquals(0, frameworkSync(ANA).stats.numIoExceptions);
        assertEquals(2, drive().getDisciplinas().size());

        // Device B, same account: renamed Cálculo later, added Física, and has an older copy of
        // the exam.
        wipeDevice();
        // myid 1 at now-1000 is newer than A's now-3000 copy in the file, so the rename wins.
        disciplina(1, "Cálculo I", now - 1000);
        disciplina(2, "Física", now - 1000);
        // This copy, at now-5000, is older than A's copy at now-2000, so the file's name with the
        // room wins on both sides.
        event(1, "Prova 1", examStart, now - 5000);
        frameworkSync(ANA);

        // The union: B's Física, the renamed Cálculo I, and Química, which only the file had.
        assertEquals("[Cálculo I, Física, Química]", names(DisciplinaDao.getInstance().listActive()).toString());
        assertEquals("[Cálculo I, Física, Química]", names(drive().getDisciplinas()).toString());
        List<Event> events = EventDao.getInstance().listActive();
        assertEquals(1, events.size());
        assertEquals("Prova 1 (sala 201)", events.get(0).getName());
        assertEquals("Prova 1 (sala 201)", drive().getEventos().get(0).getName());
        // The merged event's ONE_DAY reminder is expected at the exam start minus one calendar
        // day. Calendar.add keeps the clock time across a daylight-saving change, where
        // subtracting 24 hours would not.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar dayBefore = Calendar.getInstance();
        dayBefore.setTimeInMillis(examStart);
        dayBefore.add(Calendar.DATE, -1);
        assertEquals(dayBefore.getTimeInMillis(), alarms.getNextScheduledAlarm().triggerAtTime);
        // A successful sync records a time no earlier than the test's start.
        assertTrue(PrefUtils.getLastSyncSucceeded(app) >= now);
    }

    @Test
    public void mergeKeepsTheNewerRowPerMyIdAndWritesDriveOnlyWhenLocalHasNews() throws Exception {
        // Local semesters with timestamps 100, 300 and 100. The file below holds other versions of
        // myid 1, 2 and 4 and a semester 3 of its own.
        semestre(1, "2018.1", 100);
        semestre(2, "2018.2", 300);
        semestre(4, "2019.2", 100);
        writeDrive("{\"semestres\":["
                + "{\"myid\":1,\"descricao\":\"2018.1\",\"excluido\":true,\"timestamp\":200},"
                + "{\"myid\":2,\"descricao\":\"2018.2 (antigo)\",\"timestamp\":200},"
                + "{\"myid\":3,\"descricao\":\"2019.1\",\"timestamp\":100},"
                + "{\"myid\":4,\"descricao\":\"2019.2 (drive)\",\"timestamp\":100}]}");
        frameworkSync(ANA);

        // Deleted on Drive later: deleted here; newer here: kept and uploaded; only on Drive:
        // inserted; same timestamp: this device's row stays.
        assertEquals("[2018.2, 2019.1, 2019.2]", descricoes(SemestreDao.getInstance().listActive()).toString());
        // For myid 1, the file's deleted copy at 200 beats the local copy at 100. The local row is
        // kept but marked excluded, so listActive leaves it out while findByMyId still finds it.
        assertTrue(SemestreDao.getInstance().findByMyId(1).isExcluido());
        // The file keeps every row, including the excluded 2018.1, and 2018.2 at 300 has replaced
        // its older copy there.
        assertEquals("[2018.1, 2018.2, 2019.1, 2019.2]", descricoes(drive().getSemestres()).toString());

        // Nothing new on either side: the file is left alone.
        File file = driveFile();
        // Gives the file an old modification time that the second sync must leave unchanged.
        assertTrue(file.setLastModified(1000));
        frameworkSync(ANA);
        assertEquals(1000, file.lastModified());

        // Semesters written before my_id existed: the file is rebuilt once from this device.
        PrefUtils.setUpdateJson(app, true);
        // The old file's 2010.1 has no myid; after the sync it is absent from the file, which
        // holds this device's four semesters again.
        writeDrive("{\"semestres\":[{\"descricao\":\"2010.1\",\"timestamp\":900}]}");
        frameworkSync(ANA);
        assertEquals("[2018.1, 2018.2, 2019.1, 2019.2]", descricoes(drive().getSemestres()).toString());
        assertFalse(PrefUtils.isUpdateJson(app));
    }

    @Test
    public void syncForAnotherAccountIsCancelledAndTouchesNothing() throws Exception {
        // An account other than the active one, marked syncable before the sync.
        Account other = new Account("bia@gmail.com", "com.google");
        semestre(1, "2018.1", 100);
        PrefUtils.markSyncSucceeded(app);
        ContentResolver.setIsSyncable(other, AUTHORITY, 1);

        frameworkSync(other);

        // Afterwards that account is no longer syncable, no success time is left, and no folder
        // exists for either account.
        assertEquals(0, ContentResolver.getIsSyncable(other, AUTHORITY));
        assertEquals(0, PrefUtils.getLastSyncSucceeded(app));
        assertFalse(new File(driveRoot.getRoot(), other.name).exists());
        assertFalse(new File(driveRoot.getRoot(), ANA.name).exists());
    }

    /** Runs a sync the way the sync manager does: through the binder SyncService hands out. */
    private static SyncResult frameworkSync(Account account) throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // Binding with the sync adapter action returns the adapter's binder, used here through its
        // AIDL interface.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // The adapter may report from another thread, so the latch carries the finish back, and
        // the one-slot array lets the anonymous callback hand the result out.
        final CountDownLatch finished = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        Bundle extras = new Bundle();
        // Marks the request as a manual sync.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        // The adapter takes sync requests from the system only.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, AUTHORITY, account, extras);
        // Fails the test if no result arrives within 60 seconds.
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    /** A second device: no local rows, no settings but the signed-in account, no alarms. */
    private void wipeDevice() {
        // Empties all six local tables through their DAOs.
        HorarioDao.getInstance().deleteAll();
        EventDao.getInstance().deleteAll();
        FaltaDao.getInstance().deleteAll();
        NotaDao.getInstance().deleteAll();
        DisciplinaDao.getInstance().deleteAll();
        SemestreDao.getInstance().deleteAll();
        // Clearing the settings drops the active account too, so it is set again right after.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AccountPrefs.setActiveAccount(app, ANA.name);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels each alarm the first sync scheduled, so the alarm checked later can only come
        // from the second sync.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
    }

    /**
     * Every course is in semester 2018.1 with two exams and four credits. Only myid, name and
     * timestamp differ between calls, and the timestamp decides which copy a merge keeps.
     */
    private static void disciplina(long myid, String nome, long timestamp) {
        Disciplina disciplina = new Disciplina();
        disciplina.setMyid(myid);
        disciplina.setNome(nome);
        disciplina.setSemestre("2018.1");
        disciplina.setQuantidadeProvas(2);
        disciplina.setCreditos(4);
        disciplina.setTimestamp(timestamp);
        DisciplinaDao.getInstance().insert(disciplina);
    }

    /**
     * A two-hour event on discipline key 1 with a reminder one day ahead.
     */
    private static void event(long myid, String name, long start, long timestamp) {
        Event event = new Event();
        event.setMyid(myid);
        event.setName(name);
        event.setStart(start);
        event.setEnd(start + TimeUnit.HOURS.toMillis(2));
        event.setFkDisciplina(1);
        event.setReminder(Event.Reminder.ONE_DAY);
        event.setTimestamp(timestamp);
        EventDao.getInstance().insert2(event);
    }

    private static void semestre(long myid, String descricao, long timestamp) {
        Semestre semestre = new Semestre();
        semestre.setMyid(myid);
        semestre.setDescricao(descricao);
        semestre.setTimestamp(timestamp);
        SemestreDao.getInstance().insert2(semestre);
    }

    private File driveFile() {
        // The per-account file: the Drive root, then the account name, appDataFolder and
        // enotas.json.
        return new File(driveRoot.getRoot(), ANA.name + "/appDataFolder/enotas.json");
    }

    private DriveData drive() throws Exception {
        String json = new String(Files.readAllBytes(driveFile().toPath()), StandardCharsets.UTF_8);
        // Parsed with the Gson that AppUtils builds, so the fields read as the app reads them.
        return AppUtils.createDateGson().fromJson(json, DriveData.class);
    }

    /** Puts the app file on Drive as another device left it. */
    private void writeDrive(String json) throws Exception {
        File file = driveFile();
        // Creates the account and appDataFolder directories, then writes a .mimetypes entry giving
        // enotas.json the JSON type, next to the file itself.
        file.getParentFile().mkdirs();
        Files.write(new File(file.getParentFile(), ".mimetypes").toPath(),
                "enotas.json=application/json\n".getBytes(StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> names(List<Disciplina> disciplinas) {
        List<String> names = new ArrayList<>();
        for (Disciplina d : disciplinas) {
            names.add(d.getNome());
        }
        // Sorted, so the expected strings do not depend on the order in which rows come back.
        java.util.Collections.sort(names);
        return names;
    }

    private static List<String> descricoes(List<Semestre> semestres) {
        List<String> out = new ArrayList<>();
        for (Semestre s : semestres) {
            out.add(s.getDescricao());
        }
        java.util.Collections.sort(out);
        return out;
    }
}
