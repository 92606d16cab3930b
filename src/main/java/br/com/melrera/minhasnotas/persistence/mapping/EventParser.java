/*
 * Converts Event entities to ContentValues, reads them back from cursor rows, and writes a single
 * event as QR-code JSON. parseCursor finds columns by name, so the query's column order does not
 * matter, but every named column must be present. This class has no matching JSON reader.
 * getInstance creates one shared instance on first use.
 */
package br.com.melrera.minhasnotas.persistence.mapping;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.melrera.minhasnotas.persistence.entities.Entity;
import br.com.melrera.minhasnotas.persistence.entities.Event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe de mapeamento e transformações de dados relacionados a {@link Event}
 */
public class EventParser extends EntityParser {

    private static EventParser instance;

    @Override
    public ContentValues toContentValues(Entity entity) {
        return toValues((Event) entity);
    }

    @Override
    public Entity fromCursor(Cursor cursor) {
        return parseCursor(cursor);
    }

    private EventParser() {
    }


    /**
     * Creates the instance on the first call; every later call returns the same object.
     */
    public static EventParser getInstance() {
        if (instance == null) {
            instance = new EventParser();
        }
        return instance;
    }

    /**
     * Looks up every column index by name, then reads the current row. toValues never writes
     * "disciplina", so the cursor must come from a query that supplies it alongside fk_disciplina.
     */
    public Event parseCursor(Cursor cursor) {
        if (cursor == null) throw new IllegalArgumentException("cursor is null");

        int disciplinaIndex = cursor.getColumnIndex("disciplina");
        int idIndex = cursor.getColumnIndex("_id");
        int colorIndex = cursor.getColumnIndex("color");
        int nameIndex = cursor.getColumnIndex("name");
        int descriptionIndex = cursor.getColumnIndex("description");
        int startIndex = cursor.getColumnIndex("start");
        int endIndex = cursor.getColumnIndex("end");
        int disciplinaFkIndex = cursor.getColumnIndex("fk_disciplina");
        int reminderIndex = cursor.getColumnIndex("reminder");
        int timestampIndex = cursor.getColumnIndex("timestamp");
        int excluidoIndex = cursor.getColumnIndex("fl_excluido");
        int myIdIndex = cursor.getColumnIndex("my_id");

        // The stored number indexes Reminder.values(), so it must be the ordinal that toValues
        // wrote. Reordering the enum constants changes what stored rows mean.
        Event.Reminder reminder = Event.Reminder.values()[cursor.getInt(reminderIndex)];

        return new Event(cursor.getLong(idIndex),
                cursor.getInt(colorIndex),
                cursor.getString(nameIndex),
                cursor.getString(descriptionIndex),
                cursor.getLong(startIndex),
                cursor.getLong(endIndex),
                cursor.getLong(disciplinaFkIndex),
                cursor.getString(disciplinaIndex),
                reminder,
                cursor.getLong(timestampIndex),
                cursor.getLong(myIdIndex),
                cursor.getInt(excluidoIndex) != 0);
    }


    /**
     * Faz o parser de um Event para um QR-code, ou seja, gera uma string no formato JSON
     *
     * @param event Event a ser transformado
     * @return String no formato JSON
     */
    public String toQrCode(Event event) throws ParserException {
        // Adds "isList": false to the toJson output, the same flag DisciplinaParser uses to tell
        // one item from a list. JSON errors become a ParserException.
        try {
            JSONObject jsonObject = toJson(event);
            jsonObject.put("isList", false);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ParserException("Não foi possível gerar o QR-code");
        }
    }

    public ContentValues toValues(Event event) {
        if (event == null) throw new IllegalArgumentException("event is null");

        ContentValues values = new ContentValues();
        values.put("_id", event.getId());
        values.put("color", event.getColor());
        values.put("name", event.getName());
        values.put("description", event.getDescription());
        values.put("start", event.getStart());
        values.put("end", event.getEnd());
        values.put("fk_disciplina", event.getFkDisciplina());
        values.put("reminder", event.getReminder().ordinal());
        values.put("timestamp", event.getTimestamp());
        values.put("fl_excluido", event.isExcluido() ? 1: 0);
        values.put("my_id", event.getMyid());

        return values;
    }

    /**
     * Exports the name, color, description, start, end, subject name and reminder ordinal, while
     * ids, timestamp and the deletion flag stay out of the QR code.
     */
    private JSONObject toJson(Event event) throws JSONException {
        if (event == null) return null;

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("name", event.getName());
        jsonObject.put("color", event.getColor());
        jsonObject.put("description", event.getDescription());
        jsonObject.put("start", event.getStart());
        jsonObject.put("end", event.getEnd());
        jsonObject.put("disciplina", event.getDisciplina());
        jsonObject.put("reminder", event.getReminder().ordinal());

        return jsonObject;
    }
}
