/*
 * Checks the DAO rules on Robolectric's database: soft deletion, myid numbering, and how a
 * course's averages and status come from its grades. The helper stored inserts a course through
 * DisciplinaDao, resolves its myid, inserts the given grades through NotaDao and reads the course
 * back with findWithDetails, so each check sees computed values. Courses and grades are built with
 * ProviderJobTest's course and grade helpers.
 */
package br.com.melrera.minhasnotas.persistence;

import android.content.ContentUris;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;

import static br.com.melrera.minhasnotas.persistence.ProviderJobTest.course;
import static br.com.melrera.minhasnotas.persistence.ProviderJobTest.grade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {

    /**
     * Fetched through the singletons when each test instance is created.
     */
    private final DisciplinaDao disciplinas = DisciplinaDao.getInstance();
    private final NotaDao notas = NotaDao.getInstance();

    /** Stores the course and its grades through the DAOs and reads it back with its details. */
    private Disciplina stored(Disciplina d, double... valores) {
        // The insert returns a URI whose last segment is the row id; grades refer to the course's
        // myid, so that is looked up from the id.
        Uri uri = disciplinas.insert(d);
        long id = ContentUris.parseId(uri);
        long myid = disciplinas.getMyIdById(id);
        for (double v : valores) {
            notas.insertNota(grade(myid, v));
        }
        // Reread so that the status and averages reflect the grades just inserted.
        return disciplinas.findWithDetails(id);
    }

    @Test
    public void softDeleteHidesTheRowKeepsItAndGetOrCreateRestoresIt() {
        SemestreDao semestres = SemestreDao.getInstance();
        long myid = semestres.getOrCreateId("2023.2");
        Semestre s = semestres.findByMyId(myid);
        long before = s.getTimestamp();

        // deleteById counts 1, yet the row only gets the excluido flag: listActive and count skip
        // it, listAll keeps it, and its timestamp is not older than before.
        assertEquals(1, semestres.deleteById(s.getId()));
        assertTrue(semestres.listActive().isEmpty());
        Semestre deleted = semestres.listAll().get(0);
        assertTrue(deleted.isExcluido());
        assertTrue(deleted.getTimestamp() >= before);
        assertEquals(0, semestres.count());

        // Asking again for the same description returns the old myid and makes the row active
        // again, instead of creating a new one.
        assertEquals(myid, semestres.getOrCreateId("2023.2"));
        assertEquals(1, semestres.listActive().size());

        // deleteAll removes rows outright, so even listAll is empty afterwards.
        assertEquals(1, semestres.deleteAll());
        assertTrue(semestres.listAll().isEmpty());
    }

    @Test
    public void myIdIsTheMaximumPlusOneAndAGivenOneIsKept() {
        SemestreDao semestres = SemestreDao.getInstance();
        // Numbering gives 1 and 2; 2 is then soft-deleted, but the next is still 3 because the
        // maximum counts deleted rows too.
        assertEquals(1, semestres.getOrCreateId("2020.1"));
        assertEquals(2, semestres.getOrCreateId("2020.2"));
        semestres.deleteById(semestres.findByMyId(2).getId());
        assertEquals(3, semestres.getOrCreateId("2021.1"));

        Semestre synced = new Semestre();
        synced.setDescricao("2019.1");
        synced.setMyid(40L);
        // insert2 keeps the given myid 40, so the next generated one is 41.
        semestres.insert2(synced);
        assertEquals(40, semestres.getByDescription("2019.1").getMyid().longValue());
        assertEquals(41, semestres.getOrCreateId("2021.2"));

        // The inserted object can be edited next; a batch counts up from the maximum.
        synced.setDescricao("2019.2");
        assertEquals(1, semestres.update2(synced));
        assertEquals(40, semestres.getByDescription("2019.2").getMyid().longValue());
        Semestre a = new Semestre();
        a.setDescricao("2022.1");
        Semestre b = new Semestre();
        b.setDescricao("2022.2");
        // A batch counts on from the maximum, 41: it gets 42 and 43.
        assertEquals(2, semestres.insertAll(Arrays.asList(a, b)));
        assertEquals(42, semestres.getByDescription("2022.1").getMyid().longValue());
        assertEquals(43, semestres.getByDescription("2022.2").getMyid().longValue());
    }

    @Test
    public void statusFollowsThePartialAverageAgainstThePreferences() {
        // Three exams with two grades, 8 and 7: the partial average is (8+7)/3 = 5.0, the final
        // stays -1 and the status is FALTANDO_NOTA.
        Disciplina missing = stored(course("A", 3), 8, 7);
        assertEquals(Status.FALTANDO_NOTA, missing.getStatus());
        assertEquals(-1, missing.getMediaFinal(), 0);
        assertEquals(5.0, missing.getMediaParcial(), 1e-9);

        // With two exams, 7 and 7 pass, 4 and 4 go to the final, and 3 and 4 fail with a final
        // average of 3.5.
        assertEquals(Status.APROVADO, stored(course("B", 2), 7, 7).getStatus());
        Disciplina finalExam = stored(course("C", 2), 4, 4);
        assertEquals(Status.FINAL, finalExam.getStatus());
        assertEquals(-1, finalExam.getMediaFinal(), 0);
        Disciplina failed = stored(course("D", 2), 3, 4);
        assertEquals(Status.REPROVADO, failed.getStatus());
        assertEquals(3.5, failed.getMediaFinal(), 1e-9);
    }

    @Test
    public void lowestGradeIsIgnoredOnlyOnceAllExist() {
        Disciplina d = course("E", 4);
        d.setIgnorarNotaBaixa(true);
        // Four exams, lowest ignored: with 6, 8 and 7 the partial is 21/3 = 7.0; once 9 arrives
        // the 6 is dropped, giving (8+7+9)/3 = 8.0.
        Disciplina partial = stored(d, 6, 8, 7);
        assertEquals(7.0, partial.getMediaParcial(), 1e-9);

        notas.insertNota(grade(partial.getMyid(), 9));
        Disciplina complete = disciplinas.findWithDetails(partial.getId());
        assertEquals(8.0, complete.getMediaFinal(), 1e-9);
        assertEquals(Status.APROVADO, complete.getStatus());
    }

    @Test
    public void weightedGradesAreScaledToTenAndDividedByTheWeightSum() {
        Disciplina d = course("F", 2);
        d.setHasPeso(true);
        d.setSomaPesos(100);
        Uri uri = disciplinas.insert(d);
        long myid = disciplinas.getMyIdById(ContentUris.parseId(uri));
        Nota first = grade(myid, 15);
        first.setValorMax(20);
        first.setPeso(30);
        Nota second = grade(myid, 8);
        second.setPeso(70);
        notas.insertNota(first);
        notas.insertNota(second);

        Disciplina stored = disciplinas.findWithDetails(ContentUris.parseId(uri));
        // 15 out of 20 scales to 7.5, so the average is (7.5·30 + 8·70)/100 = 7.85.
        assertEquals((7.5 * 30 + 8 * 70) / 100, stored.getMediaParcial(), 1e-9);
        assertEquals(Status.APROVADO, stored.getStatus());
    }

    @Test
    public void finalExamDecidesACourseInTheFinal() {
        Disciplina passed = stored(course("G", 2), 5, 5);
        Nota exam = grade(passed.getMyid(), 7);
        notas.insertFinal(exam);
        passed = disciplinas.findWithDetails(passed.getId());
        // An average of 5 with a final exam of 7 gives 5.8, that is (5·6 + 7·4)/10; with 4 it
        // gives (30 + 16)/10 = 4.6 and fails.
        assertEquals(5.8, passed.getMediaFinal(), 1e-9);
        assertEquals(Status.APROVADO_FINAL, passed.getStatus());

        Disciplina failed = stored(course("H", 2), 5, 5);
        notas.insertFinal(grade(failed.getMyid(), 4));
        failed = disciplinas.findWithDetails(failed.getId());
        assertEquals(4.6, failed.getMediaFinal(), 1e-9);
        assertEquals(Status.REPROVADO, failed.getStatus());
    }

    @Test
    public void aGradeBeyondTheNumberOfExamsIsRefused() {
        Disciplina full = stored(course("I", 1), 9);
        try {
            // A one-exam course refuses a second grade with IllegalArgumentException, and the
            // first grade stays stored.
            notas.insertNota(grade(full.getMyid(), 10));
            fail("a second grade was stored for a one-exam course");
        } catch (IllegalArgumentException expected) {
            List<Nota> kept = notas.getByDiscipline(full.getMyid());
            assertEquals(1, kept.size());
        }
    }

    @Test
    public void deletingACourseSoftDeletesItsGradesAndEmptySemester() {
        Disciplina d = stored(course("J", 2), 6);
        // Deleting the course soft-deletes its grades and its now-empty semester as well; the
        // course itself stays in listAll.
        assertEquals(1, disciplinas.deleteById(d.getId()));
        assertTrue(notas.getByDiscipline(d.getMyid()).isEmpty());
        assertFalse(disciplinas.listAll().isEmpty());
        assertTrue(disciplinas.listActive().isEmpty());
        assertTrue(SemestreDao.getInstance().listActive().isEmpty());
    }
}
