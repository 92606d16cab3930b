/*
 * Converts Falta entities to ContentValues by column name and back from cursor rows by column
 * position, using one shared instance that getInstance creates lazily.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Falta;

/**
 * Classe de mapeamento e transformações de dados relacionados a {@link Falta}
 */
public class FaltaParser extends EntityParser {

    private static FaltaParser instance;

    @Override
    public ContentValues toContentValues(Entity entity) {
        return toValues((Falta) entity);
    }

    @Override
    public Entity fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    private FaltaParser() {
    }


    public static FaltaParser getInstance() {
        if (instance == null) {
            instance = new FaltaParser();
        }
        return instance;
    }

    /**
     * Reads columns 0 to 6 by fixed position, so the query must return them in that order. Column
     * 5 becomes the final boolean argument, true for any non-zero value, and is passed after
     * column 6.
     */
    public Falta parseCursor(Cursor cursor) {
        if (cursor == null) throw new IllegalArgumentException("cursor is null");

        return new Falta(cursor.getLong(0),
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getLong(4),
                cursor.getLong(6),
                cursor.getInt(5) != 0);
    }


    /**
     * Writes by column name, storing the deletion flag as 1 or 0, which parseCursor turns back
     * into a boolean.
     */
    public ContentValues toValues(Falta falta) {
        if (falta == null) throw new IllegalArgumentException("event is null");

        ContentValues values = new ContentValues();
        values.put("_id", falta.getId());
        values.put("description", falta.getDescription());
        values.put("dt_falta", falta.getWhen());
        values.put("fk_disciplina", falta.getFkDisciplina());
        values.put("timestamp", falta.getTimestamp());
        values.put("fl_excluido", falta.isExcluido() ? 1: 0);
        values.put("my_id", falta.getMyid());

        return values;
    }
}
