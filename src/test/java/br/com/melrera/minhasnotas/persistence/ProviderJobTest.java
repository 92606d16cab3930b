/*
 * Supplies the course and grade builders that GradeAndAbsenceRulesTest imports. Its one test
 * stores a course with two grades through the DAOs, then reads it back through the app's
 * ContentResolver using the URI the DAO returned, checking the averaged columns the provider
 * serves.
 */
package br.com.melrera.minhasnotas.persistence;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.provider.ProviderContract.DisciplinaContract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProviderJobTest {

    /**
     * Semester, 4 credits and 10 allowed absences are fixed. provas sets how many grades the
     * averages wait for.
     */
    public static Disciplina course(String nome, int provas) {
        Disciplina d = new Disciplina();
        d.setNome(nome);
        d.setSemestre("2024.1");
        d.setQuantidadeProvas(provas);
        d.setCreditos(4);
        d.setQuantidadeFaltas(10);
        return d;
    }

    /**
     * Links the grade by the course's myid key, not its row id.
     */
    public static Nota grade(long disciplinaMyId, double valor) {
        Nota n = new Nota();
        n.setTitulo("Prova");
        n.setValor(valor);
        n.setId_disciplina(disciplinaMyId);
        return n;
    }

    @Test
    public void courseWithGradesComesBackThroughTheProviderWithItsAverage() {
        Uri uri = DisciplinaDao.getInstance().insert(course("Cálculo I", 2));
        long myid = DisciplinaDao.getInstance().getMyIdById(ContentUris.parseId(uri));
        NotaDao.getInstance().insertNota(grade(myid, 8));
        NotaDao.getInstance().insertNota(grade(myid, 9));

        // The query goes through the content provider, not the DAO, and columns are found by name.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, DisciplinaContract.PROJECTION, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Cálculo I", c.getString(c.getColumnIndex("nome")));
        // (8 + 9) / 2 = 8.5. The status column holds the enum's ordinal.
        assertEquals(8.5, c.getDouble(c.getColumnIndex("mediaFinal")), 1e-9);
        assertEquals(Disciplina.Status.APROVADO.ordinal(), c.getInt(c.getColumnIndex("status")));
        assertEquals(2, c.getInt(c.getColumnIndex("qtdeNotasExistentes")));
        c.close();
    }
}
