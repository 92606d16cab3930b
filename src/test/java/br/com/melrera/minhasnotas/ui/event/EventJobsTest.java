/*
 * Robolectric tests that drive the event features the way a user would. Each test seeds courses,
 * events and grades through the DAOs, then opens activities and clicks menus, popups, dialogs,
 * pickers and calendar cells. It then checks the intents that were started, the stored rows, the
 * scheduled alarms and the notifications. The static helpers at the bottom are also imported by
 * EventRulesTest, and they read `app`, so setUp must run before any of them. Times come from `at`,
 * relative to today, so the tests do not depend on the current date. UI helpers idle the main
 * looper after each action so that posted work and dialogs exist before the next lookup, and
 * waitUntil polls for lists that load off the main thread.
 */
package br.com.melrera.minhasnotas.ui.event;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.roomorama.caldroid.DateGridFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.EventActivity;
import br.com.melrera.minhasnotas.activity.EventDialogActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.databinding.EventFragmentBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.receiver.MyAlarmReceiver;
import br.com.melrera.minhasnotas.service.RestoreEventsService;
import br.com.melrera.minhasnotas.ui.dialogs.GradeDialogFragment;
import br.com.melrera.minhasnotas.ui.dialogs.QrCodeDialogFragment;
import hirondelle.date4j.DateTime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8 to J11 from their entries on a phone: the agenda tab, the event editor, the event screen and
 * the reminders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class EventJobsTest {

    /**
     * Application context read by the helpers here and in EventRulesTest; it is null until setUp
     * has run.
     */
    static Context app;

    @Before
    public void setUp() {
        // Robolectric builds a fresh application for each test, so the context is fetched again
        // before every test.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void agendaListsFutureEventsByDayFiltersAndShowsThemOnTheCalendar() {
        // course returns the course's my_id, which is the key that events and grades store for
        // their course.
        long calculo = course("Cálculo I");
        Event old = new Event();
        old.setName("Lista 0");
        old.setStart(at(-3, 10));
        old.setEnd(at(-3, 12));
        old.setMyid(50L); // a synced event: row ids and my_ids of the events below differ
        // This event has no course and lies three days back, so the default future-only filter
        // hides it.
        EventDao.getInstance().insert2(old);
        long prova = event("Prova 1", at(2, 10), calculo, Event.Reminder.NONE);
        long trabalho = event("Trabalho", at(2, 14), calculo, Event.Reminder.NONE);
        event("Seminário", at(5, 8), 0, Event.Reminder.NONE);
        Nota scheduled = new Nota();
        scheduled.setTitulo("Trabalho");
        scheduled.setId_disciplina(calculo);
        // The grade links to its event by my_id, while event returns the row id, so findById
        // translates between the two.
        scheduled.setId_event(EventDao.getInstance().findById(trabalho).getMyid());
        // insertScheduled returns a content URI whose last segment is the new row id.
        long scheduledId = ContentUris.parseId(NotaDao.getInstance().insertScheduled(scheduled));

        MainActivity main = agenda();
        ListView rows = listOf(main);
        // The list fills asynchronously; three rows are expected because Lista 0 is in the past.
        waitUntil(() -> rows.getCount() == 3);
        List<String> shown = texts(rows);
        assertTrue(shown.toString(), shown.contains("Prova 1 - Cálculo I"));
        assertTrue(shown.contains("Seminário"));
        assertFalse(shown.contains("Lista 0"));
        // Day headings are matched by formatting the same instants with day, which uses the
        // default locale.
        assertTrue(shown.contains(day(at(2, 10))));
        assertTrue(shown.contains(day(at(5, 8))));

        shadowOf(main).clickMenuItem(R.id.action_filter_all);
        // Showing all events adds the past Lista 0, which makes four rows; switching back to
        // future-only gives three again.
        waitUntil(() -> rows.getCount() == 4);
        assertTrue(texts(rows).contains("Lista 0"));
        shadowOf(main).clickMenuItem(R.id.action_filter_only_future);
        waitUntil(() -> rows.getCount() == 3);

        int row = rowOf(rows, "Prova 1 - Cálculo I");
        // rowOf gives a child index, which is used here as the adapter position; the two match
        // while the first row shown is position 0.
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), details.getComponent().getClassName());
        // The event screen receives the row id under "_id".
        assertEquals(prova, details.getLongExtra("_id", 0));

        // The row popup: edit opens the editor, delete also drops the scheduled grade.
        clickOptionsOf(rows, "Trabalho - Cálculo I");
        clickPopupItem(app.getString(R.string.action_edit));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDialogActivity.class.getName(), edit.getComponent().getClassName());
        // The editor receives the row id under "eventID", not the my_id.
        assertEquals(trabalho, edit.getLongExtra("eventID", 0));
        clickOptionsOf(rows, "Trabalho - Cálculo I");
        clickPopupItem(app.getString(R.string.action_delete_menu));
        button(DialogAction.POSITIVE);
        // The event and its grade are marked excluded rather than removed, as the two checks below
        // show, and the list reloads with two rows.
        waitUntil(() -> rows.getCount() == 2);
        assertTrue(EventDao.getInstance().findById(trabalho).isExcluido());
        assertTrue(NotaDao.getInstance().findById(scheduledId).isExcluido());

        shadowOf(main).clickMenuItem(R.id.action_view_as_grid);
        // Lets the fragment transaction commit before the calendar fragment is looked up.
        ShadowLooper.idleMainLooper();
        CalendarFragment calendar = (CalendarFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.agenda_container);
        // Three entries are expected, for Lista 0, Prova 1 and Seminário; the deleted Trabalho
        // adds none.
        waitUntil(() -> calendar.getTextColorForDateTimeMap().size() == 3);
        // Midnight of day +2; isSameDayAs ignores the hour stored in the map's key.
        DateTime provaDay = DateTime.forInstant(at(2, 0), TimeZone.getDefault());
        assertTrue(calendar.getTextColorForDateTimeMap().keySet().stream().anyMatch(d -> d.isSameDayAs(provaDay)));

        // A day with one event opens it, two give a pick list, none offers a new event.
        long revisao = event("Revisão", at(5, 14), calculo, Event.Reminder.NONE);
        // Day +2 holds only Prova 1, because Trabalho was deleted, so the tap opens that event
        // directly.
        tapDay(calendar, at(2, 0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(prova, open.getLongExtra("_id", 0));
        tapDay(calendar, at(5, 0));
        // Day +5 now holds Seminário and the newly added Revisão; the pick list labels a course
        // event as its name, "de", then the course.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Revisão de Cálculo I");
        assertEquals(revisao, shadowOf(main).getNextStartedActivity().getLongExtra("_id", 0));
        // Day +4 has no event, so a confirm dialog offers to create one.
        tapDay(calendar, at(4, 0));
        button(DialogAction.POSITIVE);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(EventDialogActivity.class.getName(), add.getComponent().getClassName());
        // The new-event intent carries the tapped day's local midnight, in milliseconds, under
        // "date".
        assertEquals(at(4, 0), add.getLongExtra("date", 0));
    }

    @Test
    public void newEventFromTheAgendaStoresItsScheduledGradeAndReminderAndEditsIt() {
        course("Cálculo I");
        long fisica = course("Física");
        // The seeded event is why the event created below is read back as listActive().get(1).
        event("Prova 1", at(2, 10), 0, Event.Reminder.NONE);
        MainActivity main = agenda();
        EventListFragment list = (EventListFragment) main.getSupportFragmentManager().findFragmentById(R.id.agenda_container);
        // The FAB of the agenda list starts the editor with withNote set.
        list.binding.icAdd.fab.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("withNote", false));

        // The editor is built from the intent that the FAB started, so its extras reach the form.
        FragmentActivity screen = Robolectric.buildActivity(EventDialogActivity.class, intent).setup().get();
        EventEditFragment form = (EventEditFragment) screen.getSupportFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        // Saving with an empty name only sets the required-field error; the count stays at the one
        // seeded event.
        form.binding.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);
        assertEquals(app.getString(R.string.campo_obrigatorio), form.nameField.getError().toString());
        assertEquals(1, EventDao.getInstance().listActive().size());

        form.nameField.setText("Prova 2");
        form.binding.annotations.setText("Capítulos 1 a 3");
        // Checks that position 2 holds Física before selecting it, so the selection picks the
        // intended course.
        assertEquals("Física", form.binding.disciplinaSpinner.getItemAtPosition(2));
        form.binding.disciplinaSpinner.setSelection(2);
        // The reminder spinner's positions follow the order of Reminder's ordinals.
        form.binding.reminderSpinner.setSelection(Event.Reminder.ONE_HOUR.ordinal());
        // pickDate sets only the day; the hours come from the time pickers, which gives 10:00 to
        // 12:00 on day +3.
        pickDate(form.binding.date, at(3, 0));
        pickTime(form.binding.startHour, 10);
        pickTime(form.binding.endHour, 12);
        form.binding.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);

        // A valid save finishes the editor screen.
        assertTrue(screen.isFinishing());
        Event stored = EventDao.getInstance().listActive().get(1);
        assertEquals("Prova 2", stored.getName());
        assertEquals("Física", stored.getDisciplina());
        assertEquals(at(3, 10), stored.getStart());
        assertEquals(at(3, 12), stored.getEnd());
        assertEquals(Event.Reminder.ONE_HOUR, stored.getReminder());
        // The scheduled grade is found through the event's my_id, and it keeps the chosen course's
        // my_id.
        Nota nota = NotaDao.getInstance().getByEvent(stored.getMyid());
        assertEquals(Nota.Tipo.NORMAL_AGENDADA, nota.getTipo());
        assertEquals(fisica, nota.getId_disciplina());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ONE_HOUR counts back from the 10:00 start, so the alarm is set for 09:00 on day +3.
        assertEquals(at(3, 9), alarm.getTriggerAtMs());
        // The alarm's broadcast carries the event's row id under "event".
        assertEquals(stored.getId().longValue(), shadowOf(alarm.operation).getSavedIntent().getLongExtra("event", 0));

        // Edit: the form shows the stored values; dropping the reminder cancels the alarm.
        Intent editIntent = new Intent(app, EventDialogActivity.class).putExtra("eventID", stored.getId());
        FragmentActivity editScreen = Robolectric.buildActivity(EventDialogActivity.class, editIntent).setup().get();
        EventEditFragment edit = (EventEditFragment) editScreen.getSupportFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        // The form for an existing event is filled from the stored row.
        assertEquals("Prova 2", edit.nameField.getText().toString());
        assertEquals("Física", edit.binding.disciplinaSpinner.getSelectedItem());
        assertTrue(edit.binding.switchCompat.isChecked());
        edit.nameField.setText("Prova 2 (adiada)");
        edit.binding.reminderSpinner.setSelection(Event.Reminder.NONE.ordinal());
        edit.binding.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);
        assertEquals("Prova 2 (adiada)", EventDao.getInstance().findById(stored.getId()).getName());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Editing updates the event in place: there are still two active events.
        assertEquals(2, EventDao.getInstance().listActive().size());
    }

    @Test
    public void newEventFromACourseEventsTabIsStoredWithThatCourseAndListedThere() {
        course("Cálculo I");
        long fisica = course("Física");
        // DisciplinaActivity expects the row id under "id", while course returns the my_id, hence
        // the lookup.
        long row = DisciplinaDao.getInstance().findByMyId(fisica).getId();
        DisciplinaActivity course = Robolectric.buildActivity(DisciplinaActivity.class,
                new Intent(app, DisciplinaActivity.class).putExtra("id", row)).setup().get();
        ShadowLooper.idleMainLooper();
        ((ViewPager) course.findViewById(R.id.viewpager)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        // The tab is a nested fragment, so find also searches the child fragment managers.
        EventListFragment tab = EventRulesTest.find(course.getSupportFragmentManager());
        tab.binding.icAdd.fab.performClick();
        Intent intent = shadowOf(course).getNextStartedActivity();

        FragmentActivity screen = Robolectric.buildActivity(EventDialogActivity.class, intent).setup().get();
        EventEditFragment form = (EventEditFragment) screen.getSupportFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        // The editor preselects the course of the tab it was opened from.
        assertEquals("Física", form.binding.disciplinaSpinner.getSelectedItem());
        form.nameField.setText("Prova 1");
        // Only the name and the date are set; the save succeeds with the pickers' default hours.
        pickDate(form.binding.date, at(1, 0));
        form.binding.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);

        // get(0) works because no other event was seeded in this test.
        Event stored = EventDao.getInstance().listActive().get(0);
        // The stored course key is the course's my_id.
        assertEquals(fisica, stored.getFkDisciplina());
        assertEquals(Nota.Tipo.NORMAL_AGENDADA, NotaDao.getInstance().getByEvent(stored.getMyid()).getTipo());
        ListView rows = tab.binding.list.getWrappedList();
        // The tab reloads by itself after the editor saves.
        waitUntil(() -> rows.getCount() == 1);
        assertTrue(texts(rows).contains("Prova 1 - Física"));
    }

    @Test
    public void editorKeepsADatePickedAcrossARecreateAndAnEndPastMidnightTakesTheNextDay() {
        ActivityController<EventDialogActivity> screen = Robolectric.buildActivity(EventDialogActivity.class,
                new Intent(app, EventDialogActivity.class)).setup();
        ((EventEditFragment) screen.get().getSupportFragmentManager().findFragmentByTag(EventEditFragment.TAG)).binding.date.performClick();
        ShadowLooper.idleMainLooper();
        // Recreate rebuilds the activity and its fragment; the picker used below is the latest
        // dialog shown after that.
        screen.recreate();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at(3, 0));
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Looked up again, since recreate replaced the fragment instance.
        EventEditFragment form = (EventEditFragment) screen.get().getSupportFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        form.nameField.setText("Vigília");
        pickTime(form.binding.startHour, 23);
        // The end hour is earlier than the start, so 23:00 to 01:00 is stored with the end at
        // 01:00 on the next day.
        pickTime(form.binding.endHour, 1);
        form.binding.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);

        Event stored = EventDao.getInstance().listActive().get(0);
        assertEquals(at(3, 23), stored.getStart());
        assertEquals(at(4, 1), stored.getEnd());
    }

    @Test
    public void eventScreenShowsItsGradeAddsOneSharesAQrCodeAndDeletes() {
        long calculo = course("Cálculo I");
        // An unrelated event, so one active event is left after Prova 1 is deleted.
        event("Seminário", at(1, 8), 0, Event.Reminder.NONE);
        long prova = event("Prova 1", at(2, 10), calculo, Event.Reminder.ONE_DAY);
        Nota nota = new Nota();
        nota.setTitulo("Prova 1");
        nota.setId_disciplina(calculo);
        nota.setId_event(EventDao.getInstance().findById(prova).getMyid());
        long notaId = ContentUris.parseId(NotaDao.getInstance().insertScheduled(nota));

        EventActivity screen = Robolectric.buildActivity(EventActivity.class,
                new Intent(app, EventActivity.class).putExtra("_id", prova)).setup().get();
        ShadowLooper.idleMainLooper();
        EventDetailFragment detail = (EventDetailFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(EventDetailFragment.class.getSimpleName());
        // Collects every visible text of the whole window, including the toolbar.
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Cálculo I"));
        assertTrue(shown.contains(Event.Reminder.ONE_DAY.getDescription()));
        assertTrue(shown.contains(app.getString(R.string.sem_anotacoes)));
        assertTrue(shown.contains(app.getString(R.string.txt_nota_agendada)));

        // The add icon of the scheduled grade opens the grade dialog.
        ReflectionHelpers.<EventFragmentBinding>getField(detail, "binding").cardEventNota.icon.performClick();
        ShadowLooper.idleMainLooper();
        // The grade dialog is added to the detail fragment's child manager under the tag "nota".
        assertTrue(detail.getChildFragmentManager().findFragmentByTag("nota") instanceof GradeDialogFragment);

        shadowOf(screen).clickMenuItem(R.id.menu_share);
        ShadowLooper.idleMainLooper();
        // The QR dialog is tagged with its class's full name.
        QrCodeDialogFragment qr = (QrCodeDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(QrCodeDialogFragment.class.getName());
        ImageView code = qr.getDialog().findViewById(R.id.qrcode);
        assertNotNull(code.getDrawable());
        // The QR payload holds the event name in double quotes.
        assertTrue(ReflectionHelpers.getField(qr, "qrText").toString().contains("\"Prova 1\""));
        qr.dismiss();

        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        button(DialogAction.POSITIVE);
        // Deleting from the event screen closes it and excludes both the event and its scheduled
        // grade.
        assertTrue(screen.isFinishing());
        assertTrue(EventDao.getInstance().findById(prova).isExcluido());
        assertTrue(NotaDao.getInstance().findById(notaId).isExcluido());
        assertEquals(1, EventDao.getInstance().listActive().size());
    }

    @Test
    public void reminderShowsANotificationThatOpensTheEventAndRemindersComeBackAfterABoot() throws Exception {
        long calculo = course("Cálculo I");
        long prova = event("Prova 1", at(1, 10), calculo, Event.Reminder.ONE_HOUR);
        long lista = event("Lista 2", at(3, 8), 0, Event.Reminder.ONE_DAY);
        event("Aula extra", at(-1, 8), 0, Event.Reminder.ONE_HOUR);
        // Aula extra is in the past and Monitoria has no reminder, so neither should get an alarm.
        event("Monitoria", at(4, 8), 0, Event.Reminder.NONE);

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        // The boot broadcast only schedules the restore job; no alarm is set yet.
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The restore job is registered under job id 1.
        assertEquals(RestoreEventsService.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // The job runs as the system would run it.
        RestoreEventsService service = Robolectric.buildService(RestoreEventsService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ReflectionHelpers.ClassParameter.from(Intent.class, boot));
        assertEquals(2, alarms().getScheduledAlarms().size());
        List<Long> when = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            when.add(a.getTriggerAtMs());
        }
        // Prova 1 at day +1, 10:00, less one hour gives 09:00; Lista 2 at day +3, 08:00, less one
        // day gives day +2, 08:00.
        assertTrue(when.toString(), when.contains(at(1, 9)) && when.contains(at(2, 8)));

        // The earliest alarm belongs to Prova 1.
        ShadowAlarmManager.ScheduledAlarm first = alarms().getNextScheduledAlarm();
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // Broadcasting the saved intent delivers what the alarm would deliver.
        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the event's row id cast to int.
        Notification n = shadowOf(nm).getNotification((int) prova);
        assertEquals("Prova 1 - Cálculo I", n.extras.getString(Notification.EXTRA_TITLE));
        // An event tomorrow is described as "Amanhã as HH:mm hrs" in the default locale.
        assertEquals(new SimpleDateFormat("'Amanhã as' HH:mm 'hrs'", Locale.getDefault()).format(new Date(at(1, 10))),
                n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent holds a stack of intents; index 1 opens the event screen.
        Intent tap = shadowOf(n.contentIntent).getSavedIntents()[1];
        assertEquals(EventActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(prova, tap.getLongExtra("_id", 0));
        // Lista 2's reminder has not fired, so it has no notification yet.
        assertNull(shadowOf(nm).getNotification((int) lista));
        // A later reminder leaves the earlier notification opening its own event.
        app.sendBroadcast(new Intent(app, MyAlarmReceiver.class).putExtra("event", lista));
        ShadowLooper.idleMainLooper();
        // Reads the first notification's intent again after the second reminder has been posted.
        assertEquals(prova, shadowOf(n.contentIntent).getSavedIntents()[1].getLongExtra("_id", 0));
    }

    // ---- helpers ----

    static long course(String nome) {
        // Creates a course with fixed details and returns its my_id, not its row id.
        Disciplina d = new Disciplina();
        d.setNome(nome);
        d.setSemestre("2024.1");
        d.setQuantidadeProvas(3);
        d.setCreditos(4);
        d.setQuantidadeFaltas(10);
        long id = ContentUris.parseId(DisciplinaDao.getInstance().insert(d));
        return DisciplinaDao.getInstance().getMyIdById(id);
    }

    /**
     * Inserts a two-hour event starting at start and returns its row id; a disciplina of 0 leaves
     * it without a course.
     */
    static long event(String name, long start, long disciplina, Event.Reminder reminder) {
        Event e = new Event();
        e.setName(name);
        e.setStart(start);
        e.setEnd(start + 2 * 3600_000L);
        e.setFkDisciplina(disciplina);
        e.setReminder(reminder);
        return ContentUris.parseId(EventDao.getInstance().insert2(e));
    }

    /** Today plus some days at a whole hour. */
    static long at(int days, int hour) {
        // Days are added first and the clock is set after, so at(-3, 10) is 10:00:00.000 local
        // time three calendar days back; hour 0 gives that day's midnight.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Formats a day heading in the default locale, as the agenda list shows it.
     */
    static String day(long time) {
        return new SimpleDateFormat("E, dd 'de' MMMM 'de' yyyy", Locale.getDefault()).format(new Date(time));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The app as the user opens it, then its drawer entry "Agenda". */
    static MainActivity agenda() {
        // setup runs the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // If a dialog is showing after launch, it is dismissed before the drawer is searched.
        Dialog playServices = ShadowDialog.getLatestDialog();
        if (playServices != null) {
            playServices.dismiss();
        }
        View drawerEntry = null;
        // Searches every window root the window manager holds, read by reflection, and keeps the
        // first view showing "Agenda".
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            drawerEntry = drawerEntry != null ? drawerEntry : findText(root, app.getString(R.string.agenda));
        }
        // Climbs to the RecyclerView's direct child, the drawer row, which receives the click.
        while (!(drawerEntry.getParent() instanceof RecyclerView)) {
            drawerEntry = (View) drawerEntry.getParent();
        }
        drawerEntry.performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static ListView listOf(FragmentActivity activity) {
        EventListFragment list = (EventListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.agenda_container);
        return list.binding.list.getWrappedList();
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms between tries, for about
     * five seconds in all; fails the test if the condition never holds.
     */
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("waited in vain");
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(View view, List<String> out) {
        // Hidden subtrees are skipped, so INVISIBLE and GONE views are not listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static TextView findText(View view, String text) {
        // Depth-first search that returns the first match in child order, or null; contentEquals
        // compares with any CharSequence, such as a Spannable.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no " + text, view);
        // Climbs parents until it reaches one that has a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches only attached child views, so the row must be on screen; returns the child index.
     */
    static int rowOf(ListView rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (findText(rows.getChildAt(i), title) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void clickOptionsOf(ListView rows, String title) {
        // The row's ic_options view opens its popup menu.
        rows.getChildAt(rowOf(rows, title)).findViewById(R.id.ic_options).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks an item of the popup menu on top of the windows. */
    static void clickPopupItem(String title) {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Walks the window roots newest first, so the popup that was just opened is searched
        // before the activity's own window.
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView list = findList(roots.get(r));
            // Only the first ListView found in each root is tried.
            for (int p = 0; list != null && p < list.getAdapter().getCount(); p++) {
                // Items are compared by their string value, which for menu items is their title.
                if (title.equals(String.valueOf(list.getAdapter().getItem(p)))) {
                    list.performItemClick(list.getChildAt(p), p, list.getAdapter().getItemId(p));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        fail("no popup item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void button(DialogAction which) {
        // Idles first so the dialog is showing; the latest dialog must be a MaterialDialog.
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pickDate(TextView field, long time) {
        Calendar day = Calendar.getInstance();
        // Only the year, month and day of time are used.
        day.setTimeInMillis(time);
        field.performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pickTime(TextView field, int hour) {
        field.performClick();
        ShadowLooper.idleMainLooper();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always set to 0.
        picker.updateTime(hour, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a day on the calendar page showing now. */
    static void tapDay(CalendarFragment calendar, long time) {
        DateTime target = DateTime.forInstant(time, java.util.TimeZone.getDefault());
        // The calendar keeps four page fragments, so the current pager item modulo 4 picks the one
        // on screen.
        DateGridFragment page = calendar.getFragments().get(calendar.getDateViewPager().getCurrentItem() % 4);
        GridView grid = page.getGridView();
        List<DateTime> days = page.getGridAdapter().getDatetimeList();
        for (int p = 0; p < days.size(); p++) {
            if (days.get(p).isSameDayAs(target)) {
                // The position in the date list is used as the grid child index, the position and
                // the id.
                grid.performItemClick(grid.getChildAt(p), p, p);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("day not shown " + target);
    }
}
