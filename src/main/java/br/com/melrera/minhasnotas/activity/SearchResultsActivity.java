/*
 * Shows the Disciplina records whose name matches a search query, in a list fed by a cursor
 * loader. handleIntent, called from onCreate and onNewIntent, takes the query from an
 * ACTION_SEARCH intent and starts or restarts loader 0. onCreateLoader gets the cursor from
 * DisciplinaDao.loadByNome, and onLoadFinished passes it to showSearchResults, which swaps it into
 * the adapter and sets a title with the count. Row actions from the adapter open the discipline
 * screen, an edit dialog, a grade dialog, a share chooser or a QR code dialog. onActivityResult
 * parses a barcode scan result as a list of disciplines and inserts them.
 */
package br.com.melrera.minhasnotas.activity;

import android.app.ActivityOptions;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.ListEmptyBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserException;
import br.com.melrera.minhasnotas.ui.adapter.DisciplinaCursorAdapter;
import br.com.melrera.minhasnotas.ui.dialogs.DisciplinaDialogFragment;
import br.com.melrera.minhasnotas.ui.dialogs.GradeDialogFragment;
import br.com.melrera.minhasnotas.ui.dialogs.QrCodeDialogFragment;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

public class SearchResultsActivity extends AppCompatActivity implements
        LoaderManager.LoaderCallbacks {
    private static final String TAG = SearchResultsActivity.class.getName();
    ListEmptyBinding binding;
    DisciplinaCursorAdapter adapter;
    /**
     * Set in handleIntent and read by showSearchResults to build the toolbar title.
     */
    String query;
    private IntentIntegrator scanner;

    /**
     * The callbacks interface is used raw, so the loaded data arrives as Object and is cast to
     * Cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showSearchResults(loader, (Cursor)data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_search_results);
        setSupportActionBar(binding.toolbar.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.deep_orange_900));

        // The scanner's prompt dialog takes its title, message and button labels from string
        // resources.
        scanner = new IntentIntegrator(this);
        scanner.setButtonNoByID(R.string.no);
        scanner.setButtonYesByID(R.string.yes);
        scanner.setTitleByID(R.string.barcode_title);
        scanner.setMessageByID(R.string.barcode_message);
        // Created without a cursor; rows appear once the loader delivers one to showSearchResults.
        adapter = new DisciplinaCursorAdapter(this, R.layout.list_item_disciplina, null, 0);
        adapter.setActionListener(new DisciplinaCursorAdapter.DisciplinaActionListener() {
            @Override
            public void onEdit(long id) {
                showDisciplinaDialog(id);
            }

            @Override
            public void onSend(long id) {
                showDisciplinaSummary(id);
            }

            @Override
            public void onShare(long id) {
                shareDisciplina(id);
            }

            @Override
            public void onMediaAction(long id) {
                FragmentManager manager = SearchResultsActivity.this.getSupportFragmentManager();
                // The grade dialog receives the value that getMyIdById returns for the row id, not
                // the row id itself.
                DialogFragment frag = GradeDialogFragment.newMediaFinalInstance(DisciplinaDao.getInstance().getMyIdById(id));
                frag.show(manager, GradeDialogFragment.DIALOG_TAG);
            }
        });
        // The empty header and footer views are added as non-selectable, which shifts list
        // positions; the click handler therefore uses the row id, not the position.
        binding.list.addHeaderView(new View(this), null, false);
        binding.list.addFooterView(new View(this), null, false);
        binding.list.setAdapter(adapter);
        binding.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                openDisciplina(view, id);
            }
        });
        // The adapter itself handles long presses on rows.
        binding.list.setOnItemLongClickListener(adapter);
        handleIntent(getIntent());
    }

    private void openDisciplina(final View view, long id) {
        Intent intent = new Intent(this, DisciplinaActivity.class);
        intent.putExtra("id", id);

        // From API 16 the new screen scales up from the tapped row's bounds; on older releases it
        // starts without an animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(
                    view, 0,0, view.getWidth(), view.getHeight());
            startActivity(intent, options.toBundle());
        }
        else {
            startActivity(intent);
        }
    }

    private void shareDisciplina(long idDisciplina) {
        // Loads the discipline with its details so the entity can build the share intent from
        // them.
        Disciplina disciplina = DisciplinaDao.getInstance().findWithDetails(idDisciplina);
        Intent sendIntent = disciplina.createShareIntent();
        startActivity(Intent.createChooser(sendIntent, "Compartilhar..."));
    }

    private void showDisciplinaSummary(long id) {
        // A ParserException while encoding the QR payload is shown as a toast, and no dialog is
        // opened.
        try {
            Disciplina disciplina = DisciplinaDao.getInstance().findWithDetails(id);
            QrCodeDialogFragment.newInstance(DisciplinaParser.getInstance().toQrCode(disciplina))
                    .show(getSupportFragmentManager(), QrCodeDialogFragment.class.getName());
        } catch (ParserException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void showDisciplinaDialog(long id) {
        FragmentManager manager = SearchResultsActivity.this.getSupportFragmentManager();
        DisciplinaDialogFragment frag = DisciplinaDialogFragment.newInstance(id);
        frag.show(manager, "DisciplinaDlgFragment");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return this search instead of
        // the one that launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            Bundle bundle = new Bundle();
            bundle.putString(SearchManager.QUERY, query);

            // The first search creates loader 0. Later searches restart it, because initLoader on
            // an existing loader would keep its old arguments and cursor.
            if (getSupportLoaderManager().getLoader(0) == null) {
                getSupportLoaderManager().initLoader(0, bundle, this);
            } else {
                getSupportLoaderManager().restartLoader(0, bundle, this);
            }
        }
    }

    public void showEmptyMessage(CharSequence msg) {
        binding.empty.setText(msg);
        // The empty view is attached only when a search returns no rows.
        binding.list.setEmptyView(binding.empty);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Results that do not come from the scanner give null and are ignored; if parseList
            // returns null, nothing is inserted and no toast appears.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (result != null) {
                Log.d(TAG, "scanResult " + result);
                List<Disciplina> disciplinas = DisciplinaParser.getInstance().parseList(result.getContents());

                if (disciplinas != null) {
                    for (Disciplina disciplina : disciplinas) {
                        DisciplinaDao.getInstance().insert(disciplina);
                    }
                    Toast.makeText(this, "Disciplina(s) recebida(s) com sucesso", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (ParserException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The bundle built in handleIntent supplies the search term for the name lookup.
        return DisciplinaDao.getInstance().loadByNome(args.getString(SearchManager.QUERY));
    }

    public void showSearchResults(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        String title;
        // Counts only cursor rows, not the header or footer. For the query "calc", 0 rows gives
        // "calc - Nenhuma disciplina encontrada" plus the empty message, 1 gives the singular
        // title, and 5 gives "calc - 5 encontradas".
        int count = adapter.getCount();
        if (count == 0) {
        	title = query + " - Nenhuma disciplina encontrada";
            showEmptyMessage("Nenhuma disciplina foi encontrada");
        } else if (count == 1) {
        	title = query + " - 1 disciplina encontrada";
        }
        else {
        	title = query + " - " + count + " encontradas";
        }
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onLoaderReset(@NonNull Loader loader) {
        // Drops the adapter's cursor so the list never reads a cursor the loader is about to
        // release.
        adapter.swapCursor(null);
    }
}
