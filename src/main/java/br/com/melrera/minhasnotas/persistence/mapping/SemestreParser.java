/*
 * Converts Semestre entities to ContentValues by column name and back from cursor rows by column
 * position. getInstance creates one shared instance on first use.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;

/**
 * Classe de mapeamento e transformações de dados relacionados a {@link br.com.melrera.minhasnotas.persistence.entities.Semestre}
 */
public class SemestreParser extends EntityParser {

    private static SemestreParser instance;

    @Override
    public ContentValues toContentValues(Entity entity) {
        return toValues((Semestre) entity);
    }

    @Override
    public Entity fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    private SemestreParser() {

    }


    public static SemestreParser getInstance() {
        if (instance == null) {
            instance = new SemestreParser();
        }
        return instance;
    }

    /**
     * Reads columns 0 to 2 in order, then column 4 as a long. Column 3 becomes the final boolean
     * argument, true for any non-zero value.
     */
    public Semestre parseCursor(Cursor cursor) {
        if (cursor == null) throw new IllegalArgumentException("cursor is null");

        return new Semestre(cursor.getLong(0),
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getLong(4),
                cursor.getInt(3) != 0);
    }

    /**
     * Writes five named columns and stores the deletion flag as 1 or 0.
     */
    public ContentValues toValues(Semestre semestre) {
        if (semestre == null) throw new IllegalArgumentException("semestre is null");

        ContentValues values = new ContentValues();
        values.put("_id", semestre.getId());
        values.put("descricao", semestre.getDescricao());
        values.put("timestamp", semestre.getTimestamp());
        values.put("fl_excluido", semestre.isExcluido() ? 1: 0);
        values.put("my_id", semestre.getMyid());

        return values;
    }

}
