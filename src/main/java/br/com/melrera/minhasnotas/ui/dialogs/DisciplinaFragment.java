/*
 * Shows one disciplina as a screen with a four-tab pager. The disciplina is loaded by id from the
 * DAO when the fragment is created; its name fills the toolbar title, and the inner adapter builds
 * each tab's page from it. The selected tab index is kept in currentPage, and updateMenu combines
 * it with the menu items captured in onCreateOptionsMenu to show or hide the filter and delete
 * actions. The menu can be created before or after the view, so both paths call updateMenu, and it
 * skips any item still null. While resumed, the fragment listens on the shared event bus, where a
 * posted Disciplina replaces the cached one and retitles the screen.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.FragmentDisciplinaBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.ui.event.EventEditFragment;
import br.com.melrera.minhasnotas.ui.event.EventListFragment;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.PrefUtils;

public class DisciplinaFragment extends Fragment {
    public static final String TAG = DisciplinaFragment.class.getSimpleName();

    FragmentDisciplinaBinding binding;

    /**
     * Bundle key written by newInstance and read back in onCreate; both must use this same
     * constant.
     */
    private static final String ARG_DISCIPLINA = "disciplinaId";
    private boolean landscape;
    private boolean tablet;
    private long disciplinaId;
    private Disciplina disciplina;
    /**
     * Index of the selected tab (0 Resumo, 1 Notas, 2 Faltas, 3 Eventos); onCreateView overwrites
     * the initial value before the view's first updateMenu call.
     */
    private int currentPage = 1;

    private MenuItem menuAdd;
    private MenuItem menuDelete;
    private MenuItem menuEdit;
    private MenuItem menuFilter;

    private DisciplinaFragmentListener listener;

    public DisciplinaFragment() {
    }

    /**
     * Keeping the id in the arguments bundle lets the framework rebuild the fragment with the
     * no-arg constructor and still get the same id back.
     */
    public static DisciplinaFragment newInstance(long disciplinaId) {
        DisciplinaFragment fragment = new DisciplinaFragment();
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
            // If there are no arguments, disciplinaId stays 0 and disciplina stays null.
            disciplina = DisciplinaDao.getInstance().findWithDetails(disciplinaId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
        // callbacks.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the framework attaches the returned root
        // itself.
        binding = FragmentDisciplinaBinding.inflate(inflater, container, false);

        ((AppCompatActivity) getActivity()).setSupportActionBar(binding.toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        binding.title.setText(disciplina.getNome());

        // The child fragment manager makes the pages nested fragments owned by this one;
        // FragmentStatePagerAdapter saves and destroys the state of off-screen pages.
        binding.viewPager.setAdapter(new DisciplinaPagerAdapter(getChildFragmentManager()));
        // Tab labels come from the adapter's getPageTitle.
        binding.tabs.setupWithViewPager(binding.viewPager);
        binding.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "viewpager " + position);
                // Keeps currentPage in step with the visible tab so the menu matches it.
                currentPage = position;
                updateMenu();
            }
        });

        // Opens on Notas (index 1) when the status is FALTANDO_NOTA and on Resumo (index 0)
        // otherwise; currentPage is also set directly so updateMenu below sees the chosen tab.
        if (disciplina != null && disciplina.getStatus() == Disciplina.Status.FALTANDO_NOTA) {
            binding.viewPager.setCurrentItem(1, true);
            currentPage = 1;
        } else {
            binding.viewPager.setCurrentItem(0, true);
            currentPage = 0;
        }

        // Menu items may still be null here; onCreateOptionsMenu calls updateMenu again once they
        // exist.
        updateMenu();

        return binding.getRoot();
    }

    @Override
    public void onPause() {
        // Pairs with the register in onResume, so bus events reach this fragment only while it is
        // resumed.
        EventBus.getInstance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
    }

    /**
     * Otto subscriber for posted Disciplina objects, such as the one
     * DisciplinaResumoFragment.refresh posts after reloading; later dialogs use the replaced
     * instance's getMyid.
     */
    @com.squareup.otto.Subscribe
    public void updateDisciplina(Disciplina disciplina) {
        this.disciplina = disciplina;
        binding.title.setText(this.disciplina.getNome());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here; items are looked up in the menu the host built, so any of them
        // can be null.
        menuAdd = menu.findItem(R.id.menu_add);
        menuEdit = menu.findItem(R.id.menu_edit);
        menuDelete = menu.findItem(R.id.menu_delete);
        menuFilter = menu.findItem(R.id.action_filter);

        updateMenu();
    }

    /**
     * Example: on tab 3 filter shows and delete hides; on tab 0 delete shows and filter hides; on
     * tabs 1 and 2 both hide. menuAdd and menuEdit are left as they are.
     */
    private void updateMenu() {
        if (menuFilter != null) {
            menuFilter.setVisible(currentPage == 3);
        }

        if (menuDelete != null) {
            menuDelete.setVisible(currentPage == 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both actions open the event editor for this disciplina, differing only in the
            // withNote flag.
            case R.id.action_with_note:
                showNotaDialog(true);
                return true;
            case R.id.action_without_note:
                showNotaDialog(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showNotaDialog(boolean withNote) {
        // Shown through the child fragment manager so the dialog belongs to this fragment.
        FragmentManager fm = getChildFragmentManager();
        EventEditFragment dialogFragment = EventEditFragment.newInstance(disciplina.getMyid(), withNote);
        dialogFragment.show(fm, EventEditFragment.TAG);
    }

    /**
     * Reads from the DAO again on every call so the shared content reflects the latest saved data,
     * and refreshes the cached field as well.
     */
    public Intent getShareIntent() {
        disciplina = DisciplinaDao.getInstance().findWithDetails(disciplinaId);
        return disciplina.createShareIntent();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time if the host does not implement
            // DisciplinaFragmentListener.
            listener = (DisciplinaFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " deve implementar OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so it is not kept after detach.
        listener = null;
    }

    /**
     * getItem falls back to Resumo for every position except 1 to 3. Resumo is built from
     * disciplinaId, while Notas, Faltas and Eventos receive getMyid; Eventos gets it as a
     * one-element array.
     */
    class DisciplinaPagerAdapter extends FragmentStatePagerAdapter {

        private String[] titles = new String[]{"Resumo", "Notas", "Faltas", "Eventos"};

        DisciplinaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem " + position);
            switch (position) {
                case 1:
                    return NotasResumoFragment.newInstance(disciplina.getMyid());
                case 2:
                    return FaltasFragment.newInstance(disciplina.getMyid());
                case 3:
                    return EventListFragment.newInstance(new long[]{disciplina.getMyid()});
                default:
                    return DisciplinaResumoFragment.newInstance(disciplinaId);
            }
        }

        @Override
        public int getCount() {
            // The page count follows the titles array, so a new page needs both a title and a case
            // in getItem.
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    /**
     * Has no methods; its only use is the type check in onAttach.
     */
    public interface DisciplinaFragmentListener {

    }
}
