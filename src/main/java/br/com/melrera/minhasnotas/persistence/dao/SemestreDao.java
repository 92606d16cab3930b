/*
 * Looks up, lists and creates semesters by their description through the provider at
 * SemestreContract.CONTENT_URI, as a lazily created singleton built on EntityDao. Rows are sorted
 * by descricao descending. getFirst treats the first active row as the current semester, which
 * HorarioDao uses to filter schedules. getOrCreateId returns a semester's myid, inserting a new
 * row or reviving a deleted one as needed.
 */
package br.com.melrera.minhasnotas.persistence.dao;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract.SemestreContract;

import java.util.List;

public class SemestreDao extends EntityDao<Semestre> {

    private static SemestreDao instance;

    private SemestreDao() {
        super(SemestreContract.CONTENT_URI, SemestreContract.PROJECTION, "descricao DESC", "semestres");
    }

    /**
     * Created on the first call and shared afterwards.
     */
    public static SemestreDao getInstance() {
        if (instance == null) {
            instance = new SemestreDao();
        }
        return instance;
    }

    public Semestre getByDescription(String descricao) {
        Semestre s = null;

        // There is no fl_excluido filter, so a deleted semester is found too, and getOrCreateId
        // relies on that to revive it.
        Cursor cursor = context.getContentResolver()
                .query(baseUri, projection, "descricao=?", new String[]{descricao}, sortOrder);

        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            s = (Semestre) ParserFactory.parserFor(baseUri).fromCursor(cursor);
        } finally {
            cursor.close();
        }

        return s;
    }

    /**
     * Retorna o primeiro semestre da listagem, usado como semestre atual
     */
    public Semestre getFirst() {
        // In descending order the first active row is the one whose description sorts highest.
        // Returns null when there is none.
        List<Semestre> semestreList = listActive();
        if (!semestreList.isEmpty()) {
            return semestreList.get(0);
        } else {
            return null;
        }
    }

    public long getOrCreateId(String semestre) {

        Semestre s = getByDescription(semestre);

        if (s == null) {
            s = new Semestre();
            s.setDescricao(semestre);
            Uri uri = super.insert2(s);
            // The row is read back by the id parsed from the returned Uri to obtain its myid.
            s = super.findById(ContentUris.parseId(uri));
            return s.getMyid();
        } else {
            // A deleted semester with the same description is restored instead of inserting a
            // duplicate.
            if (s.isExcluido()) {
                s.setExcluido(false);
                super.update2(s);
            }

            return s.getMyid();
        }
    }
}
