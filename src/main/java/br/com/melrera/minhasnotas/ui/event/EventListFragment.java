/*
 * Shows events in a sticky-header list filled by a cursor loader, optionally limited to one
 * discipline passed through newInstance and to events from the load time onward. loadEvents puts
 * the discipline id, the current time and showAll in a Bundle and starts or restarts loader 0.
 * onCreateLoader picks one of four EventDao loaders from those values, and onCursorLoaded swaps
 * the resulting cursor into the AgendaAdapter. The filter menu items reload the list and keep
 * their checkmarks in step with showAll, which is saved across recreation along with the
 * discipline id. Row taps open details, the adapter's edit callback and the floating button open
 * the event form, and scrolling hides or shows that button.
 */
package br.com.melrera.minhasnotas.ui.event;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import hirondelle.date4j.DateTime;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.EventActivity;
import br.com.melrera.minhasnotas.activity.EventDialogActivity;
import br.com.melrera.minhasnotas.databinding.AgendaDayBinding;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.ui.adapter.AgendaAdapter;
import br.com.melrera.minhasnotas.ui.layout.FabScrollListener;

import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Calendar;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragmento da Agenda.
 * Mostra os eventos em uma lista detalhada.
 */
public class EventListFragment extends Fragment implements LoaderManager.LoaderCallbacks,
                                                           AgendaAdapter.OnEventEditListener,
                                                           FabScrollListener.FabScrollCallback {

    /**
     * Receives the day of the sticky header now at the top of the list, as a date4j DateTime.
     */
    public interface OnDaySelectedListener {
        void onDaySelected(DateTime date);
    }

    private OnDaySelectedListener dayListener;

    AgendaDayBinding binding;

    AgendaAdapter adapter;

    MenuItem filterAllItem;
    MenuItem filterFutureItem;

    /**
     * False lists only events from the load time onward, true lists them all. It is restored in
     * onCreate and passed to each load.
     */
    boolean showAll;
    boolean tablet;

    /**
     * Zero means no discipline filter; any other value restricts the list and new events to that
     * discipline.
     */
    private long disciplinaMyId;
    /**
     * Records where the button was last animated, so that repeated scroll callbacks do not restart
     * the same animation.
     */
    private boolean fabShown = true;

    @Override
    public void onLoadFinished(@NonNull Loader loader, Object data) {
        // Loader callbacks arrive untyped here, so the data is cast to the Cursor that
        // onCreateLoader's loaders produce.
        onCursorLoaded(loader, (Cursor) data);
    }

    /**
     * Fabrica um novo EventListFragment filtrando pela disciplinaMyId.
     * @param disciplinaMyId
     *
     * @return EventListFragment
     */
    public static EventListFragment newInstance(long... disciplinaMyId) {
        EventListFragment fragment = new EventListFragment();

        // The varargs lets callers leave out the id, and only the first value is used. With no id,
        // no arguments Bundle is set and disciplinaMyId stays 0.
        if (disciplinaMyId.length > 0) {
            Bundle args = new Bundle();
            args.putLong("disc_my_id", disciplinaMyId[0]);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tablet = getResources().getBoolean(R.bool.tablet);

        if (getArguments() != null) {
            disciplinaMyId = getArguments().getLong("disc_my_id", 0);
        }
        // Saved state is read after the arguments, so its values win; a missing key yields 0 or
        // false.
        if (savedInstanceState != null) {
            disciplinaMyId = savedInstanceState.getLong("disc_my_id", 0);
            showAll = savedInstanceState.getBoolean("show_all", false);
        }

        // The adapter starts without a cursor and receives one in onCursorLoaded.
        adapter = new AgendaAdapter(getActivity(), null, 0);
        adapter.setListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        filterAllItem = menu.findItem(R.id.action_filter_all);
        filterFutureItem = menu.findItem(R.id.action_filter_only_future);

        // Checks restored in onCreate can be applied only now that the items exist. findItem
        // returns null when the menu lacks an item, and updateFilterChecks allows for that.
        updateFilterChecks(showAll);
    }

    private void updateFilterChecks(boolean showAll) {
        this.showAll = showAll;

        if (filterAllItem != null) {
            filterAllItem.setChecked(showAll);
        }

        if (filterFutureItem != null) {
            filterFutureItem.setChecked(!showAll);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter_all:
                // Reloads from the current moment. updateFilterChecks then stores the flag so
                // onSaveInstanceState keeps it.
                loadEvents(Calendar.getInstance(), true);
                updateFilterChecks(true);
                return true;

            case R.id.action_filter_only_future:
                loadEvents(Calendar.getInstance(), false);
                updateFilterChecks(false);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Abre dialog para adicionar um novo Evento.
     * @param withNote indica se é um cadastro de evento com nota.
     */
    private void openEventDialog(boolean withNote) {
        if (tablet) {
            FragmentManager fm = getChildFragmentManager();
            EventEditFragment dialog = EventEditFragment.newInstance(disciplinaMyId, withNote);
            dialog.show(fm, EventEditFragment.TAG);
        } else {
            Intent eventDialog = new Intent(getActivity(), EventDialogActivity.class);
            eventDialog.putExtra("disciplina_my_id", disciplinaMyId);
            eventDialog.putExtra("withNote", withNote);
            startActivity(eventDialog);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("show_all", showAll);

        // Zero is not written, so a restore falls back to the default of 0 from getLong.
        if (disciplinaMyId != 0) {
            outState.putLong("disc_my_id", disciplinaMyId);
        }
    }

    /**
     * Método auxiliar para chamada dos métodos de loadEvents.
     *
     * @param calendar Instância do calendário
     * @param showAll Indica se off filtros serão ativos
     */
    private void loadEvents(Calendar calendar, boolean showAll) {
        Bundle args = new Bundle();
        // start_time is the time of this call, so the future-only filter is measured from when the
        // load was requested.
        args.putLong("disc_my_id", disciplinaMyId);
        args.putLong("start_time", calendar.getTimeInMillis());
        args.putBoolean("show_all", showAll);

        Loader loader = getLoaderManager().getLoader(0);

        // Only loader id 0 is used. initLoader runs the first time and restartLoader afterwards,
        // because initLoader would reuse an existing loader and ignore the new arguments.
        if (loader == null) {
            getLoaderManager().initLoader(0, args, this);
        } else {
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = AgendaDayBinding.inflate(inflater, container, false);

        binding.icAdd.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEventDialog(true);
            }
        });

        // An empty cursor shows binding.empty in place of the list.
        binding.list.setAdapter(adapter);
        binding.list.setEmptyView(binding.empty);
        binding.list.setOnStickyHeaderChangedListener(headerChangedListener);

        binding.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // id is the adapter's row id for the tapped row, and it is passed on as the event
                // id.
                openEventDetails(view, id);
            }
        });

        FabScrollListener fabScrollListener = new FabScrollListener();
        fabScrollListener.setCallback(this);
        binding.list.setOnScrollListener(fabScrollListener);

        // Each new view triggers a load using the current time and the restored showAll.
        loadEvents(Calendar.getInstance(), showAll);
        return binding.getRoot();
    }

    /**
     * Abra uma nova Activity para mostrar detalhes d eum evento
     *
     * @param view
     * @param eventId
     */
    private void openEventDetails(View view, long eventId) {
        Intent eventDetails = new Intent(getActivity(), EventActivity.class);
        eventDetails.putExtra("_id", eventId);
        // The details activity scales up from the tapped row's bounds, from its top-left corner to
        // its full width and height.
        Bundle scaleUpAnimation = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0,
                view.getWidth(), view.getHeight()).toBundle();
        ActivityCompat.startActivity(getActivity(), eventDetails, scaleUpAnimation);
    }

    @Override
    public @NonNull Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The activity's indeterminate progress stays visible until onCursorLoaded hides it.
        getActivity().setProgressBarIndeterminateVisibility(true);

        long disciplinaMyId = args.getLong("disc_my_id", 0);
        long startTime = args.getLong("start_time");
        boolean showAll = args.getBoolean("show_all", false);

        // disciplinaMyId 0 queries across disciplines. showAll drops the start time, otherwise
        // startTime is passed to the query.
        if (disciplinaMyId == 0) {
            if (showAll) {
                return EventDao.getInstance().createActiveLoader(false);
            }
            return EventDao.getInstance().createLoaderFromDate(startTime, null);
        }

        // For example, with disciplinaMyId 5 and showAll true, the list comes from
        // createLoaderByDiscipline(5). With showAll false it comes from
        // createLoaderByDisciplineFromDate(5, startTime).
        if (showAll) {
            return EventDao.getInstance().createLoaderByDiscipline(disciplinaMyId);
        }
        return EventDao.getInstance().createLoaderByDisciplineFromDate(disciplinaMyId, startTime);
    }

    public void onCursorLoaded(@NonNull Loader<Cursor> cursorLoader, final Cursor cursor) {
        getActivity().setProgressBarIndeterminateVisibility(false);
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Lets the adapter drop its cursor when the loader is reset.
        adapter.changeCursor(null);
    }

    @Override
    public void onEventEdit(long id) {
        // On tablets the edit form opens as a dialog in this fragment's own manager. On phones
        // EventDialogActivity opens with the id under eventID.
        if (tablet) {
            FragmentManager fm = getFragmentManager();
            EventEditFragment dialog = EventEditFragment.newInstance(id);
            dialog.show(fm, "EDIT_EVENT");
        } else {
            Intent editEvent = new Intent(getActivity(), EventDialogActivity.class);
            editEvent.putExtra("eventID", id);
            startActivity(editEvent);
        }
    }

    private final StickyListHeadersListView.OnStickyHeaderChangedListener headerChangedListener =
            new StickyListHeadersListView.OnStickyHeaderChangedListener() {
        @Override
        public void onStickyHeaderChanged(StickyListHeadersListView stickyListHeadersListView, View view, int itemPosition, long headerId) {
            if (dayListener != null) {
                // headerId is read as epoch millis and converted to a DateTime in the device's
                // default time zone.
                dayListener.onDaySelected(DateTime.forInstant(headerId, TimeZone.getDefault()));
            }
        }
    };

    @Override
    public void showFab() {
        if (!fabShown && binding.icAdd.fab != null) {
            // Moves the button back to its laid-out position; hideFab shifts it 200 pixels down.
            ObjectAnimator.ofFloat(binding.icAdd.fab, "translationY", new float[]{0.0F}).start();
            fabShown = true;
        }
    }

    @Override
    public void hideFab() {
        if (fabShown && binding.icAdd.fab != null) {
            ObjectAnimator.ofFloat(binding.icAdd.fab, "translationY", new float[]{200.0F}).start();
            fabShown = false;
        }
    }

    @Override
    public void onScrollDirection(boolean keepControls) {

    }
}
