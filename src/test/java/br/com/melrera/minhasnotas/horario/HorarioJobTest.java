/*
 * Robolectric tests of the timetable screen reached from MainActivity's drawer. Courses are
 * inserted through DisciplinaDao, and the tests then drive the import offer dialog, the
 * HorarioDialogActivity editor, the per-day ListViews and HorarioDao's stored rows. The editor
 * runs as its own activity, so each test builds it from the intent that MainActivity recorded. The
 * day lists fill in after a delay, so shown and shownAs poll: they sleep and idle the main looper
 * until the rows match, and give up after about five seconds. The last test calls Horario.extract
 * and Disciplina.extractHorarios directly on details text.
 */
package br.com.melrera.minhasnotas.horario;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.HorarioDialogActivity;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.persistence.entities.Horario.Day;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HorarioJobTest {

    /**
     * Set by openTimetable; shown, shownAs and editor all read it, so each test must open the
     * timetable before using them.
     */
    private MainActivity main;

    /** A course as the app stores it: new courses are FALTANDO_NOTA. */
    private static Disciplina course(String nome, String semestre, String details) {
        // Only the name, semester and details vary. The details text is what the import and
        // extractHorarios parse, and the tests later read getMyid from the returned object after
        // insert.
        Disciplina d = new Disciplina();
        d.setNome(nome);
        d.setSemestre(semestre);
        d.setQuantidadeProvas(2);
        d.setCreditos(4);
        d.setQuantidadeFaltas(10);
        d.setDetails(details);
        DisciplinaDao.getInstance().insert(d);
        return d;
    }

    /** Starts the app and picks "Horário" in the drawer. */
    private View openTimetable() {
        // setup takes the activity through create, start and resume, and idling then runs the work
        // it posted.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The label found is a TextView inside a drawer row. The loop climbs to the RecyclerView's
        // direct child so the click goes to the whole row.
        View row = find(main.getWindow().getDecorView(), main.getString(R.string.horario));
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.container);
    }

    /** The first view that is a FloatingActionButton, or a TextView with the text. */
    private static View find(View v, String text) {
        // A null text means "look for the add button". The search is depth-first in child order
        // and returns the first match. contentEquals compares the CharSequence directly, so styled
        // text also matches.
        if (text == null ? v instanceof FloatingActionButton
                : v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of each row a day's list shows, once its loader has delivered. */
    private List<String> shown(int listId, int expected) throws InterruptedException {
        ListView list = main.findViewById(listId);
        // Waits at most 250 × 20 ms for the adapter to reach the expected count. If it never does,
        // the rows are read as they are and the caller's assertion reports the mismatch.
        for (int i = 0; i < 250 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh (convertView is null), and every child TextView's text is
            // joined with a trailing '|'. So "C II|07:30 - 09:30|Sala 101 |" means three children,
            // the last ending in a space. The cast assumes every child is a TextView.
            ViewGroup cell = (ViewGroup) list.getAdapter().getView(i, null, list);
            StringBuilder s = new StringBuilder();
            for (int j = 0; j < cell.getChildCount(); j++) {
                s.append(((TextView) cell.getChildAt(j)).getText()).append('|');
            }
            rows.add(s.toString());
        }
        return rows;
    }

    /** The list's rows once its loader has brought the expected ones, or as they are at the end. */
    private List<String> shownAs(int listId, List<String> expected) throws InterruptedException {
        // Needed when the row count is already right but the content is stale, as after an edit
        // that leaves Monday with one row but a new room.
        List<String> rows = shown(listId, expected.size());
        for (int i = 0; i < 250 && !rows.equals(expected); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            rows = shown(listId, expected.size());
        }
        return rows;
    }

    /** Opens the editor the phone way (the activity the fragment starts) and returns it. */
    private HorarioDialogActivity editor() {
        // The fragment starts the editor as an activity, which Robolectric only records.
        // getNextStartedActivity takes that intent, and the editor is built from it so its extras
        // reach the editor.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HorarioDialogActivity.class.getName(), intent.getComponent().getClassName());
        HorarioDialogActivity activity = Robolectric.buildActivity(HorarioDialogActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void ok(HorarioDialogActivity editor) {
        Toolbar toolbar = editor.findViewById(R.id.toolbar);
        // Runs the toolbar's action_ok item as a tap would, then idles so the save and any toast
        // or finish take effect.
        toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);
        ShadowLooper.idleMainLooper();
    }

    private static MaterialDialog latestDialog() {
        // Fails the test if the latest dialog is not on screen; the cast assumes the app's dialogs
        // are MaterialDialogs.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return (MaterialDialog) d;
    }

    @Test
    public void importAddOnTwoDaysAndRefuseAnEntryWithoutADay() throws Exception {
        course("Cálculo II", "2024.1", "Turma 01\nSeg 07:30-09:30 Sala 101 Qui 10:00 12:00 Sala 102");
        course("Física I", "2023.2", "Ter 08:00-10:00 Sala 5");
        View screen = openTimetable();
        assertEquals(main.getString(R.string.horario), main.getSupportActionBar().getTitle());

        // No horário yet: the import is offered; it stores each course's and shows the current semester's.
        MaterialDialog offer = latestDialog();
        assertEquals(main.getString(R.string.content_import_horario), offer.getContentView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // All three entries are stored, yet the Tuesday list stays empty: only the 2024.1 course's
        // entries are shown. The initials "C II" are derived from the course name.
        assertEquals(3, HorarioDao.getInstance().count());
        assertEquals(List.of("C II|07:30 - 09:30|Sala 101 |"), shown(R.id.monday_list, 1));
        assertEquals(List.of("C II|10:00 - 12:00|Sala 102 |"), shown(R.id.thursday_list, 1));
        assertTrue(shown(R.id.tuesday_list, 0).isEmpty());

        // The add button opens the editor; one entry on Tuesday and Friday.
        find(screen, null).performClick();
        HorarioDialogActivity editor = editor();
        ((TextView) editor.findViewById(R.id.sigla)).setText("LAB");
        ((TextView) editor.findViewById(R.id.room)).setText("Lab 3");
        ((TextView) editor.findViewById(R.id.start_hour)).setText("14:00");
        ((TextView) editor.findViewById(R.id.end_hour)).setText("16:00");
        // Two days selected give two stored entries, which is why the count later goes from 3 to
        // 5.
        editor.findViewById(R.id.terca).performClick();
        editor.findViewById(R.id.sexta).performClick();
        ok(editor);
        assertTrue(editor.isFinishing());
        assertEquals(List.of("LAB|14:00 - 16:00|Lab 3|"), shown(R.id.tuesday_list, 1));
        assertEquals(List.of("LAB|14:00 - 16:00|Lab 3|"), shown(R.id.friday_list, 1));
        // Adding entries on other days leaves the imported Monday and Thursday rows as they were.
        assertEquals(2, shown(R.id.monday_list, 1).size() + shown(R.id.thursday_list, 1).size());
        // Every active entry, imported or added, must carry its own my_id.
        java.util.Set<Long> keys = new java.util.HashSet<>();
        for (Horario h : HorarioDao.getInstance().listActive()) {
            assertTrue("my_id repeated", keys.add(h.getMyid()));
        }

        // No day chosen: refused with the code's message, nothing stored, the editor stays open.
        find(screen, null).performClick();
        editor = editor();
        ((TextView) editor.findViewById(R.id.sigla)).setText("SEM");
        // Only the initials are filled in and no day is picked.
        ok(editor);
        assertEquals(editor.getString(R.string.error_selecione_um_dia), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // Still 5, so the refused entry wrote nothing.
        assertEquals(5, HorarioDao.getInstance().count());

        // Help.
        shadowOf(main).clickMenuItem(R.id.action_help);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.content_help_horario), latestDialog().getContentView().getText().toString());
    }

    @Test
    public void editKeepsTheOtherDaysInStepAndDeleteRemovesOneDay() throws Exception {
        course("Álgebra Linear", "2024.1", null);
        View screen = openTimetable();
        // The NEGATIVE button turns down the import offer, so the timetable starts empty apart
        // from what the editor adds.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        find(screen, null).performClick();
        HorarioDialogActivity editor = editor();
        ((TextView) editor.findViewById(R.id.sigla)).setText("AL");
        ((TextView) editor.findViewById(R.id.room)).setText("Sala 1");
        ((TextView) editor.findViewById(R.id.start_hour)).setText("10:00");
        ((TextView) editor.findViewById(R.id.end_hour)).setText("12:00");
        editor.findViewById(R.id.segunda).performClick();
        editor.findViewById(R.id.quarta).performClick();
        ok(editor);
        // Waits for the Wednesday row so both saved days are in place before the Monday row is
        // clicked.
        shown(R.id.wednesday_list, 1);
        ListView monday = main.findViewById(R.id.monday_list);
        assertEquals(1, shown(R.id.monday_list, 1).size());

        // Edit Monday's: the editor comes with both days; drop Wednesday, add Friday, new room.
        monday.performItemClick(null, 0, monday.getAdapter().getItemId(0));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        editor = editor();
        ((TextView) editor.findViewById(R.id.room)).setText("Sala 9");
        // The editor opens with Monday and Wednesday checked, so tapping Wednesday clears it and
        // tapping Friday adds it.
        editor.findViewById(R.id.quarta).performClick();
        editor.findViewById(R.id.sexta).performClick();
        ok(editor);
        assertEquals(List.of("AL|10:00 - 12:00|Sala 9|"), shownAs(R.id.monday_list, List.of("AL|10:00 - 12:00|Sala 9|")));
        assertEquals(List.of("AL|10:00 - 12:00|Sala 9|"), shown(R.id.friday_list, 1));
        assertTrue(shown(R.id.wednesday_list, 0).isEmpty());
        // Two rows remain, Monday and Friday; the Wednesday row is gone rather than left behind.
        assertEquals(2, HorarioDao.getInstance().count());
        Horario kept = HorarioDao.getInstance().listActive().get(0);
        // getDays lists every day of the group the kept entry belongs to, in week order.
        assertEquals(List.of(Day.MONDAY, Day.FRIDAY), HorarioDao.getInstance().getDays(kept));

        // Delete Friday's after confirming: Monday's stays.
        ListView friday = main.findViewById(R.id.friday_list);
        friday.performItemClick(null, 0, friday.getAdapter().getItemId(0));
        // NEGATIVE on the item dialog chooses delete, and POSITIVE on the confirmation that
        // follows carries it out.
        latestDialog().getActionButton(DialogAction.NEGATIVE).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(shown(R.id.friday_list, 0).isEmpty());
        assertEquals(1, shown(R.id.monday_list, 1).size());
    }

    @Test
    public void aDayAddedToAnEntryNamedUnlikeItsCourseStaysWithThatCourse() throws Exception {
        course("Álgebra Linear", "2024.1", null);
        // The entry below is named and abbreviated unlike either course, but its key points to
        // Física I; insert2 stores it as given.
        Disciplina fisica = course("Física I", "2024.1", null);
        Horario h = new Horario();
        h.setDescription("FIS0101 - Física");
        h.setSigla("FIS");
        h.setSala("Sala 5");
        h.setStart("08:00");
        h.setEnd("10:00");
        h.setDay(Day.MONDAY);
        h.setFkDisciplina(fisica.getMyid());
        h.setSemestre("2024.1");
        HorarioDao.getInstance().insert2(h);
        openTimetable();
        shown(R.id.monday_list, 1);
        ListView monday = main.findViewById(R.id.monday_list);
        monday.performItemClick(null, 0, monday.getAdapter().getItemId(0));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        HorarioDialogActivity editor = editor();
        editor.findViewById(R.id.sexta).performClick();
        ok(editor);
        // Two entries: the stored Monday one and the Friday one the editor added.
        assertEquals(2, HorarioDao.getInstance().count());
        for (Horario x : HorarioDao.getInstance().listActive()) {
            // Both keep Física I's key, so the added day follows the key and not a match on the
            // name.
            assertEquals(fisica.getMyid().longValue(), x.getFkDisciplina());
        }
    }

    @Test
    public void withoutACurrentCourseTheTimetableIsHidden() {
        View screen = openTimetable();
        // With no course in the current semester, the content and the add button are hidden and
        // the empty view is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, find(screen, null).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void horariosAreReadFromTheDetailsText() {
        // Times joined or apart, names or digits for days; a day closes the entry before it.
        List<Horario> h = Horario.extract("Seg 07:30-09:30 Sala DMTR-1007 qui 10:00 12:00 B");
        assertEquals(2, h.size());
        assertEquals(Day.MONDAY, h.get(0).getDay());
        assertEquals("07:30", h.get(0).getStart());
        assertEquals("09:30", h.get(0).getEnd());
        assertEquals("Sala DMTR-1007 ", h.get(0).getSala());
        assertEquals(Day.THURSDAY, h.get(1).getDay());
        assertEquals("10:00", h.get(1).getStart());
        assertEquals("B ", h.get(1).getSala());
        // Text with no day token, or null, yields an empty list.
        assertTrue(Horario.extract("Turma A sem horário").isEmpty());
        assertTrue(Horario.extract(null).isEmpty());
        // An empty Horario prints four lines, each "null".
        assertEquals("null\nnull\nnull\nnull", new Horario().toString());

        // Only lines naming a day are read (digits count between spaces); each entry gets the
        // course's key, name, initials and semester.
        Disciplina d = course("Cálculo II", "2024.1",
                "Professor: Ana\nAulas: 2 08:00-10:00 Sala B3 6 08:00 10:00 Sala B4\nSab 09:00-11:00 Anexo");
        List<Horario> lidos = d.extractHorarios();
        assertEquals(3, lidos.size());
        assertEquals(Day.MONDAY, lidos.get(0).getDay());
        assertEquals(Day.FRIDAY, lidos.get(1).getDay());
        assertEquals("Sala B4 ", lidos.get(1).getSala());
        assertEquals(Day.SATURDAY, lidos.get(2).getDay());
        for (Horario x : lidos) {
            assertEquals(d.getMyid().longValue(), x.getFkDisciplina());
            assertEquals("Cálculo II", x.getDescription());
            assertEquals("2024.1", x.getSemestre());
            assertEquals("C II", x.getSigla());
        }
        // A name typed with leading spaces gives the same initials.
        assertEquals("C II", course(" Cálculo II", "2024.1", "Ter 08:00-10:00 B").extractHorarios().get(0).getSigla());
    }
}
