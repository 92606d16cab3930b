/*
 * Converts Nota entities to ContentValues by column name and back from cursor rows by column
 * position. The date travels as text in the default DateFormat and the type as its enum ordinal,
 * and each is decoded the same way it was encoded. getInstance creates one shared instance on
 * first use.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Nota;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Classe de mapeamento e transformações de dados relacionados a {@link br.com.melrera.minhasnotas.persistence.entities.Nota}
 */
public class NotaParser extends EntityParser {

    private static NotaParser instance;

    @Override
    public ContentValues toContentValues(Entity entity) {
        return toValues((Nota) entity);
    }

    @Override
    public Entity fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    private NotaParser() {

    }


    public static NotaParser getInstance() {
        if (instance == null) {
            instance = new NotaParser();
        }
        return instance;
    }

    /**
     * Reads by fixed position: column 11 is read as a double and passed sixth, between columns 4
     * and 5. Column 9 becomes the final boolean, true for any non-zero value, and is passed after
     * column 10. The tenth constructor argument is always null here, so it is never filled from
     * the row.
     */
    public Nota parseCursor (Cursor cursor) {
        if(cursor == null) throw new IllegalArgumentException("cursor is null");

        // Data ilegível: usa a data atual
        Date data;
        try {
            // toValues wrote this text with the same default format, and any string the format
            // cannot parse yields the current time instead of failing the row.
            data = SimpleDateFormat.getInstance().parse(cursor.getString(2));
        } catch (ParseException e) {
            data = new Date();
        }

        return new Nota(cursor.getLong(0),
                cursor.getString(1),
                data,
                Nota.Tipo.values()[cursor.getInt(3)],
                cursor.getDouble(4),
                cursor.getDouble(11),
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getLong(7),
                null,
                cursor.getLong(8),
                cursor.getLong(10),
                cursor.getInt(9) != 0);
    }

    /**
     * A null date is set to now on the passed Nota itself before it is formatted, so the caller's
     * object changes.
     */
    public ContentValues toValues(Nota nota) {
        if (nota == null) throw new IllegalArgumentException("nota is null");
        if (nota.getData() == null) nota.setData(new Date());

        ContentValues values = new ContentValues();
        values.put("_id", nota.getId());
        values.put("titulo", nota.getTitulo());
        values.put("data", SimpleDateFormat.getInstance().format(nota.getData()));
        values.put("tipo", nota.getTipo().ordinal());
        values.put("valor", nota.getValor());
        values.put("valor_max", nota.getValorMax());
        values.put("peso", nota.getPeso());
        values.put("disciplina", nota.getId_disciplina());
        values.put("event", nota.getId_event());
        values.put("timestamp", nota.getTimestamp());
        values.put("fl_excluido", nota.isExcluido() ? 1: 0);
        values.put("my_id", nota.getMyid());

        return values;
    }


}
