/*
 * Checks how grades, final exams, scheduled grades and absences change a course's stored status
 * and averages, through the DAO singletons under Robolectric. Each test builds a course with
 * ProviderJobTest.course, stores it and works with its myid key, which grades, events and absences
 * refer to. Grades go in, are edited or deleted through NotaDao. The course is then read again
 * with its details, so each assertion sees the status and averages recomputed by that NotaDao
 * call.
 */
package br.com.melrera.minhasnotas.persistence;

import android.content.ContentUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina.Status;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.util.FormatUtils;

import static br.com.melrera.minhasnotas.persistence.ProviderJobTest.course;
import static br.com.melrera.minhasnotas.persistence.ProviderJobTest.grade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the Notas and Faltas tabs rest on, beyond DaoRulesTest: edits, deletes, events, absences. */
@RunWith(RobolectricTestRunner.class)
public class GradeAndAbsenceRulesTest {

    /**
     * Shared singletons. Every test makes its own courses and reads only by their keys.
     */
    private final DisciplinaDao disciplinas = DisciplinaDao.getInstance();
    private final NotaDao notas = NotaDao.getInstance();

    /**
     * insert returns a content URI ending in the row id. getMyIdById turns that into the course's
     * myid key, which the other helpers and NotaDao take.
     */
    private long store(Disciplina d) {
        return disciplinas.getMyIdById(ContentUris.parseId(disciplinas.insert(d)));
    }

    /**
     * Read fresh after each change, because the Disciplina built earlier does not pick up the
     * recomputed status or averages.
     */
    private Disciplina reload(long myid) {
        return disciplinas.findWithDetailsByKey(myid);
    }

    /**
     * First grade of that type. If the course has none it throws IndexOutOfBoundsException.
     */
    private Nota only(long myid, Nota.Tipo tipo) {
        return notas.getByDisciplineAndType(myid, tipo).get(0);
    }

    /**
     * Exact double comparison works because every value set here is a whole number. Returns the
     * first match, or fails the test with an AssertionError.
     */
    private Nota valued(long myid, double valor) {
        for (Nota n : notas.getByDiscipline(myid)) {
            if (n.getValor() == valor) {
                return n;
            }
        }
        throw new AssertionError("no grade " + valor);
    }

    @Test
    public void editingAndDeletingAGradeMovesTheStatus() {
        // Two grades are expected: 8 and 9 average 8.5, which is APROVADO.
        long myid = store(course("A", 2));
        notas.insertNota(grade(myid, 8));
        notas.insertNota(grade(myid, 9));
        assertEquals(Status.APROVADO, reload(myid).getStatus());

        Nota first = valued(myid, 8);
        Nota second = valued(myid, 9);
        // 9 becomes 5: (8 + 5) / 2 = 6.5 sends the course to FINAL. The final average stays -1
        // while no final grade exists.
        second.setValor(5);
        notas.updateNotaWithMedia(second);
        Disciplina edited = reload(myid);
        assertEquals(Status.FINAL, edited.getStatus());
        assertEquals(6.5, edited.getMediaParcial(), 1e-9);
        assertEquals(-1, edited.getMediaFinal(), 0);

        // 8 becomes 2: (2 + 5) / 2 = 3.5 is REPROVADO, and that 3.5 is also stored as the final
        // average.
        first.setValor(2);
        notas.updateNotaWithMedia(first);
        assertEquals(Status.REPROVADO, reload(myid).getStatus());
        assertEquals(3.5, reload(myid).getMediaFinal(), 1e-9);

        // With the 5 gone only the 2 is left. The partial average is 2 / 2 = 1.0, divided by the
        // course's two expected grades and not by the one present.
        notas.deleteNota(second);
        Disciplina deleted = reload(myid);
        assertEquals(Status.FALTANDO_NOTA, deleted.getStatus());
        assertEquals(1, deleted.getQuantidadeNotasExistentes());
        assertEquals(1.0, deleted.getMediaParcial(), 1e-9);
        assertEquals(-1, deleted.getMediaFinal(), 0);
    }

    @Test
    public void averagesAreShownWithTheirDecimalsAndOneThatIsNoNumberAsZero() {
        // Both NaN (0.0 / 0) and Infinity (8.0 / 0) are written as "0.0", whichever value the
        // boolean takes.
        assertEquals("6.5", FormatUtils.formatDecimal(6.5, true));
        assertEquals("0.0", FormatUtils.formatDecimal(0.0 / 0, true));
        assertEquals("0.0", FormatUtils.formatDecimal(8.0 / 0, false));
    }

    @Test
    public void aFinalAfterFailingGradesFollowsTheirEditsAndGoesWithThem() {
        // 4 and 5 give a partial average of 4.5, which is FINAL.
        long myid = store(course("B", 2));
        notas.insertNota(grade(myid, 4));
        notas.insertNota(grade(myid, 5));
        assertEquals(Status.FINAL, reload(myid).getStatus());
        // The final grade goes through insertFinal, not insertNota, so it is stored as the final
        // and not as a third normal grade.
        notas.insertFinal(grade(myid, 3));
        Disciplina failed = reload(myid);
        // (4.5 * 6 + 3 * 4) / 10
        assertEquals(3.9, failed.getMediaFinal(), 1e-9);
        assertEquals(Status.REPROVADO, failed.getStatus());

        // Raising a grade recomputes the final average: (6.5 * 6 + 3 * 4) / 10.
        Nota first = valued(myid, 4);
        first.setValor(8);
        notas.updateNotaWithMedia(first);
        assertEquals(5.1, reload(myid).getMediaFinal(), 1e-9);
        // 5.1 passes as APROVADO_FINAL, where 3.9 above was REPROVADO.
        assertEquals(Status.APROVADO_FINAL, reload(myid).getStatus());

        // Deleting the final puts the course back in the final; deleting a grade takes the final.
        notas.deleteNota(only(myid, Nota.Tipo.FINAL));
        Disciplina back = reload(myid);
        assertEquals(Status.FINAL, back.getStatus());
        assertEquals(-1, back.getMediaFinal(), 0);
        // A final of 7 is added first, so the delete below shows that removing a normal grade also
        // takes the final. Only the 5 is left: 5 / 2 = 2.5.
        notas.insertFinal(grade(myid, 7));
        notas.deleteNota(first);
        Disciplina open = reload(myid);
        assertNull(open.getNotaFinal());
        assertEquals(Status.FALTANDO_NOTA, open.getStatus());
        assertEquals(2.5, open.getMediaParcial(), 1e-9);
    }

    @Test
    public void deletingAGradeWithAnEventKeepsItScheduledThenDropsBoth() {
        // One course with one event, a scheduled grade linked to that event, and one normal grade
        // of 9.
        long myid = store(course("C", 2));
        Event prova = new Event();
        prova.setName("Prova 1");
        prova.setFkDisciplina(myid);
        prova.setStart(System.currentTimeMillis());
        // The event gets a myid before insert2. The key used afterwards is the one getMyIdById
        // reads back from the stored row.
        prova.setMyid(5L);
        long eventMyId = EventDao.getInstance().getMyIdById(ContentUris.parseId(EventDao.getInstance().insert2(prova)));
        // A scheduled grade starts at 0 and refers to the event by its myid key.
        Nota scheduled = grade(myid, 0);
        scheduled.setId_event(eventMyId);
        notas.insertScheduled(scheduled);
        notas.insertNota(grade(myid, 9));

        // Giving the scheduled grade its value makes it a normal one.
        Nota given = only(myid, Nota.Tipo.NORMAL_AGENDADA);
        given.setValor(7);
        notas.updateNotaWithMedia(given);
        // 7 and 9 average 8, and both grades count as existing.
        assertEquals(Status.APROVADO, reload(myid).getStatus());
        assertEquals(2, reload(myid).getQuantidadeNotasExistentes());

        // Deleted, it goes back to scheduled with 0, and the event stays.
        notas.deleteNota(notas.findById(given.getId()));
        // The row keeps its id, so it can be looked up again by the same id after the delete.
        Nota back = notas.findById(given.getId());
        assertEquals(Nota.Tipo.NORMAL_AGENDADA, back.getTipo());
        assertEquals(0, back.getValor(), 0);
        assertEquals(eventMyId, back.getEvent().getMyid().longValue());
        Disciplina open = reload(myid);
        assertEquals(Status.FALTANDO_NOTA, open.getStatus());
        assertEquals(1, open.getQuantidadeNotasExistentes());
        // 9 / 2 = 4.5: the scheduled 0 is neither counted nor averaged.
        assertEquals(4.5, open.getMediaParcial(), 1e-9);
        assertNotNull(EventDao.getInstance().findByMyId(eventMyId));
        assertTrue(!EventDao.getInstance().findByMyId(eventMyId).isExcluido());

        // Deleted again, the scheduled grade goes with its event.
        notas.deleteNota(back);
        // Only the normal 9 is left. The event is still found by its key but is marked excluido,
        // so it is flagged and not removed.
        assertEquals(1, notas.getByDiscipline(myid).size());
        assertTrue(EventDao.getInstance().findByMyId(eventMyId).isExcluido());
    }

    @Test
    public void absencesLeftCountOnlyTheCoursesActiveAbsences() {
        // A second course shows that each course counts only its own absences.
        FaltaDao faltas = FaltaDao.getInstance();
        long mine = store(course("D", 2));
        long other = store(course("E", 2));
        Falta kept = absence(mine);
        Falta removed = absence(mine);
        absence(other);
        assertEquals(2, faltas.countByDiscipline(mine));

        faltas.delete2(removed);
        assertEquals(1, faltas.countByDiscipline(mine));
        // The course allows 10 absences (from ProviderJobTest.course). 10 minus 1 active absence
        // leaves 9.
        assertEquals(9, reload(mine).getQuantidadeFaltas() - faltas.countByDiscipline(mine));
        assertEquals(1, faltas.countByDiscipline(other));

        kept.setDescription("Atestado");
        // Editing an absence keeps the count and stores the new description.
        faltas.update2(kept);
        assertEquals(1, faltas.countByDiscipline(mine));
        assertEquals("Atestado", faltas.getByDiscipline(mine).get(0).getDescription());
    }

    /**
     * Reads the row back by the id from insert2, so the returned Falta is the stored one that
     * delete2 and update2 act on.
     */
    private static Falta absence(long disciplinaMyId) {
        Falta f = new Falta();
        f.setFkDisciplina(disciplinaMyId);
        f.setWhen(System.currentTimeMillis());
        return FaltaDao.getInstance().findById(ContentUris.parseId(FaltaDao.getInstance().insert2(f)));
    }
}
