/*
 * Hosts the agenda screen, swapping agenda_container between an EventListFragment and a
 * CalendarFragment from the options menu. showingList records which view is shown and survives
 * recreation through the saved Bundle. After each swap the menu items are refreshed so that the
 * option for the other view is visible, plus the filter while the list shows. While the calendar
 * shows, calendarListener reacts to a tapped day by opening an event, a chooser or an add prompt,
 * and refreshEvents colours the days that have active events. Between onResume and onPause the
 * fragment is registered on the EventBus, so UpdateCalendarEvent posts recolour the calendar.
 */
package br.com.melrera.minhasnotas.ui.event;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import hirondelle.date4j.DateTime;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.EventActivity;
import br.com.melrera.minhasnotas.activity.EventDialogActivity;
import br.com.melrera.minhasnotas.events.UpdateCalendarEvent;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Subscribe;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AgendaFragment extends Fragment implements EventListFragment.OnDaySelectedListener {
    public static final String TAG = AgendaFragment.class.getName();

    /**
     * Non-null only while the calendar view is showing, because showEventList sets it to null;
     * refreshEvents, onDaySelected and handleCalendarUpdate test it to know whether the calendar
     * is on screen.
     */
    CalendarFragment calendarFragment;
    /**
     * Set whenever a new list fragment is created, and null after showCalendar; it also stays null
     * after a recreation with the list showing, since onCreateView then creates none.
     */
    EventListFragment eventListFragment;

    // Itens do menu
    MenuItem listMenuItem;
    MenuItem gridMenuItem;
    MenuItem filterMenuItem;

    /**
     * True while the event list is showing, false while the calendar is.
     */
    private boolean showingList = true;
    /**
     * Read from the R.bool.tablet resource; in showEventDialog it chooses a dialog fragment over a
     * separate activity.
     */
    private boolean tablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tablet = getResources().getBoolean(R.bool.tablet);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // Adicionar menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);

        // The saved flag overrides the field default of true, so after a rotation the user sees
        // the view they last chose.
        if (savedInstanceState != null) {
            showingList = savedInstanceState.getBoolean("VIEW_TYPE_STATE");
        }

        // On first creation with the list, a fresh list fragment is placed. After a recreation
        // with the list showing, no transaction runs and whatever the fragment manager restored
        // stays in agenda_container. The calendar branch runs with or without saved state and
        // builds a new CalendarFragment, because calendarFragment is a plain field and is lost on
        // recreation.
        if (savedInstanceState == null && showingList) {
            eventListFragment = EventListFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .replace(R.id.agenda_container, eventListFragment).commit();
        } else if (!showingList) {
            createCalendarFragment();
            getFragmentManager().beginTransaction()
                    .replace(R.id.agenda_container, calendarFragment).commit();
        }
        Log.d(TAG, "onCreateView");

        return rootView;
    }

    /**
     * Cria um novo fragmento do Calendário.
     */
    private void createCalendarFragment() {
        calendarFragment = new CalendarFragment();
        Bundle args = new Bundle();

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so one is added to store 1 to 12; in March get returns 2
        // and "month" becomes 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));

        calendarFragment.setArguments(args);
        // Every calendar built here reports taps and view creation to calendarListener, which is
        // how days get coloured once its view exists.
        calendarFragment.setCaldroidListener(calendarListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ActionBar actionBar = AppUtils.getActionBarOf(getActivity());

        if (actionBar != null) {
            actionBar.setTitle(R.string.agenda);
        }
        // Infla o menu
        inflater.inflate(R.menu.agenda, menu);

        // Recuperar item
        filterMenuItem = menu.findItem(R.id.action_filter);
        listMenuItem = menu.findItem(R.id.action_view_as_list);
        gridMenuItem = menu.findItem(R.id.action_view_as_grid);

        // The items exist only from this point, so visibility is matched to showingList here after
        // creation or restore.
        updateMenuVisibility();
    }

    /**
     * Atualiza os menus de visibilidade.
     */
    private void updateMenuVisibility() {
        // Dereferences the menu items, so onCreateOptionsMenu must run first. showCalendar and
        // showEventList are reached only from onOptionsItemSelected, which comes after the menu
        // exists.
        listMenuItem.setVisible(!showingList);
        gridMenuItem.setVisible(showingList);
        filterMenuItem.setVisible(showingList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Visualização em grid
            case R.id.action_view_as_grid:
                // The grid item is visible only while the list shows, so selecting it switches to
                // the calendar.
                showCalendar();
                return true;

            // Visualização como listagem
            case R.id.action_view_as_list:
                showEventList();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Muda a visualização das NOTAS para Calendário.
     */
    private void showCalendar() {
        // A new CalendarFragment is built on every switch, so it always opens on the current
        // month.
        createCalendarFragment();

        // Remove todos os fragmentos
        getFragmentManager().beginTransaction().replace(R.id.agenda_container,
                calendarFragment).commit();

        eventListFragment = null;
        showingList = false;

        updateMenuVisibility();
    }

    /**
     * Altera a visualização da Agenda para lista.
     */
    private void showEventList() {
        eventListFragment = EventListFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.agenda_container, eventListFragment).commit();

        // With calendarFragment null, a refreshEvents task still running and handleCalendarUpdate
        // both skip their calendar work.
        calendarFragment = null;
        showingList = true;

        updateMenuVisibility();
    }

    /**
     * Cria dialog que possibilita o cadastro de eventos.
     *
     * @param selectedDate Data selecionada
     * @param withNote Verdadeiro se exigirá uma nota no evento.
     */
    private void showEventDialog(Date selectedDate, boolean withNote) {
        // Adding an event needs countFaltandoNota to return more than zero; at zero only a toast
        // is shown.
        if (DisciplinaDao.getInstance().countFaltandoNota() > 0) {
            if (tablet) {
                FragmentManager fm = getChildFragmentManager();
                EventEditFragment dialog = EventEditFragment.newInstance(selectedDate, withNote);
                dialog.show(fm, EventEditFragment.TAG);
            } else {
                Intent eventDialog = new Intent(getActivity(), EventDialogActivity.class);
                eventDialog.putExtra("withNote", withNote);
                // The date travels as epoch milliseconds, a long, next to the withNote flag.
                eventDialog.putExtra("date", selectedDate.getTime());
                startActivity(eventDialog);
            }
        } else {
            Toast.makeText(getActivity(), "Não existe nenhuma Disciplina sem notas",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Salva o estado da Agenda na instância de Bundle.
     *
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // This key must match the one read back in onCreateView.
        outState.putBoolean("VIEW_TYPE_STATE", showingList);
    }

    /**
     * Listener do Calendário.
     */
    final CaldroidListener calendarListener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            // Only the day of month is taken from calendarDate, for the no-events message; a tap
            // on the 15th passes 15.
            Calendar calendarDate = Calendar.getInstance(Locale.getDefault());
            calendarDate.setTime(date);
            // The query runs on the main thread, at the moment the tap arrives.
            List<Event> eventList = EventDao.getInstance().getEventsOfDay(date);

            // Exactly one event opens it directly, more than one shows a chooser, and none offers
            // to add one.
            switch (eventList.size()) {
                // Abrir Evento
                case 1:
                    Intent eventIntent = new Intent(getActivity(), EventActivity.class);
                    eventIntent.putExtra("_id", eventList.get(0).getId());
                    startActivity(eventIntent);
                    break;

                default:
                    if (eventList.size() > 1) {
                        List<String> stringList = new ArrayList<String>();
                        for (Event event : eventList) {
                            // Labels are built in the same order as eventList, so the which index
                            // in the callback maps straight back to the chosen event.
                            stringList.add(event.getName() + " de " + event.getDisciplina());
                        }

                        // Abrir dialogo com todos os eventos
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.events)
                                .items(stringList.toArray(new String[0]))
                                .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                Event event = eventList.get(which);
                                Intent eventIntent = new Intent(getActivity(), EventActivity.class);
                                eventIntent.putExtra("_id", event.getId());
                                startActivity(eventIntent);
                            }
                        }).show();
                    } else {
                        // Abrir formulário de cadastro de eventos
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.no_events)
                                .content(R.string.msg_no_events_day, calendarDate.get(Calendar.DATE))
                                .positiveText(R.string.menu_add)
                                .positiveColorRes(R.color.blue_accent)
                                .negativeText(R.string.close)
                                .negativeColorRes(R.color.abc_secondary_text_material_light)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Opens the add form for the tapped date with withNote set
                                        // to true.
                                        showEventDialog(date, true);
                                    }
                                }).show();
                    }
            }
        }

        @Override
        public void onLongClickDate(Date date, View view) {

        }

        @Override
        public void onCaldroidViewCreated() {
            Log.d(TAG, "onCaldroidViewCreated");

            // The calendar's view exists from this point, so its days can be coloured.
            refreshEvents();
        }

        @Override
        public void onChangeMonth(int previousMonth, int newMonth) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // While subscribed, the fragment receives handleCalendarUpdate calls, and only between
        // onResume and onPause. The refresh on resume covers updates that were posted while the
        // fragment was unregistered.
        EventBus.getInstance().register(this);
        refreshEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);

    }

    @Override
    public void onDaySelected(DateTime selectedDate) {
        // The call does nothing while the list is on screen, because calendarFragment is then
        // null.
        if (calendarFragment != null) {
            calendarFragment.moveToDateTime(selectedDate);
        }
    }

    private void refreshEvents() {
        if (calendarFragment != null) {
            // The query runs off the main thread; onPostExecute fills and redraws the calendar on
            // the main thread.
            new AsyncTask<Void, Void, List<Event>>() {
                @Override
                protected List<Event> doInBackground(Void... voids) {
                    // Runs on a background thread, so the database read does not block the UI.
                    return EventDao.getInstance().listActive();
                }

                @Override
                protected void onPostExecute(List<Event> events) {
                    // Checked again because the view may have switched to the list before the task
                    // ended.
                    if (calendarFragment != null) {
                        // Clearing first drops the colours of events that are no longer active.
                        // Then each active event's start, in millis, is turned into a Date,
                        // coloured minhasnotas_color, and refreshView redraws the calendar.
                        calendarFragment.getTextColorForDateTimeMap().clear();
                        for (Event event : events) {
                            calendarFragment.setTextColorForDate(R.color.minhasnotas_color, new Date(event.getStart()));
                        }
                        calendarFragment.refreshView();
                    }
                }
            }.execute();
        }
    }

    /**
     * Atualiza os eventos do calendário.
     * @param event
     */
    @Subscribe
    public void handleCalendarUpdate(UpdateCalendarEvent event) {
        if (calendarFragment != null) {
            // CalendarFragment.refreshEvents queries active events in the background, colours
            // their start dates and redraws the calendar; nothing happens while the list is
            // showing.
            calendarFragment.refreshEvents();
        }
    }
}
