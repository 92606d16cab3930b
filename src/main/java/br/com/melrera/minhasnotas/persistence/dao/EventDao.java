/*
 * Reads and writes calendar events through the content provider at EventContract.CONTENT_URI, as a
 * lazily created singleton built on EntityDao. Deletions go to the base class first and, when a
 * row was removed, cancel the event's reminder alarm through MyAlarmReceiver. The list methods
 * query the provider with an fl_excluido=0 filter, parse each cursor row with the parser
 * ParserFactory returns for baseUri, and close the cursor. The loader methods hand the same kind
 * of filter to EntityDao so screens can load rows in the background. Results are ordered by start
 * ascending unless another sort is passed.
 */
package br.com.melrera.minhasnotas.persistence.dao;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.mapping.EventParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserFactory;
import br.com.melrera.minhasnotas.provider.ProviderContract.EventContract;
import br.com.melrera.minhasnotas.receiver.MyAlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class EventDao extends EntityDao<Event> {

    private static EventDao instance;

    /**
     * Rows are sorted by start ascending by default, and the queries below reuse this sortOrder.
     */
    private EventDao() {
        super(EventContract.CONTENT_URI, EventContract.PROJECTION, "start ASC", "events");
    }

    /**
     * Created on the first call and shared afterwards, so every caller works on the same instance
     * and its inherited context.
     */
    public static EventDao getInstance() {
        if (instance == null) {
            instance = new EventDao();
        }
        return instance;
    }

    @Override
    public Uri insert2(Event e) {
        // Logs each event before the base insert, which runs unchanged.
        Log.d(EventDao.class.getName(), "Inserindo: " + e);
        return super.insert2(e);
    }

    //cancela o alarme para o evento deletado
    @Override
    public int deleteById(long id) {

        // The alarm is cancelled only when the base delete reports at least one row, and the same
        // id is passed to both calls.
        int deleted = super.deleteById(id);

        if (deleted > 0)
            MyAlarmReceiver.cancelReminder(context, id);

        return deleted;
    }

    //cancela o alarme para o evento deletado
    @Override
    public int deleteByMyId(long myid) {

        // The event is read before deleting because its row can no longer be found afterwards, and
        // the reminder is cancelled by its id rather than by myid.
        Event event = findByMyId(myid);

        int deleted = super.deleteByMyId(myid);

        if (deleted > 0)
            MyAlarmReceiver.cancelReminder(context, event.getId());

        return deleted;
    }

    /**
     * Verifica se existe uma nota associada ao evento
     */
    public boolean hasNota(long myid) {
        // Checks whether some note points at the event, through the event's my_id.
        return NotaDao.getInstance().getByEvent(myid) != null;
    }


    /**
     * Retorna todos os eventos não excluídos
     */
    @Override
    public List<Event> listActive() {
        return queryList(null, "events.fl_excluido=0", null);
    }


    /**
     * Lista os eventos para um determinado dia
     */
    public List<Event> getEventsOfDay(Date date) {

        Calendar calendario = Calendar.getInstance();

        calendario.setTime(date);

        // Calendar.MONTH counts from 0 while date4j counts months from 1, hence the +1. The time
        // of day in date is dropped.
        DateTime dt = DateTime.forDateOnly(calendario.get(Calendar.YEAR),
                calendario.get(Calendar.MONTH) + 1,
                calendario.get(Calendar.DAY_OF_MONTH));

        // Both bounds are midnights in the device's default time zone, one day apart, so any time
        // on the same day yields the same range.
        long inicio = dt.getMilliseconds(TimeZone.getDefault());
        long fim = dt.plusDays(1).getMilliseconds(TimeZone.getDefault());

        String[] selectionArgs = {String.valueOf(inicio), String.valueOf(fim)};

        // An event must both start and end inside that range, so one that starts late in the day
        // and ends after the next midnight is not listed.
        String filtro = "start>=? AND end<=? AND events.fl_excluido=0";

        List<Event> events = new ArrayList<>();

        Cursor cursor = context.getContentResolver()
                .query(EventContract.CONTENT_URI,
                        EventContract.PROJECTION,
                        filtro,
                        selectionArgs,
                        sortOrder);

        // The cast holds because baseUri is the event URI given to the constructor.
        EventParser parser = (EventParser) ParserFactory.parserFor(baseUri);

        // moveToFirst returns false on an empty result, which leaves the list empty instead of
        // parsing a missing row.
        if (cursor.moveToFirst()) {
            do {
                Event e = parser.parseCursor(cursor);
                events.add(e);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return events;
    }

    /**
     * Retorna os eventos de uma dada disciplina
     */
    public List<Event> getEventsByDiscipline(long idDiscipline) {

        // Same loop as getEventsOfDay, but filtered by discipline key instead of a time range, in
        // the default start order.
        String filtro = "fk_disciplina=? AND events.fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline)};

        List<Event> events = new ArrayList<>();

        Cursor cursor = context.getContentResolver()
                .query(EventContract.CONTENT_URI,
                        EventContract.PROJECTION,
                        filtro,
                        selectionArgs,
                        sortOrder);

        EventParser parser = (EventParser) ParserFactory.parserFor(baseUri);

        if (cursor.moveToFirst()) {
            do {
                Event e = parser.parseCursor(cursor);
                events.add(e);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return events;
    }


    @Override
    public CursorLoader createActiveLoader(boolean showAll) {
        // With showAll set, the loader covers every row, deleted ones included. Otherwise it
        // covers only rows with fl_excluido=0.
        if (showAll) {
            return super.createLoader();
        } else {
            return super.createLoaderWhere("events.fl_excluido=0", null);
        }
    }

    /**
     * Loads the active events of one discipline, the loader counterpart of getEventsByDiscipline.
     */
    public CursorLoader createLoaderByDiscipline(long idDiscipline) {
        String where = "fk_disciplina=? AND events.fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline)};
        return super.createLoaderWhere(where, selectionArgs);
    }

    public CursorLoader createLoaderFromDate(long data, String sortedField) {
        // There is only a lower bound on start, so events on any later day are included. A null
        // sortedField falls back to the DAO's default sortOrder.
        String where = "start>=? AND events.fl_excluido=0";
        String[] selectionArgs = {String.valueOf(data)};
        return super.createLoaderSorted(where, selectionArgs, sortedField != null ? sortedField : sortOrder);
    }

    public CursorLoader createLoaderByDisciplineFromDate(long idDiscipline, long date) {
        // Combines the discipline filter with the lower bound on start used by
        // createLoaderFromDate.
        String where = "fk_disciplina=? and start>=? AND events.fl_excluido=0";
        String[] selectionArgs = {String.valueOf(idDiscipline), String.valueOf(date)};
        return super.createLoaderWhere(where, selectionArgs);
    }

}
