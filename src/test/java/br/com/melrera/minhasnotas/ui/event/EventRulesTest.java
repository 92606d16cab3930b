/*
 * Robolectric tests of event rules: which events a course tab lists, how reminder times count back
 * from the start, which reminders get restored, and what deleting an event with a given grade
 * does. The tests reuse EventJobsTest's static helpers and its setUp, which fills the shared app
 * context those helpers read.
 */
package br.com.melrera.minhasnotas.ui.event;

import android.content.ContentUris;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.EventActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.service.RestoreEventsService;

import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.alarms;
import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.at;
import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.button;
import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.course;
import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.event;
import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.texts;
import static br.com.melrera.minhasnotas.ui.event.EventJobsTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the same screen qualifiers as EventJobsTest, so the same layouts are inflated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class EventRulesTest {

    @Before
    public void setUp() {
        // Fills EventJobsTest.app, which every imported helper reads.
        new EventJobsTest().setUp();
    }

    @Test
    public void onlyFutureEventsShowUnlessAllAreAskedForAndACourseTabShowsOnlyItsOwn() {
        long calculo = course("Cálculo I");
        long fisica = course("Física");
        // Times based on now: one event started a minute ago and one starts in ten minutes, so the
        // future filter is checked close to the present.
        long now = System.currentTimeMillis();
        event("Já começou", now - 60_000, calculo, Event.Reminder.NONE);
        event("Daqui a pouco", now + 600_000, calculo, Event.Reminder.NONE);
        event("Prova 1", at(3, 10), calculo, Event.Reminder.NONE);
        event("Laboratório", at(2, 10), fisica, Event.Reminder.NONE);

        // The course screen expects the row id, while course returns the my_id.
        long row = DisciplinaDao.getInstance().findByMyId(calculo).getId();
        DisciplinaActivity screen = Robolectric.buildActivity(DisciplinaActivity.class,
                new Intent(EventJobsTest.app, DisciplinaActivity.class).putExtra("id", row)).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        EventListFragment tab = find(screen.getSupportFragmentManager());
        ListView rows = tab.binding.list.getWrappedList();
        // Two rows: Já começou has already started and Laboratório belongs to Física.
        waitUntil(() -> rows.getCount() == 2);
        List<String> shown = texts(rows);
        assertTrue(shown.toString(), shown.contains("Daqui a pouco - Cálculo I"));
        assertTrue(shown.contains("Prova 1 - Cálculo I"));
        assertFalse(shown.contains("Laboratório - Física"));

        // Calls the fragment directly with a fake menu item instead of going through the
        // activity's menu.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter_all));
        waitUntil(() -> rows.getCount() == 3);
        assertTrue(texts(rows).contains("Já começou - Cálculo I"));
    }

    @Test
    public void reminderTimesCountBackFromTheStartAndOnlyFutureOnesAreSet() {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(at(10, 14));
        // NONE and TIME_EXACT both return the start itself.
        assertEquals(at(10, 14), Event.Reminder.NONE.getTime(start));
        assertEquals(at(10, 14), Event.Reminder.TIME_EXACT.getTime(start));
        assertEquals(at(10, 14) - 15 * 60_000, Event.Reminder.FIFTEEN_MINUTES.getTime(start));
        // The long overload of getTime gives the same result as the Calendar one.
        assertEquals(at(10, 13), Event.Reminder.ONE_HOUR.getTime(at(10, 14)));
        assertEquals(at(9, 14), Event.Reminder.ONE_DAY.getTime(start));
        // ONE_WEEK goes back seven days, from day +10 to day +3, at the same hour.
        assertEquals(at(3, 14), Event.Reminder.ONE_WEEK.getTime(start));
        // getTime leaves the Calendar passed to it unchanged.
        assertEquals(at(10, 14), start.getTimeInMillis());

        // Starts in 30 minutes, so its one-hour reminder is already past and gets no alarm.
        long soon = event("Em meia hora", System.currentTimeMillis() + 30 * 60_000, 0, Event.Reminder.ONE_HOUR);
        // Day +1, 14:00, less two hours gives the only alarm, at 12:00.
        long later = event("Amanhã", at(1, 14), 0, Event.Reminder.TWO_HOURS);
        RestoreEventsService.restoreReminders(EventJobsTest.app);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(at(1, 12), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(later, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("event", 0));

        // Deleting the event takes its alarm away.
        EventDao.getInstance().deleteById(later);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Deleting one event leaves the other one active.
        assertFalse(EventDao.getInstance().findById(soon).isExcluido());
    }

    @Test
    public void deletingAnEventAsksAboutItsGivenGradeAndDeletesOrKeepsIt() {
        long calculo = course("Cálculo I");
        long prova1 = event("Prova 1", at(-2, 10), calculo, Event.Reminder.NONE);
        long prova2 = event("Prova 2", at(-1, 10), calculo, Event.Reminder.NONE);
        long nota1 = gradeOf(prova1, calculo, 8);
        long nota2 = gradeOf(prova2, calculo, 6);
        // Both given grades count toward the course.
        assertEquals(2, DisciplinaDao.getInstance().findWithDetailsByKey(calculo).getQuantidadeNotasExistentes());

        EventActivity first = open(prova1);
        shadowOf(first).clickMenuItem(R.id.menu_delete);
        button(DialogAction.POSITIVE);
        // The first confirmation leads to a second question about the grade, so the screen stays
        // open.
        assertFalse(first.isFinishing());
        button(DialogAction.NEGATIVE); // keep
        // Keeping the grade unlinks it from the event and turns it into a NORMAL grade that keeps
        // its value.
        Nota kept = NotaDao.getInstance().findById(nota1);
        assertFalse(kept.isExcluido());
        assertNull(NotaDao.getInstance().getByEvent(EventDao.getInstance().findById(prova1).getMyid()));
        assertEquals(Nota.Tipo.NORMAL, kept.getTipo());
        assertEquals(8, kept.getValor(), 0);

        EventActivity second = open(prova2);
        shadowOf(second).clickMenuItem(R.id.menu_delete);
        button(DialogAction.POSITIVE);
        button(DialogAction.POSITIVE); // delete it too
        assertTrue(second.isFinishing());
        assertTrue(EventDao.getInstance().findById(prova2).isExcluido());
        assertTrue(NotaDao.getInstance().findById(nota2).isExcluido());
        // Only the grade kept from the first event still counts toward the course.
        assertEquals(1, DisciplinaDao.getInstance().findWithDetailsByKey(calculo).getQuantidadeNotasExistentes());
    }

    /**
     * Inserts a given grade with insertNota, not insertScheduled, linked to the event by its
     * my_id.
     */
    private static long gradeOf(long event, long disciplina, double valor) {
        Nota n = new Nota();
        n.setTitulo(EventDao.getInstance().findById(event).getName());
        n.setValor(valor);
        n.setId_disciplina(disciplina);
        n.setId_event(EventDao.getInstance().findById(event).getMyid());
        return ContentUris.parseId(NotaDao.getInstance().insertNota(n));
    }

    private static EventActivity open(long event) {
        // Opens the event screen for a row id and idles until its content is shown.
        EventActivity screen = Robolectric.buildActivity(EventActivity.class,
                new Intent(EventJobsTest.app, EventActivity.class).putExtra("_id", event)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Depth-first search through nested fragment managers; returns the first EventListFragment
     * found, or null.
     */
    static EventListFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof EventListFragment) {
                return (EventListFragment) f;
            }
            EventListFragment inner = find(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
