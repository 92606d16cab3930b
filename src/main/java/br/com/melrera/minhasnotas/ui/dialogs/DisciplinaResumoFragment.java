/*
 * Shows a data-bound summary of one disciplina and sets itself as the layout's listener so the fab
 * can open the edit form. The disciplina is loaded by id and wrapped in a DisciplinaViewModel. On
 * every resume, and on every UpdateNotaEvent while resumed, refresh reloads it from the DAO,
 * rebinds the view, posts the reloaded Disciplina on the bus for DisciplinaFragment's title, and
 * asks the host DisciplinaActivity to update its share intent.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.DisciplinaDialogActivity;
import br.com.melrera.minhasnotas.databinding.FragmentDisciplinaResumoBinding;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.ui.fragment.disciplina.ResumoListener;
import br.com.melrera.minhasnotas.ui.viewmodel.disciplina.DisciplinaViewModel;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.PrefUtils;

public class DisciplinaResumoFragment extends Fragment implements ResumoListener {
    public static final String TAG = DisciplinaResumoFragment.class.getSimpleName();

    private FragmentDisciplinaResumoBinding binding;

    /**
     * Separate from DisciplinaFragment's constant even though it has the same value; newInstance
     * and onCreate here must agree on it.
     */
    private static final String ARG_DISCIPLINA = "disciplinaId";
    private boolean landscape;
    private boolean tablet;
    private long disciplinaId;
    private Disciplina disciplina;

    public DisciplinaResumoFragment() {
    }

    public static DisciplinaResumoFragment newInstance(long disciplinaId) {
        DisciplinaResumoFragment fragment = new DisciplinaResumoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DISCIPLINA, disciplinaId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        landscape = getResources().getBoolean(R.bool.landscape);
        tablet = getResources().getBoolean(R.bool.tablet);

        PrefUtils.loadGradeSettings(getActivity());

        if (getArguments() != null) {
            disciplinaId = getArguments().getLong(ARG_DISCIPLINA);
            // Stays null without arguments; updateBinding then skips rebinding.
            disciplina = DisciplinaDao.getInstance().findWithDetails(disciplinaId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up changes saved while this fragment was paused, for
        // example in DisciplinaDialogActivity.
        EventBus.getInstance().register(this);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDisciplinaResumoBinding.inflate(inflater, container, false);
        // Gives the layout a ResumoListener, through which the fab reaches onFabClick.
        binding.setListener(this);
        // First view model comes from the onCreate load; refresh in onResume replaces it.
        binding.setViewModel(new DisciplinaViewModel(disciplina));
        return binding.getRoot();
    }

    private void updateBinding() {
        // refresh can run from a bus event before the view exists or after the DAO returned null,
        // so both must be checked.
        if (binding != null && disciplina != null) {
            binding.setViewModel(new DisciplinaViewModel(disciplina));
            // Applies the new view model right away instead of on the next frame.
            binding.executePendingBindings();
        }
    }

    public void openDisciplinaDialog() {
        // The tablet flag comes from the R.bool.tablet resource: tablets get
        // DisciplinaDialogFragment over this screen, and phones start DisciplinaDialogActivity
        // with the id under BaseColumns._ID.
        if (tablet) {
            FragmentManager fm = getFragmentManager();
            DisciplinaDialogFragment dialogFragment = DisciplinaDialogFragment.newInstance(disciplinaId);
            dialogFragment.show(fm, "disciplina_dialog");
        } else {
            Intent intent = new Intent(getActivity(), DisciplinaDialogActivity.class);
            intent.putExtra(BaseColumns._ID, disciplinaId);
            startActivity(intent);
        }
    }

    /**
     * The layout's fab edits the disciplina.
     */
    @Override
    public void onFabClick() {
        openDisciplinaDialog();
    }

    @com.squareup.otto.Subscribe
    public void updateNotas(UpdateNotaEvent event) {
        refresh();
    }

    public void refresh() {
        Log.d(TAG, "refresh");
        disciplina = DisciplinaDao.getInstance().findWithDetails(disciplinaId);
        updateBinding();
        // DisciplinaFragment.updateDisciplina receives this post and retitles the screen; the next
        // line requires the host to be a DisciplinaActivity.
        EventBus.getInstance().post(this.disciplina);
        ((DisciplinaActivity)getActivity()).updateShareIntent();
    }
}
