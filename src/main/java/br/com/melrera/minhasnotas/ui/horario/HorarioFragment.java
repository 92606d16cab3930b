/*
 * Shows the week's class times as seven lists, one per day, each filled by its own cursor loader
 * whose id is the day's ordinal. onCreate makes the seven adapters once. onCreateView binds them
 * to the inflated layout, starts the loaders and checks the empty cases, and deliverCursor then
 * routes each finished cursor to its day's adapter. Adding or editing opens a dialog fragment on
 * tablets and an activity on phones, and tapping a row offers edit or delete. The add button
 * slides away and back as Saturday's list scrolls, or Friday's when Saturday is empty, with
 * fabVisible keeping showFab and hideFab from repeating.
 */
package br.com.melrera.minhasnotas.ui.horario;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.HorarioDialogActivity;
import br.com.melrera.minhasnotas.databinding.ScheduleFragmentBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.ui.adapter.HorarioCursorAdapter;
import br.com.melrera.minhasnotas.ui.model2.NavigationItems;
import br.com.melrera.minhasnotas.ui.layout.FabScrollListener;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

public class HorarioFragment extends Fragment
                                implements LoaderManager.LoaderCallbacks<Cursor>,
                                            FabScrollListener.FabScrollCallback{
    /**
     * Recreated by each onCreateView, so every view access goes through this field rather than a
     * saved view.
     */
    ScheduleFragmentBinding binding;

    /**
     * One adapter per day, made in onCreate with no cursor and reused when the view is rebuilt;
     * only the loaders give them data.
     */
    HorarioCursorAdapter sundayAdapter, mondayAdapter, tuesdayAdapter, wednesdayAdapter,
                            thursdayAdapter, fridayAdapter, saturdayAdapter;

    /**
     * Shared by whichever of the Friday and Saturday lists deliverCursor picks, and replaced on
     * each setupAdapters call.
     */
    FabScrollListener scrollListener;

    /**
     * Read from a resource boolean; showHorarioDialog uses it to choose a dialog fragment over a
     * separate activity.
     */
    boolean isTablet;
    /**
     * Starts true to match the button's resting position; showFab and hideFab animate only when
     * this flips.
     */
    private boolean fabVisible = true;

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        deliverCursor(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefUtils.loadGradeSettings(getActivity());
        Horario.loadCores(getActivity());

        isTablet = getResources().getBoolean(R.bool.tablet);

        // The null cursor leaves each list empty until its day's loader delivers.
        sundayAdapter = new HorarioCursorAdapter(getActivity(), null);
        mondayAdapter = new HorarioCursorAdapter(getActivity(), null);
        tuesdayAdapter = new HorarioCursorAdapter(getActivity(), null);
        wednesdayAdapter = new HorarioCursorAdapter(getActivity(), null);
        thursdayAdapter = new HorarioCursorAdapter(getActivity(), null);
        fridayAdapter = new HorarioCursorAdapter(getActivity(), null);
        saturdayAdapter = new HorarioCursorAdapter(getActivity(), null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ScheduleFragmentBinding.inflate(inflater, container, false);

        // Must come after inflation, because setupAdapters and updateEmptyState both work through
        // binding.
        setupAdapters();
        updateEmptyState();

        binding.addButton.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddHorario();
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action bar may be absent, so the title is set only when one exists.
        ActionBar actionBar = AppUtils.getActionBarOf(getActivity());
        if (actionBar != null) {
            actionBar.setTitle(NavigationItems.items.get(2).tag);
        }
        inflater.inflate(R.menu.horarios, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_import:
                importHorarios();
                return true;
            case R.id.action_help:
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.title_activity_help)
                        .content(R.string.content_help_horario)
                        .positiveText(android.R.string.ok)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    public void onAddHorario() {
        // Counts subjects with status FALTANDO_NOTA; with zero there is nothing to attach a time
        // to, so only an alert is shown.
        boolean hasSubject = DisciplinaDao.getInstance().countFaltandoNota() != 0;
        if (hasSubject) {
            showHorarioDialog(null);
        } else {
            new MaterialDialog.Builder(getActivity())
                    .title(android.R.string.dialog_alert_title)
                    .content("Você não está cursando nenhuma disciplina, por isso não pode cadastrar horários")
                    .positiveText("OK")
                    .show();
        }
    }

    /**
     * A null id means a new entry: the tablet path calls the no-argument newInstance, and the
     * phone path puts the null Long into the horarioId extra.
     */
    private void showHorarioDialog(Long horarioId) {
        if (isTablet) {
            HorarioDialogFragment dialogFragment = null;
            if (horarioId != null) {
                dialogFragment = HorarioDialogFragment.newInstance(horarioId);
            } else {
                dialogFragment = HorarioDialogFragment.newInstance();
            }
            dialogFragment.show(getChildFragmentManager(), HorarioDialogFragment.TAG);
        } else {
            Intent intent = new Intent(getActivity(), HorarioDialogActivity.class);
            intent.putExtra("horarioId", horarioId);
            startActivity(intent);
        }
    }

    /**
     * Sunday goes to sundayList and Saturday to saturdayList. Calling this again, as importHorarios
     * does, restarts every loader, creates a new scroll listener and rebinds the item clicks.
     */
    private void setupAdapters() {
        binding.sundayList.setAdapter(sundayAdapter);
        binding.mondayList.setAdapter(mondayAdapter);
        binding.tuesdayList.setAdapter(tuesdayAdapter);
        binding.wednesdayList.setAdapter(wednesdayAdapter);
        binding.thursdayList.setAdapter(thursdayAdapter);
        binding.fridayList.setAdapter(fridayAdapter);
        binding.saturdayList.setAdapter(saturdayAdapter);

        scrollListener = new FabScrollListener();
        scrollListener.setCallback(this);

        startLoaderForDay(Horario.Day.SUNDAY);
        startLoaderForDay(Horario.Day.MONDAY);
        startLoaderForDay(Horario.Day.TUESDAY);
        startLoaderForDay(Horario.Day.WEDNESDAY);
        startLoaderForDay(Horario.Day.THURSDAY);
        startLoaderForDay(Horario.Day.FRIDAY);
        startLoaderForDay(Horario.Day.SATURDAY);

        setupItemClicks();
    }

    /**
     * Two cases: with no FALTANDO_NOTA subject, the lists and add button are hidden in favour of
     * the empty text; with subjects but no saved times, a dialog offers to import them. It runs
     * from onCreateView, so the offer comes back each time the view is rebuilt while the table
     * stays empty.
     */
    private void updateEmptyState() {
        boolean hasSubject = DisciplinaDao.getInstance().countFaltandoNota() != 0;

        if (!hasSubject) {
            binding.content.setVisibility(View.GONE);
            binding.addButton.fab.setVisibility(View.GONE);
            binding.emptyText.setVisibility(View.VISIBLE);
        } else if (HorarioDao.getInstance().count() == 0){
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.title_import_horario)
                    .content(R.string.content_import_horario)
                    .positiveText(R.string.action_import)
                    .positiveColorRes(R.color.blue_dark)
                    .negativeText(android.R.string.cancel)
                    .negativeColorRes(R.color.abc_secondary_text_material_light)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            importHorarios();
                        }
                    })
                    .show();
        }
    }

    /**
     * Copies the times each FALTANDO_NOTA subject carries into the Horario table, one color per
     * subject. The index moves on only after a subject that produced times and wraps by the
     * palette size: with three colors and subjects A (two times), B (none), C and D (one each), A
     * gets color 0, C color 1, D color 2, and a fifth subject would get color 0 again.
     */
    private void importHorarios() {
        int colorIndex = 0;
        List<Disciplina> disciplinaList = DisciplinaDao.getInstance().findByStatus(Disciplina.Status.FALTANDO_NOTA);
        for (Disciplina disciplina : disciplinaList) {
            List<Horario> horarioList = disciplina.extractHorarios();

            for (Horario horario : horarioList) {
                horario.setColor(Horario.HORARIO_CORES.get(colorIndex));
                HorarioDao.getInstance().insertIfNew(horario);
            }

            if (!horarioList.isEmpty()) {
                colorIndex++;
                colorIndex %= Horario.HORARIO_CORES.size();
            }
        }

        // Restarts every day's loader so the lists pick up the inserted rows.
        setupAdapters();
    }

    /**
     * onCreateLoader, deliverCursor and onLoaderReset turn this id back into a day with
     * Day.valueOf. initLoader runs the first time; later calls restart, since initLoader on an
     * existing id would reuse its old results instead of querying again.
     */
    private void startLoaderForDay(Horario.Day day) {
        int id = day.ordinal();
        if (getLoaderManager().getLoader(id) == null)
            getLoaderManager().initLoader(id, null, this);
        else
            getLoaderManager().restartLoader(id, null, this);
    }

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Horario.Day day = Horario.Day.valueOf(id);
        return HorarioDao.getInstance().createLoaderByDay(day, true);
    }

    /**
     * Sunday's result also sets the binding's second-visible flag from whether that adapter has
     * rows, and Saturday's decides which list gets the scroll listener.
     */
    public void deliverCursor(@NonNull Loader<Cursor> loader, Cursor data) {
        Horario.Day day = Horario.Day.valueOf(loader.getId());
        switch (day) {
            case SUNDAY:
                sundayAdapter.changeCursor(data);
                binding.setSecondVisible(!sundayAdapter.isEmpty());
                break;
            case MONDAY:
                mondayAdapter.changeCursor(data);
                break;
            case TUESDAY:
                tuesdayAdapter.changeCursor(data);
                break;
            case WEDNESDAY:
                wednesdayAdapter.changeCursor(data);
                break;
            case THURSDAY:
                thursdayAdapter.changeCursor(data);
                break;
            case FRIDAY:
                fridayAdapter.changeCursor(data);
                break;
            case SATURDAY:
                saturdayAdapter.changeCursor(data);
                // The FAB scroll listener goes on the last visible list
                if (saturdayAdapter.isEmpty()) {
                    binding.setFirstVisible(false);
                    binding.saturdayList.setOnScrollListener(null);
                    binding.fridayList.setOnScrollListener(scrollListener);
                } else {
                    binding.setFirstVisible(true);
                    binding.saturdayList.setOnScrollListener(scrollListener);
                    binding.fridayList.setOnScrollListener(null);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Drops each day's cursor reference when its loader resets, so no list keeps reading data
        // the loader is releasing.
        Horario.Day day = Horario.Day.valueOf(loader.getId());
        switch (day) {
            case SUNDAY:
                sundayAdapter.changeCursor(null);
                break;
            case MONDAY:
                mondayAdapter.changeCursor(null);
                break;
            case TUESDAY:
                tuesdayAdapter.changeCursor(null);
                break;
            case WEDNESDAY:
                wednesdayAdapter.changeCursor(null);
                break;
            case THURSDAY:
                thursdayAdapter.changeCursor(null);
                break;
            case FRIDAY:
                fridayAdapter.changeCursor(null);
                break;
            case SATURDAY:
                saturdayAdapter.changeCursor(null);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    private void setupItemClicks() {
        // One shared listener serves all seven lists and passes the row id the list reports to
        // onHorarioClick for the lookup.
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onHorarioClick(id);
            }
        };

        binding.mondayList.setOnItemClickListener(listener);
        binding.tuesdayList.setOnItemClickListener(listener);
        binding.wednesdayList.setOnItemClickListener(listener);
        binding.thursdayList.setOnItemClickListener(listener);
        binding.fridayList.setOnItemClickListener(listener);
        binding.saturdayList.setOnItemClickListener(listener);
        binding.sundayList.setOnItemClickListener(listener);
    }

    public void onHorarioClick(long horarioId) {
        showHorarioOptions(HorarioDao.getInstance().findById(horarioId));
    }

    /**
     * The delete confirmation is built first but shown only from the options dialog's negative
     * button; the positive button reopens the add/edit screen with this entry's id, and the
     * neutral one just closes.
     */
    private void showHorarioOptions(final Horario horario) {
        String description = "Horário: " + horario.getStart() + " - " + horario.getEnd() +
                "\nSala: " + horario.getSala() + "\nSigla: " + horario.getSigla();

        final MaterialDialog deleteDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.title_delete_horario)
                .content(R.string.msg_delete_horario)
                .positiveText(R.string.action_delete)
                .positiveColorRes(R.color.minhasnotas_color)
                .negativeText(R.string.action_cancel)
                .negativeColorRes(R.color.abc_secondary_text_material_light)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        HorarioDao.getInstance().delete2(horario);
                    }
                })
                .build();

        new MaterialDialog.Builder(getActivity())
                .title(horario.getDescription())
                .content(description)
                .positiveText("EDITAR")
                .negativeText(R.string.action_delete)
                .negativeColorRes(R.color.minhasnotas_color)
                .neutralText("FECHAR")
                .neutralColorRes(R.color.abc_secondary_text_material_light)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showHorarioDialog(horario.getId());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteDialog.show();
                    }
                })
                .show();
    }

    @Override
    public void showFab() {
        if (!fabVisible) {
            ObjectAnimator.ofFloat(binding.addButton.fab, "translationY", new float[]{0.0F}).start();
            fabVisible = true;
        }
    }

    @Override
    public void hideFab() {
        if (fabVisible) {
            // Moves the button down by twice the FAB size resource; showFab brings it back to
            // zero.
            ObjectAnimator.ofFloat(binding.addButton.fab, "translationY", new float[]{2 * getResources().getDimensionPixelOffset(R.dimen.btn_fab_size)}).start();
            fabVisible = false;
        }
    }

    @Override
    public void onScrollDirection(boolean keepControls) {}
}
