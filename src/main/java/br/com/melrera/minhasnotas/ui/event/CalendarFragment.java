package br.com.melrera.minhasnotas.ui.event;

import android.os.AsyncTask;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.entities.Event;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.Date;
import java.util.List;

/**
 * Adiciona cores dos objetos do banco de dados Event
 * a serem mostradas no calendário do CaldroidFragment
 */
public class CalendarFragment extends CaldroidFragment {

    /**
     * Reads active events off the main thread, passes each start date with minhasnotas_color, then
     * runs refreshView on the main thread.
     */
    public void refreshEvents() {
        if (month == 0) {
            super.retrieveInitialArgs();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<Event> events = EventDao.getInstance().listActive();
                for (Event event : events) {
                    setTextColorForDate(R.color.minhasnotas_color, new Date(event.getStart()));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                refreshView();
            }
        }.execute();
    }
}
