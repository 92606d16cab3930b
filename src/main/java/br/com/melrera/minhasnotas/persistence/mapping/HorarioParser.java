/*
 * Converts Horario entities to ContentValues by column name and back from cursor rows by column
 * position. getInstance creates one shared instance on first use.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Horario;

/**
 * Classe de mapeamento e transformações de dados relacionados a {@link Horario}
 */
public class HorarioParser extends EntityParser {

    private static HorarioParser instance;

    @Override
    public ContentValues toContentValues(Entity entity) {
        return toValues((Horario) entity);
    }

    @Override
    public Entity fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    private HorarioParser() {
    }


    public static HorarioParser getInstance() {
        if (instance == null) {
            instance = new HorarioParser();
        }
        return instance;
    }

    /**
     * Reads columns 0 to 12 by fixed position, so the query must return them in that order.
     * Columns 3 and 8 are read as ints. Column 11 becomes the final boolean argument, true for any
     * non-zero value, and is passed after column 12.
     */
    public Horario parseCursor(Cursor cursor) {
        if (cursor == null) throw new IllegalArgumentException("cursor is null");

        return new Horario(cursor.getLong(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6),
                cursor.getString(7),
                cursor.getInt(8),
                cursor.getLong(9),
                cursor.getLong(10),
                cursor.getLong(12),
                cursor.getInt(11) != 0);
    }


    /**
     * Writes by column name. "day" stores the day as the number from getDayOrdinal(), and the
     * deletion flag is stored as 1 or 0.
     */
    public ContentValues toValues(Horario horario) {
        if (horario == null) throw new IllegalArgumentException("event is null");

        ContentValues values = new ContentValues();
        values.put("_id", horario.getId());
        values.put("start", horario.getStart());
        values.put("end", horario.getEnd());
        values.put("day", horario.getDayOrdinal());
        values.put("description", horario.getDescription());
        values.put("sigla", horario.getSigla());
        values.put("sala", horario.getSala());
        values.put("semestre", horario.getSemestre());
        values.put("color", horario.getColor());
        values.put("fk_disciplina", horario.getFkDisciplina());
        values.put("timestamp", horario.getTimestamp());
        values.put("fl_excluido", horario.isExcluido() ? 1: 0);
        values.put("my_id", horario.getMyid());

        return values;
    }
}
