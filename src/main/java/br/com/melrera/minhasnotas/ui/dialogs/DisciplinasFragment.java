/*
 * Shows the courses of one chosen semester, in a grid on tablets or in landscape and in a single
 * list otherwise, with the action bar's dropdown used to pick the semester. Two loaders drive it.
 * Loader 1 loads the active semesters into semestreAdapter. When a dropdown item is selected,
 * loader 0 is started or restarted with that semester's myid, and its cursor fills
 * disciplinaAdapter. onResume reloads loader 1 each time, and the chosen semester id is kept
 * across recreation through the saved-state bundle. A floating button offers three ways to add a
 * course, and each list item can be opened, edited, shared, shown as a QR code or have its final
 * grade edited.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.SemestresBinding;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.activity.DisciplinaDialogActivity;
import br.com.melrera.minhasnotas.activity.ImportActivity;
import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserException;
import br.com.melrera.minhasnotas.ui.adapter.DisciplinaAdapter;
import br.com.melrera.minhasnotas.ui.adapter.TitleCursorAdapter;
import br.com.melrera.minhasnotas.ui.scroll.ScrollDirectionListener;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.itemdecoration.recyclerview.spacing.grid.GridSpacingDecoration;
import com.itemdecoration.recyclerview.spacing.linear.SpaceItemDecoration;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Lista as disciplinas do semestre selecionado
 */
public class DisciplinasFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener {

    public final static String TAG = DisciplinasFragment.class.getSimpleName();

    // Data binding
    SemestresBinding binding;

    /**
     * Backs the action bar dropdown; it has no data until loader 1 finishes and hands its cursor
     * over in onLoadFinished.
     */
    private TitleCursorAdapter semestreAdapter;
    private DisciplinaAdapter disciplinaAdapter;
    /**
     * Both flags come from boolean resources. isLandscape picks the dropdown layout, whether the
     * title shows beside the dropdown, and the grid. isTablet also picks the grid and decides
     * between dialog fragments and dialog activities.
     */
    boolean isLandscape;
    boolean isTablet;

    /**
     * Created in onActivityCreated and used by scanBarcode.
     */
    private com.google.zxing.integration.android.IntentIntegrator scanner;

    /**
     * Row id of the selected dropdown item; 0 means nothing is selected yet, and only a nonzero
     * value is saved under "semestre_selecionado".
     */
    long semestreId;
    /**
     * Dropdown position last selected; showSemestreNavigation resets it to 0 when it falls past
     * the end of the list.
     */
    int selectedPosition;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isLandscape = getResources().getBoolean(R.bool.landscape);
        isTablet = getResources().getBoolean(R.bool.tablet);

        // The default of 0 on a fresh bundle keeps the "nothing selected" meaning that
        // onSaveInstanceState and showSemestreNavigation test for.
        if(savedInstanceState != null) {
            semestreId = savedInstanceState.getLong("semestre_selecionado", 0);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_disciplinas, container, false);

        // The empty view stays hidden until a loader reports its result.
        binding.setShowEmpty(false);

        binding.icAdd.fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        showAddOptions();
                    }
                });

        PrefUtils.loadGradeSettings(getContext());

        // Landscape uses the platform's plain dropdown row; other orientations use the
        // title/subtitle row.
        semestreAdapter = new TitleCursorAdapter(
                getContext(),
                "Disciplinas",
                (isLandscape ? android.R.layout.simple_spinner_dropdown_item : R.layout.dropdown_title_subtitle),
                0);

        // setupAdapter must come first, because setupRecyclerView attaches disciplinaAdapter to
        // the list.
        setupAdapter();
        setupRecyclerView();

        return binding.getRoot();
    }

    /**
     * Routes each item action to a method of this fragment. onEditMedia first turns the row id
     * into the course's myid through DisciplinaDao, because the grade dialog is built from that
     * id.
     */
    protected void setupAdapter() {
        disciplinaAdapter = new DisciplinaAdapter(
        new DisciplinaAdapter.OnDisciplinaActionListener() {
            @Override
            public void onItemClick(View itemView, long disciplinaId) {
                openDisciplina(itemView, disciplinaId);
            }

            @Override
            public void onEdit(long disciplinaId) {
                openEditDisciplinaDialog(disciplinaId);
            }

            @Override
            public void onSend(long disciplinaId) {
                showDisciplinaQrCode(disciplinaId);
            }

            @Override
            public void onShare(long disciplinaId) {
                shareDisciplina(disciplinaId);
            }

            @Override
            public void onEditMedia(long disciplinaId) {
                FragmentManager fm = getFragmentManager();
                GradeDialogFragment dialog = GradeDialogFragment.
                        newMediaFinalInstance(DisciplinaDao.getInstance().getMyIdById(disciplinaId));
                dialog.show(fm, GradeDialogFragment.DIALOG_TAG);
            }
        });
    }

    /**
     * Spacing comes from margin_top for both layouts. In the grid it is spread by
     * GridSpacingDecoration over the num_columns columns. The scroll listener hides the button
     * while scrolling down and brings it back when scrolling up.
     */
    private void setupRecyclerView() {
        int spacing = getResources().getDimensionPixelOffset(R.dimen.margin_top);
        if (isTablet || isLandscape) {
            // Mostra as disciplinas em colunas
            int numColumns = getResources().getInteger(R.integer.num_columns);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
            GridSpacingDecoration decoration =
                    new GridSpacingDecoration(spacing, numColumns);
            binding.semestresList.addItemDecoration(decoration);
            binding.semestresList.setLayoutManager(layoutManager);
        } else {
            // Mostra as disciplinas em 1 lista
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(OrientationHelper.VERTICAL);
            binding.semestresList.addItemDecoration(new SpaceItemDecoration(spacing));
            binding.semestresList.setLayoutManager(layoutManager);
        }
        binding.semestresList.setAdapter(disciplinaAdapter);

        binding.semestresList.addOnScrollListener(new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                hideFab();
            }
            @Override
            public void onScrollUp() {
                showFab();
            }
        });
    }

    protected void showFab() {
        ObjectAnimator.ofFloat(binding.icAdd.fab, "translationY", 0).start();
    }

    protected void hideFab() {
        // Moves the button down by twice its size, e.g. 112 px for a 56 px button; showFab
        // animates it back to 0.
        ObjectAnimator.ofFloat(binding.icAdd.fab, "translationY", 2 * getResources().getDimensionPixelOffset(R.dimen.btn_fab_size)).start();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped for 0, so a restored bundle without the key reads back as 0 in onCreate.
        if (semestreId != 0) {
            outState.putLong("semestre_selecionado", semestreId);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // The integrator is bound to the hosting activity; the four strings label the yes/no
        // prompt it can show.
        scanner = new com.google.zxing.integration.android.IntentIntegrator(getActivity());
        scanner.setButtonNoByID(R.string.no);
        scanner.setButtonYesByID(R.string.yes);
        scanner.setTitleByID(R.string.barcode_title);
        scanner.setMessageByID(R.string.barcode_message);
    }

    /**
     * Runs only when the bar is not yet in list mode, so later results of loader 1 do not reset
     * the selection. Restore example: if semestreId 42 is at position 3, position 3 is selected.
     * If 42 is gone (-1), the previous position is kept. If that position is 5 but only 4
     * semesters remain, position 0 is used.
     */
    private void showSemestreNavigation() {
        if (getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {

            getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            getSupportActionBar().setDisplayShowTitleEnabled(isLandscape);
            getSupportActionBar().setListNavigationCallbacks(semestreAdapter, DisciplinasFragment.this);

            Log.d(TAG, "configListNavigation semestreId " +semestreId);
            if(semestreId != 0) {
                int position = semestreAdapter.getPositionForId(semestreId);

                Log.d(TAG, "configListNavigation position restore " +position);

                selectedPosition = (position == -1 ? selectedPosition : position);
            }

            if (selectedPosition >= semestreAdapter.getCount()) {
                selectedPosition = 0;
            }

            Log.d(TAG, "configListNavigation positionSelected " + selectedPosition);

            getSupportActionBar().setSelectedNavigationItem(selectedPosition);
        }
    }
    /**
     * Used when there are no semesters. Leaving list mode here is what lets showSemestreNavigation
     * install the dropdown again once semesters exist.
     */
    private void hideSemestreNavigation() {
        Log.d(TAG, "configNoneNavigation");
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * The new screen scales up from the tapped item's bounds. DisciplinaActivity receives the id
     * under "id", while the edit screens use "_id".
     */
    private void openDisciplina(View itemView, long disciplinaId) {
        Intent intent = new Intent(getActivity(), DisciplinaActivity.class);
        intent.putExtra("id", disciplinaId);

        Bundle options = ActivityOptionsCompat.makeScaleUpAnimation(itemView,
                0, 0,
                itemView.getWidth(), itemView.getHeight()).toBundle();

        ActivityCompat.startActivity(getActivity(), intent, options);
    }

    /**
     * The position of the tapped item picks the action: 0 opens the manual form, 1 starts the QR
     * scan, and 2 opens the import screen.
     */
    public void showAddOptions() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.action_new_disciplina)
                .items(new String[]{"Manualmente", "QR-Code", "Importar"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        switch (which) {
                            case 0:
                                openNewDisciplinaDialog();
                                break;
                            case 1:
                                scanBarcode();
                                break;

                            case 2:
                                startActivity(new Intent(getActivity(), ImportActivity.class));
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // NotFoundException and NullPointerException from the menu or search view are logged and
        // reported, so a missing view does not stop the action bar title being set below.
        try {
            // Inflar o menu; isso adiciona itens da barra de ação, se estiver presente.
            inflater.inflate(R.menu.main, menu);

            // Get the SearchView and set the searchable configuration
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            // The search service comes from the application context, but the searchable info comes
            // from the hosting activity's component.
            SearchManager searchManager = (SearchManager) eNotasApp.getInstance().getSystemService(Context.SEARCH_SERVICE);
            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            styleSearchView(searchView);
            styleSearchIcons(searchView);
        } catch (Resources.NotFoundException | NullPointerException ex) {
            ex.printStackTrace();
            Crashlytics.getInstance().core.logException(ex);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.disciplinas);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader 1 carrega os semestres
        initOrRestartLoader(1);
    }

    private void styleSearchView(SearchView searchView) {
        EditText searchTextView = (EditText) searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(getResources().getColor(R.color.stroke));
        searchTextView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchTextView.setHintTextColor(getResources().getColor(R.color.stroke));

        // The span below covers index 1 only, so one space is swapped for the icon and the other
        // two pad it from the text.
        SpannableStringBuilder hint = new SpannableStringBuilder("   "); // for the icon
        hint.append("Digite algo para pesquisar");

        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_24dp);
        // The icon is a square 1.25 times the text size, e.g. 20 px for 16 px text.
        int textSize = (int) (searchTextView.getTextSize() * 1.25);
        searchIcon.setBounds(0, 0, textSize, textSize);

        hint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        searchTextView.setHint(hint);

        // Replaces the background of the search field's plate with the search text-field drawable.
        View plateView = searchView.findViewById(R.id.search_plate);
        plateView.setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
    }

    /**
     * Puts the app's own icons on the clear and magnifier buttons.
     */
    private void styleSearchIcons(SearchView searchView) {
        ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeButton.setImageResource(R.drawable.ic_clear_24dp);

        ImageView searchMagIcon = (ImageView) searchView.findViewById(R.id.search_mag_icon);
        searchMagIcon.setImageResource(R.drawable.ic_search_24dp);
    }

    private void scanBarcode() {
        // scanner is built only in onActivityCreated, so this must not run before that.
        scanner.initiateScan();
    }

    /**
     * Tablets show the form as a dialog over this screen, using the child fragment manager; phones
     * open a separate activity.
     */
    private void openNewDisciplinaDialog() {
        if (isTablet) {
            FragmentManager fm = getChildFragmentManager();
            DisciplinaDialogFragment dialog = DisciplinaDialogFragment.create();
            dialog.show(fm, "DisciplinaDlgFragment");
        } else {
            startActivity(new Intent(getActivity(), DisciplinaDialogActivity.class));
        }
    }

    /**
     * Tablets get the id through DisciplinaDialogFragment.newInstance; phones get it as the "_id"
     * extra.
     */
    private void openEditDisciplinaDialog(long disciplinaId) {
        if (isTablet) {
            FragmentManager fm = getFragmentManager();
            DisciplinaDialogFragment dialog = DisciplinaDialogFragment.newInstance(disciplinaId);
            dialog.show(fm, "DisciplinaDlgFragment");
        } else {
            Intent intent = new Intent(getActivity(), DisciplinaDialogActivity.class);
            intent.putExtra("_id", disciplinaId);
            startActivity(intent);
        }
    }

    /**
     * The course is loaded with its details so its own share intent can be built, then shown
     * through a chooser.
     */
    private void shareDisciplina(long disciplinaId) {
        Intent intent = DisciplinaDao.getInstance().findWithDetails(disciplinaId).createShareIntent();
        startActivity(Intent.createChooser(intent, "Compartilhar..."));
    }

    /**
     * The course is turned into QR text by DisciplinaParser. If parsing fails, only the exception
     * message is shown in a long toast, and no dialog opens.
     */
    private void showDisciplinaQrCode(long disciplinaId) {
        try {
            Disciplina disciplina = DisciplinaDao.getInstance().findWithDetails(disciplinaId);

            String code = DisciplinaParser.getInstance().toQrCode(disciplina);
            QrCodeDialogFragment.newInstance(code)
                    .show(getFragmentManager(), QrCodeDialogFragment.class.getName());
        } catch (ParserException ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // Loader 0: disciplinas do semestre; loader 1: semestres
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Example: id 1 gives the active semesters. Id 0 with a "semestre" argument gives that
        // semester's courses. Any other id, or 0 without the argument, falls through to the
        // active-course loader.
        Log.d(TAG, "onCreateLoader " + id + " semestreId " + semestreId + " this " + DisciplinasFragment.this);

        switch (id) {
            case 1:
                return SemestreDao.getInstance().createActiveLoader(false);
            case 0:
                if (args != null && args.containsKey("semestre")) {
                    long semestre = args.getLong("semestre");
                    return DisciplinaDao.getInstance().loadBySemestre(semestre);
                }
        }
        return DisciplinaDao.getInstance().createActiveLoader(false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished " + loader.getId() + " semestreId " + semestreId + " this " + DisciplinasFragment.this);
        // Any loader other than 1 is treated as course data, and the empty view follows whether
        // the adapter has zero items.
        if(loader.getId() != 1) {
            disciplinaAdapter.setCursor(data);
            binding.setShowEmpty((disciplinaAdapter.getItemCount() == 0));
        } else {
            semestreAdapter.changeCursor(data);
            // With no semesters the empty view is forced on and the dropdown removed. Otherwise
            // showSemestreNavigation acts only on the first switch into list mode.
            if (semestreAdapter.isEmpty()) {
                binding.setShowEmpty(true);
                hideSemestreNavigation();
            } else {
                showSemestreNavigation();
            }
        }

        // Applies the showEmpty change now instead of on the next frame.
        binding.executePendingBindings();
    }

    /**
     * initLoader alone would hand back an existing loader's last result, so an existing loader is
     * restarted to force a new query.
     */
    private void initOrRestartLoader(int id) {
        Log.d(TAG, "initLoader " + id);

        Loader loader = getLoaderManager().getLoader(id);
        if(loader == null) {
            getLoaderManager().initLoader(id, null, this);
        } else {
            getLoaderManager().restartLoader(id, null, this);
        }
    }

    // Removes references to the CursorAdapter you're using to
    // display the data you provided.
    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        Log.d(TAG, "onLoaderReset " + loader.getId());
        // Drops the cursor each adapter holds so none is used after the loader releases it;
        // swapCursor does not close the old cursor.
        if(loader.getId() != 1) {
            disciplinaAdapter.setCursor(null);
        } else {
            semestreAdapter.swapCursor(null);
        }

    }

    /**
     * Stores both position and id for later restore. It then looks up the Semestre and passes its
     * myid, not the dropdown row id, as the "semestre" argument of loader 0. Restarting an
     * existing loader 0 is what makes a new selection load new rows. The button is shown again
     * because scrolling may have hidden it, and returning true marks the event handled.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        selectedPosition = itemPosition;

        Log.d(TAG, "onNavigationSelected positionSelected "+ selectedPosition);

        // Store item ID
        semestreId = itemId;

        Log.d(TAG, "onNavigationSelected semestreId "+ semestreId);

        Semestre semestre = SemestreDao.getInstance().findById(semestreId);

        Bundle params = new Bundle();
        params.putLong("semestre", semestre.getMyid());

        Log.d(TAG, "+++ Calling initLoader()! +++");

        Loader loader = getLoaderManager().getLoader(0);
        if(loader == null) {
            Log.d(TAG, "+++ Initializing the new Loader... +++");
            getLoaderManager().initLoader(0, params, this);
        } else {
            Log.d(TAG, "+++ Reconnecting with existing Loader (id '1')... +++");
            getLoaderManager().restartLoader(0, params, this);
        }

        showFab();

        return true;
    }

    /**
     * Every action bar call in this fragment goes through this lookup on the hosting activity.
     */
    private ActionBar getSupportActionBar() {
        return AppUtils.getActionBarOf(getActivity());
    }
}
