/*
 * Queries, counts and deletes absence records by discipline through the provider at
 * FaltaContract.CONTENT_URI, as a lazily created singleton built on EntityDao. getByDiscipline
 * loads the active absences of one discipline, sorted by dt_falta ascending. deleteByDiscipline
 * removes each of them through the inherited delete2, and the loader method applies the same
 * filter for background loading.
 */
package br.com.melrera.minhasnotas.persistence.dao;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.persistence.mapping.FaltaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract.FaltaContract;

import java.util.ArrayList;
import java.util.List;

public class FaltaDao extends EntityDao<Falta> {

    private static FaltaDao instance;

    private FaltaDao() {
        super(FaltaContract.CONTENT_URI, FaltaContract.PROJECTION, "dt_falta ASC", "faltas");
    }

    /**
     * Created on the first call and then shared by every caller.
     */
    public static FaltaDao getInstance() {
        if (instance == null) {
            instance = new FaltaDao();
        }
        return instance;
    }


    public List<Falta> getByDiscipline(long idDiscipline) {

        // fk_disciplina links an absence to its discipline, and rows flagged fl_excluido are
        // skipped.
        String where = "fk_disciplina=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline)};

        List<Falta> faltas = new ArrayList<>();

        Cursor cursor = context.getContentResolver()
                .query(FaltaContract.CONTENT_URI,
                        FaltaContract.PROJECTION,
                        where,
                        selectionArgs,
                        sortOrder);

        // The parser registered for baseUri turns each row into a Falta, and an empty result
        // leaves the list empty.
        FaltaParser parser = (FaltaParser) ParserFactory.parserFor(baseUri);

        if (cursor.moveToFirst()) {
            do {
                Falta falta = parser.parseCursor(cursor);
                faltas.add(falta);
            } while (cursor.moveToNext());
        }

        // Closed once every row is parsed, so the returned list does not depend on the cursor.
        cursor.close();

        return faltas;
    }

    public int countByDiscipline(long idDiscipline) {
        // countWhere adds the fl_excluido=0 filter, so only active absences are counted.
        String where = "fk_disciplina=?";
        String[] selectionArgs = {String.valueOf(idDiscipline)};
        return super.countWhere(where, selectionArgs);
    }

    /**
     * Deletes every active absence of the discipline through delete2 and returns the sum of their
     * results. For example, 3 absences each reporting 1 give 3.
     */
    public int deleteByDiscipline(long idDiscipline) {
        int count = 0;
        // Only active absences are deleted, since getByDiscipline filters on fl_excluido=0.
        List<Falta> faltas = getByDiscipline(idDiscipline);

        for (Falta f : faltas) {
            count += delete2(f);
        }

        return count;
    }

    public CursorLoader createLoaderByDiscipline(long idDiscipline) {
        // Same filter as getByDiscipline, but returned as a CursorLoader.
        String where = "fk_disciplina=? AND fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline)};
        return super.createLoaderWhere(where, selectionArgs);
    }

}
