/*
 * Drives a course's Notas and Faltas tabs through their dialogs, then checks what the screen shows
 * and what the DAOs store. openTab builds DisciplinaActivity for a stored course, selects a tab in
 * DisciplinaFragment and returns that tab's resumed fragment. It also keeps the activity
 * controller in a static field so a test can recreate the screen. Every dialog is reached as the
 * latest one shown, after idling the main looper, and is saved through its positive button.
 * Averages and remaining absences are read both from text views and from the graphs' content
 * descriptions.
 */
package br.com.melrera.minhasnotas.ui;

import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.databinding.ItemNotaBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.ui.dialogs.DisciplinaFragment;
import br.com.melrera.minhasnotas.ui.dialogs.FaltasFragment;
import br.com.melrera.minhasnotas.ui.dialogs.NotasResumoFragment;
import br.com.melrera.minhasnotas.ui.layout.NotasListLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Notas and Faltas tabs of a course, opened as the app opens them: DisciplinaActivity with
 * the course's row id, then a tap on the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseGradesAndAbsencesTest {

    /**
     * Singleton DAO used to store courses and read them back with their status and final grade.
     */
    private final DisciplinaDao disciplinas = DisciplinaDao.getInstance();
    /**
     * Controller of the last screen openTab built; used to recreate that screen.
     */
    private static ActivityController<DisciplinaActivity> screen;

    @Test
    public void notasTabAddsChecksEditsAndDeletesGrades() {
        // Three exams and up to ten absences; with ignorarNotaBaixa the lowest grade is dropped
        // once all exams have grades.
        Disciplina d = course(3, 10);
        d.setIgnorarNotaBaixa(true);
        // Grades 3 and 5 of three exams: none is dropped yet, so the average is (3 + 5) / 2 = 4.0.
        long id = store(d, 3, 5);
        View tab = openTab(id, 1, NotasResumoFragment.class).getView();
        NotasListLayout list = tab.findViewById(R.id.notas_list_layout);
        assertEquals(2, list.getChildCount());
        assertEquals("4.0", text(tab, R.id.nota_valor));
        assertEquals("4.0", tab.findViewById(R.id.disciplinas_graph).getContentDescription());

        // New grade: an empty value, then one above the maximum, are refused in the dialog.
        tab.findViewById(R.id.ic_add_nota).performClick();
        MaterialDialog dialog = dialog();
        EditText valor = dialog.getCustomView().findViewById(R.id.nota);
        // The dialog names the next grade after the two stored ones.
        assertEquals("Nota 3", ((TextView) dialog.getCustomView().findViewById(R.id.nome_avaliacao)).getText().toString());
        // Each refused value leaves the dialog open with an error on the field.
        save(dialog, "");
        assertEquals(string(R.string.campo_obrigatorio), String.valueOf(valor.getError()));
        save(dialog, "11");
        assertEquals(string(R.string.nota_invalida), String.valueOf(valor.getError()));
        save(dialog, "6");
        assertFalse(dialog.isShowing());

        // All three exist: the lowest (3) is struck through and left out, (5 + 6) / 2 goes to the final.
        assertEquals(3, list.getChildCount());
        // With all three in, Prova 1 holds the lowest value, 3, so it is the row struck through.
        assertTrue(struck(row(list, "Prova 1")));
        assertFalse(struck(row(list, "Nota 3")));
        assertEquals("5.5", text(tab, R.id.nota_valor));
        assertEquals(Disciplina.Status.FINAL, disciplinas.findWithDetails(id).getStatus());

        // The add button now opens the final exam: (5.5 * 6 + 7 * 4) / 10.
        tab.findViewById(R.id.ic_add_nota).performClick();
        dialog = dialog();
        assertEquals("Prova Final", ((TextView) dialog.getCustomView().findViewById(R.id.nome_avaliacao)).getText().toString());
        save(dialog, "7");
        // With the weights 6 and 4: (33 + 28) / 10 = 6.1, shown both as text and in the
        // final-average graph.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.prova_final).getVisibility());
        assertEquals("7.0", text(tab, R.id.prova_final_valor));
        assertEquals("6.1", text(tab, R.id.media_final_valor));
        assertEquals("6.1", tab.findViewById(R.id.graph_media_final).getContentDescription());

        // Edit a grade from its row: (6 + 9) / 2 with the final.
        row(list, "Prova 2").titleText.performClick();
        dialog = dialog();
        // The dialog opens prefilled with the row's current value.
        assertEquals("5.0", ((EditText) dialog.getCustomView().findViewById(R.id.nota)).getText().toString());
        save(dialog, "9");
        // Prova 2 goes from 5 to 9 and Prova 1 at 3 stays dropped, so the final becomes (7.5 * 6 +
        // 7 * 4) / 10 = (45 + 28) / 10 = 7.3.
        assertEquals("7.5", text(tab, R.id.nota_valor));
        assertEquals("7.3", text(tab, R.id.media_final_valor));

        // Long press deletes a grade, and with it the final.
        row(list, "Nota 3").titleText.performLongClick();
        dialog = dialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With two of three exams left, the final row hides, no final grade is stored and the
        // course is back to FALTANDO_NOTA.
        assertEquals(2, list.getChildCount());
        assertEquals(View.GONE, tab.findViewById(R.id.prova_final).getVisibility());
        Disciplina left = disciplinas.findWithDetails(id);
        assertEquals(Disciplina.Status.FALTANDO_NOTA, left.getStatus());
        assertNull(left.getNotaFinal());
    }

    @Test
    public void finalExamDialogKeepsItsModeWhenTheScreenIsRecreated() {
        // Both exams are graded, so the add button opens the final exam dialog.
        long id = store(course(2, 10), 5, 6);
        openTab(id, 1, NotasResumoFragment.class).getView().findViewById(R.id.ic_add_nota).performClick();
        dialog();
        // Destroys and rebuilds the activity while the dialog is open. The dialog found again as
        // the latest one must still save a final exam, not an ordinary grade.
        screen.recreate();
        save(dialog(), "7");
        assertEquals(7.0, disciplinas.findWithDetails(id).getNotaFinal().getValor(), 0);
    }

    @Test
    public void faltasTabShowsAbsencesLeftAndAddsEditsAndDeletesThem() throws InterruptedException {
        // Three exams and at most three absences.
        long id = store(course(3, 3));
        long myid = disciplinas.getMyIdById(id);
        // Absences are tied to the course's myid: one with a note from two days ago, and one
        // without a note from yesterday.
        absence(myid, "Chuva", 2);
        absence(myid, "", 1);
        FaltasFragment faltas = openTab(id, 2, FaltasFragment.class);
        View tab = faltas.getView();
        ListView list = tab.findViewById(R.id.faltas_list);
        assertRows(2, list);
        // Two of three absences are used, so one is left; the graph shows 2/3.
        assertEquals("Você só pode faltar mais 1 dia!", text(tab, R.id.status));
        assertEquals("3", text(tab, R.id.max_faltas));
        assertEquals("2/3", tab.findViewById(R.id.faltas_graph).getContentDescription());

        // Add one with a note and a date picked next year. The add button is the included one,
        // last child of the tab's frame.
        ((ViewGroup) tab).getChildAt(1).performClick();
        MaterialDialog dialog = dialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.observacao)).setText("Consulta");
        dialog.getCustomView().findViewById(R.id.data).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the date field shows a DatePickerDialog; the chosen day is set on it and
        // confirmed before the absence is saved.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        picker.updateDate(year, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertRows(3, list);
        // The third stored absence is the one just added, with its note and its picked date.
        Falta added = FaltaDao.getInstance().getByDiscipline(myid).get(2);
        assertEquals("Consulta", added.getDescription());
        assertEquals("05/03/" + year, added.getFaltaDate("dd/MM/yyyy"));
        // Three of three are used, so none are left.
        assertEquals("Você não pode mais faltar!", text(tab, R.id.status));
        assertEquals("3/3", tab.findViewById(R.id.faltas_graph).getContentDescription());

        // Edit the first one's note from its row.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        dialog = dialog();
        EditText note = dialog.getCustomView().findViewById(R.id.observacao);
        assertEquals("Chuva", note.getText().toString());
        note.setText("Greve");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<Falta> stored = FaltaDao.getInstance().getByDiscipline(myid);
        // The first stored absence is the one the first row showed.
        assertEquals("Greve", stored.get(0).getDescription());

        // Long press deletes one after confirming.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertRows(2, list);
        // Back to two of three, with one day left.
        assertEquals("Você só pode faltar mais 1 dia!", text(tab, R.id.status));
        assertEquals(2, FaltaDao.getInstance().getByDiscipline(myid).size());
    }

    /**
     * A course with the given exam and absence counts; its name, semester and credits are fixed.
     */
    private static Disciplina course(int provas, int faltas) {
        Disciplina d = new Disciplina();
        d.setNome("Física");
        d.setSemestre("2024.1");
        d.setQuantidadeProvas(provas);
        d.setCreditos(4);
        d.setQuantidadeFaltas(faltas);
        return d;
    }

    /** Stores the course and its grades as the app does; returns the row id. */
    private long store(Disciplina d, double... valores) {
        // Grades are keyed to the course's myid and titled Prova 1, Prova 2 and so on in the order
        // given. The returned row id is what openTab passes as the id extra.
        long id = ContentUris.parseId(disciplinas.insert(d));
        long myid = disciplinas.getMyIdById(id);
        int i = 1;
        for (double v : valores) {
            Nota n = new Nota();
            n.setTitulo("Prova " + i++);
            n.setValor(v);
            n.setId_disciplina(myid);
            NotaDao.getInstance().insertNota(n);
        }
        return id;
    }

    private static void absence(long disciplinaMyId, String note, int daysAgo) {
        Falta f = new Falta();
        f.setFkDisciplina(disciplinaMyId);
        f.setDescription(note);
        // daysAgo times one day in milliseconds; the long literal keeps the product in long
        // arithmetic.
        f.setWhen(System.currentTimeMillis() - daysAgo * 86400000L);
        FaltaDao.getInstance().insert2(f);
    }

    private static <T extends Fragment> T openTab(long id, int position, Class<T> type) {
        // The screen finds the course by the row id in the id extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisciplinaActivity.class).putExtra("id", id);
        screen = Robolectric.buildActivity(DisciplinaActivity.class, intent).setup();
        DisciplinaActivity activity = screen.get();
        ShadowLooper.idleMainLooper();
        // The course's tabs live inside DisciplinaFragment, found by its tag.
        DisciplinaFragment course = (DisciplinaFragment) activity.getSupportFragmentManager().findFragmentByTag(DisciplinaFragment.TAG);
        ((TabLayout) course.getView().findViewById(R.id.tabs)).getTabAt(position).select();
        ShadowLooper.idleMainLooper();
        // Only a resumed fragment of the requested type counts; a fragment of that type that is
        // held but not resumed is skipped.
        for (Fragment f : course.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on tab " + position);
    }

    /** The absence loader queries off the main thread: waits up to 5 s for its rows. */
    private static void assertRows(int expected, ListView list) throws InterruptedException {
        // Up to 500 rounds of 10 ms, idling the main looper each time so rows the loader delivers
        // reach the adapter.
        for (int i = 0; i < 500 && list.getAdapter().getCount() != expected; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expected, list.getAdapter().getCount());
    }

    private static MaterialDialog dialog() {
        // Idles first, so a dialog posted by the last click is shown before it is read.
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void save(MaterialDialog dialog, String valor) {
        ((EditText) dialog.getCustomView().findViewById(R.id.nota)).setText(valor);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static ItemNotaBinding row(NotasListLayout list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each grade row's view carries its data binding as its tag, and rows are matched by
            // their title text.
            ItemNotaBinding row = (ItemNotaBinding) list.getChildAt(i).getTag();
            if (row.titleText.getText().toString().equals(title)) {
                return row;
            }
        }
        throw new AssertionError("no grade row " + title);
    }

    private static boolean struck(ItemNotaBinding row) {
        // A dropped grade is drawn with the strike-through paint flag.
        return (row.titleText.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
