/*
 * Robolectric tests pinning the rules behind the course jobs: the editor's input checks, how
 * editing a stored course rescales or trims its grades, which items the row popup offers for each
 * status, and the sentence the share intent carries. Data is seeded through the DAO singletons and
 * the static helpers of CourseScreensTest, the screen is driven, and the outcome is read back
 * through findWithDetails or listActive. Refusals are checked both by the error shown and by the
 * stored row staying unchanged.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.content.ContentUris;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.persistence.ProviderJobTest;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;

import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.confirm;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.editor;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.latestDialog;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.openDisciplinas;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.openPopup;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.popup;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.save;
import static br.com.melrera.minhasnotas.ui.dialogs.CourseScreensTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the course jobs rest on: the editor's checks, the popup's choices, the share text. */
@RunWith(RobolectricTestRunner.class)
public class CourseRulesTest {

    private final DisciplinaDao dao = DisciplinaDao.getInstance();

    @Test
    public void deletingTheLastCourseRemovesItsOwnSemesterFoundByMyId() {
        // Seeds a 2019.1 semester with myid 2 before any course is stored; Fisica below is filed
        // under the same description.
        Semestre synced = new Semestre();
        synced.setDescricao("2019.1");
        synced.setMyid(2L);
        SemestreDao.getInstance().insert2(synced);
        long kept = store("Quimica", "2019.2", 2);
        long deleted = store("Fisica", "2019.1", 2);
        // Pins the kept course's semester reference at 3, which differs from the seeded semester's
        // myid 2, so the deletion below must remove 2019.1 without touching the semester this
        // course points to.
        assertEquals(3, dao.findWithDetails(kept).getId_semestre());

        // Fisica is the only 2019.1 course, so deleting it also drops 2019.1 from the active
        // semesters, while 2019.2, still holding Quimica, stays.
        dao.deleteById(deleted);
        List<String> active = new ArrayList<>();
        for (Semestre s : SemestreDao.getInstance().listActive()) active.add(s.getDescricao());
        assertEquals("[2019.2]", active.toString());
    }

    @Test
    public void editorRefusesBadCountsAMissingWeightSumAndIgnoringTheOnlyExam() {
        // Id 0 opens an empty form for a new course; each failing save below must leave the table
        // empty, as checked at the end.
        DisciplinaDialogFragment form = editor(0);
        form.nomeInput.setText("Calculo");
        form.provasInput.setText("0");
        form.creditosInput.setText("4");
        form.faltasInput.setText("8");
        save(form);
        assertEquals(form.getString(R.string.qtde_invalida), form.provasInput.getError().toString());

        form.provasInput.setText("1");
        // Spinner position 1 needs a value in extraField, the weight-sum field; left empty, that
        // field is reported as required.
        form.binding.calculoMedia.setSelection(1);
        save(form);
        assertEquals(form.getString(R.string.campo_obrigatorio), form.binding.extraField.getError().toString());

        form.binding.calculoMedia.setSelection(0);
        // Back on position 0, clicking the label ticks ignoring the lowest grade; with a single
        // exam there is no lower grade to drop, so a dialog refuses it.
        form.binding.ignorarMenorNotaLabel.performClick();
        save(form);
        assertEquals(form.getString(R.string.error_apenas_uma_prova),
                latestDialog().getContentView().getText().toString());
        assertEquals(0, dao.count());
    }

    @Test
    public void editRefusesASmallerWeightSumFollowsALargerOneRefusesTooFewPickedGradesAndMoreExamsDropTheFinal() {
        // Two exams, weights summing to 4, and one grade of 8 with weight 3 already stored, so the
        // partial average is 8 × 3 / 4 = 6.0.
        Disciplina d = ProviderJobTest.course("Pesada", 2);
        d.setHasPeso(true);
        d.setSomaPesos(4);
        long id = ContentUris.parseId(dao.insert(d));
        Nota n = ProviderJobTest.grade(dao.getMyIdById(id), 8);
        n.setPeso(3);
        NotaDao.getInstance().insertNota(n);

        DisciplinaDialogFragment form = editor(id);
        // A sum of 2 is below the weight 3 already used, so the save is refused and the sum and
        // average stay at 4 and 6.0.
        form.binding.extraField.setText("2");
        save(form);
        assertEquals(form.getString(R.string.msg_peso_incompativel),
                latestDialog().getContentView().getText().toString());
        assertEquals(4, dao.findWithDetails(id).getSomaPesos());
        assertEquals(6.0, dao.findWithDetails(id).getMediaParcial(), 1e-9);
        form = editor(id);
        // Raising the sum to 6 is accepted and the average follows: 8 × 3 / 6 = 4.0.
        form.binding.extraField.setText("6");
        save(form);
        assertEquals(4.0, dao.findWithDetails(id).getMediaParcial(), 1e-9);

        // Cutting three exams to one with two grades stored opens the delete list; confirming with
        // nothing ticked leaves one grade too many, so a toast refuses the edit and both grades
        // and the count of 3 remain.
        long twoGrades = store("Leve", "2024.1", 3, 5, 7);
        form = editor(twoGrades);
        form.provasInput.setText("1");
        save(form);
        CourseScreensTest.chooseGrades();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Edição não realizada"));
        assertEquals(2, dao.findWithDetails(twoGrades).getNotasNormais().size());
        assertEquals(3, dao.findWithDetails(twoGrades).getQuantidadeProvas());

        // Grades 5 and 5 average 5.0 and a final of 6 passes; raising the exam count to 3 leaves a
        // normal grade missing, so the final is cleared and the status falls back to
        // FALTANDO_NOTA.
        long inFinal = store("Final", "2024.1", 2, 5, 5);
        Nota prova = new Nota();
        prova.setTitulo("Prova Final");
        prova.setValor(6);
        prova.setId_disciplina(dao.getMyIdById(inFinal));
        NotaDao.getInstance().insertFinal(prova);
        assertEquals(Status.APROVADO_FINAL, dao.findWithDetails(inFinal).getStatus());
        form = editor(inFinal);
        form.provasInput.setText("3");
        save(form);
        Disciplina more = dao.findWithDetails(inFinal);
        assertEquals(null, more.getNotaFinal());
        assertEquals(Status.FALTANDO_NOTA, more.getStatus());
    }

    /**
     * Opens a fresh popup for the row and returns the ids of the items it shows, so tests can
     * check which actions a status allows.
     */
    private static List<Integer> popupIds(MainActivity activity, int row) throws Exception {
        ListAdapter items = openPopup(activity, row).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) ids.add(((MenuItem) items.getItem(i)).getItemId());
        return ids;
    }

    @Test
    public void popupFollowsTheStatusAndTheFinalAverageIsJudgedAgainstTheFinalExamAverage() throws Exception {
        // Rows follow name order, so row 0 is Algebra: one grade of 8 out of 2 exams, still
        // missing one.
        long a = store("Algebra", "2024.1", 2, 8);
        store("Biologia", "2024.1", 2);
        MainActivity activity = openDisciplinas(2);

        // A course still missing a grade offers entering only an average and locking, but nothing
        // that edits or removes an average or unlocks.
        List<Integer> plain = popupIds(activity, 0);
        assertTrue(plain.contains(R.id.action_only_media) && plain.contains(R.id.action_trancar));
        assertFalse(plain.contains(R.id.action_edit_media) || plain.contains(R.id.action_remove_media)
                || plain.contains(R.id.action_remove_trancar));

        popup(activity, 0, R.id.action_only_media);
        GradeDialogFragment grade = (GradeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GradeDialogFragment.DIALOG_TAG);
        // 11 is refused on the input with the status untouched; 4.9 then fails and 5 passes, so
        // the pass mark for an average-only course lies between them.
        grade.valorInput.setText("11");
        confirm();
        assertEquals(grade.getString(R.string.nota_invalida), grade.valorInput.getError().toString());
        assertEquals(Status.FALTANDO_NOTA, dao.findWithDetails(a).getStatus());
        grade.valorInput.setText("4.9");
        confirm();
        assertEquals(Status.APENAS_MEDIA_REPROVADO, dao.findWithDetails(a).getStatus());

        // Once an average-only result exists, the popup swaps its entry item for edit and remove,
        // and editing starts from the stored 4.9.
        List<Integer> media = popupIds(activity, 0);
        assertTrue(media.contains(R.id.action_edit_media) && media.contains(R.id.action_remove_media));
        assertFalse(media.contains(R.id.action_only_media));

        popup(activity, 0, R.id.action_edit_media);
        grade = (GradeDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GradeDialogFragment.DIALOG_TAG);
        assertEquals("4.9", grade.valorInput.getText().toString());
        grade.valorInput.setText("5");
        confirm();
        assertEquals(Status.APENAS_MEDIA_APROVADO, dao.findWithDetails(a).getStatus());

        // After locking, the popup offers unlocking instead of locking.
        popup(activity, 0, R.id.action_trancar);
        confirm();
        List<Integer> locked = popupIds(activity, 0);
        assertTrue(locked.contains(R.id.action_remove_trancar));
        assertFalse(locked.contains(R.id.action_trancar));
    }

    /**
     * Builds an unsaved course named Redes from the given status, exam count, grade count and
     * averages, checks the share intent is plain text and returns its text.
     */
    private static String share(Status status, int provas, int notas, double parcial, double media) {
        Disciplina d = new Disciplina();
        d.setNome("Redes");
        d.setStatus(status);
        d.setQuantidadeProvas(provas);
        d.setQuantidadeNotasExistentes(notas);
        d.setMediaParcial(parcial);
        d.setMediaFinal(media);
        Intent intent = d.createShareIntent();
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTextFollowsTheStatus() {
        // Each status picks its own sentence; for FALTANDO_NOTA the missing count is exams minus
        // grades, 2 − 1 = 1 in the singular and 3 − 0 = 3 in the plural, and for FINAL only the
        // prefix is fixed because the grade still needed follows it.
        assertEquals("Passei na final de Redes! Minha média final foi 6.0", share(Status.APROVADO_FINAL, 2, 2, 5, 6));
        assertEquals("Reprovei por falta em Redes", share(Status.REPROVADO_POR_FALTA, 2, 2, 0, 0));
        assertEquals("Ainda falta 1 nota para a disciplina de Redes ser encerrada.", share(Status.FALTANDO_NOTA, 2, 1, 8, 0));
        assertEquals("Ainda restam 3 notas para a disciplina de Redes ser encerrada.", share(Status.FALTANDO_NOTA, 3, 0, 0, 0));
        assertTrue(share(Status.FINAL, 2, 2, 5, 5).startsWith("Estou na final de Redes. Minha média parcial foi 5.0 e eu preciso tirar "));
        assertEquals("", share(Status.TRANCADA, 2, 0, 0, 0));
    }
}
