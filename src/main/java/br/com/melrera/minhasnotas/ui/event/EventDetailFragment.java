/*
 * Shows one stored event and the grade (nota) linked to it, and offers actions to add a grade,
 * edit the event or delete the grade. onCreate loads the event by id, taking it from the arguments
 * or from saved state, and then loads its nota. While the fragment is resumed, it listens on the
 * app EventBus. Every resume, and every UpdateNotaEvent, reloads both records from the DAOs and
 * rebinds the layout through bindViews.
 */
package br.com.melrera.minhasnotas.ui.event;

import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.EventFragmentBinding;
import br.com.melrera.minhasnotas.activity.EventDialogActivity;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Event;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.ui.dialogs.GradeDialogFragment;
import br.com.melrera.minhasnotas.ui.model.NotaItem;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.otto.Subscribe;

public class EventDetailFragment extends Fragment {

    /**
     * hasNota is set only in onCreate, so it records whether the event had a nota when first
     * loaded; bindViews uses it for the expanded state.
     */
    private Event event;
    private boolean hasNota;
    private Nota nota;
    private boolean twoPanes;
    private EventFragmentBinding binding;

    public EventDetailFragment() {}

    /**
     * The id goes under BaseColumns._ID, the same key that onCreate reads and onSaveInstanceState
     * writes.
     */
    public static EventDetailFragment newInstance(final long eventID) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putLong(BaseColumns._ID, eventID);
        fragment.setArguments(args);
        return fragment;
    }

    boolean isTablet;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        twoPanes = getResources().getBoolean(R.bool.historico_two_panes);

        isTablet = getResources().getBoolean(R.bool.tablet);


        PrefUtils.loadGradeSettings(getActivity());


        if (getArguments() != null) {
            event = EventDao.getInstance().findById(getArguments().getLong(BaseColumns._ID));
        }

        // This runs after the arguments check, so after recreation the saved id wins.
        if (savedInstanceState != null) {
            event = EventDao.getInstance().findById(savedInstanceState.getLong(BaseColumns._ID));
        }

        if (event != null) {
            // The nota is looked up by the event's myid, while the fragment keys and saves the
            // event by its id.
            nota = NotaDao.getInstance().getByEvent(event.getMyid());
            hasNota = nota != null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        binding = EventFragmentBinding.inflate(inflater, container, false);
        binding.setHandler(this);

        ((AppCompatActivity) getActivity()).setSupportActionBar(binding.toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is registered only between onResume and onPause, so posts made while paused
        // are missed; the refresh on the next line catches up.
        EventBus.getInstance().register(this);

        if (event != null) {
            // A null argument refreshes without showing the success toast.
            updateEventAndNota(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (event != null) {
            outState.putLong(BaseColumns._ID, event.getId());
        }
    }

    private void bindViews() {
        // nota may be null here when the event has no grade; the second argument tells whether the
        // event's discipline uses weights (peso).
        NotaItem item = new NotaItem(nota, DisciplinaDao.getInstance().hasPeso(event.getFkDisciplina()));
        binding.setViewModel(item);
        binding.setEvent(event);
        binding.setExpanded(hasNota);
        // Applies the bindings at once, so the animation below runs on content that is already
        // bound.
        binding.executePendingBindings();

        // Anima entrada (tem esquema pra n animar quando eh da agenda)
        if(hasNota && nota.getTipo() != Nota.Tipo.NORMAL_AGENDADA) {
            binding.cardEventNota.content.startAnimation(AppUtils.createEntranceAnimation(getActivity()));
        }
    }

    public void addNota() {
        // Requires a loaded nota, because the discipline is found through the nota.
        Disciplina disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(nota.getId_disciplina());

        if(disciplina.getStatus() != Disciplina.Status.FALTANDO_NOTA) {
            Toast.makeText(getActivity(), "Essa disciplina já recebeu todas as suas notas possíveis!", Toast.LENGTH_LONG).show();
        } else {
            showNotaDialog();
        }
    }

    public void openEvent() {
        // On tablets the editor opens as a dialog fragment; otherwise EventDialogActivity gets the
        // id under the "eventID" extra.
        if (isTablet) {
            FragmentManager fragmentManager = getFragmentManager();
            EventEditFragment newFragment = EventEditFragment.newInstance(event.getId());
            newFragment.show(fragmentManager, "event_dialog");
        } else {
            Intent intent = new Intent(getActivity(), EventDialogActivity.class);
            intent.putExtra("eventID", event.getId());
            startActivity(intent);
        }
    }

    public void showNotaDialog() {
        GradeDialogFragment.newInstanceForNota(nota, false).show(getChildFragmentManager(), "nota");
    }

    /**
     * Always returns true, whatever the user picks; the delete runs only from the positive button.
     */
    public boolean confirmDeleteNota() {

        new MaterialDialog
                .Builder(getActivity())
                .title(R.string.title_delete_nota)
                .content(R.string.msg_delete_nota, nota.getTitulo() + " (" + FormatUtils.formatDecimal(nota.getValor(), true) + ")")
                .positiveText(R.string.action_delete)
                .positiveColorRes(R.color.minhasnotas_color)
                .negativeText(R.string.action_cancel)
                .negativeColorRes(R.color.abc_secondary_text_material_light)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        NotaDao.getInstance().deleteNota(nota);
                        updateEventAndNota(null);
                    }
                })
                .show();

        return true;
    }

    @Subscribe
    public void updateEventAndNota(UpdateNotaEvent updateNotaEvent) {

        // When there was no nota, none is looked up here, so nota stays null.
        if (nota != null) {
            nota = NotaDao.getInstance().getWithEvent(nota.getId());
        }

        // This requires event to be set, which onResume checks before calling.
        event = EventDao.getInstance().findById(event.getId());

        bindViews();

        if(updateNotaEvent != null) {
            Toast.makeText(getActivity(), "Alteração salva com sucesso", Toast.LENGTH_SHORT).show();
        }
    }

}
