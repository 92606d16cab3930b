/*
 * Runs a two-step import of Disciplina records: a login fragment is added first, and when it
 * reports a non-empty list the container is swapped for the selection fragment. The listener
 * callbacks pass data between the steps. onDisciplinasImported stores the list in a field, and
 * onImportConfirmed later reads entries from it by the confirmed indices. The confirmed import
 * replaces the screen with a progress layout and writes each chosen Disciplina and its Horario
 * rows through the DAOs in an AsyncTask, then finishes the activity. onImportTypeSelected records
 * the chosen institution in analytics.
 */
package br.com.melrera.minhasnotas.activity;

import android.content.ContentUris;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.ContainerToolbarBinding;
import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.ui.dialogs.ImportFragment;
import br.com.melrera.minhasnotas.ui.dialogs.ImportLoginFragment;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends AppCompatActivity implements ImportFragment.ImportListener,
		ImportLoginFragment.ImportLoginListener {
	/**
	 * Used as the fragment tag of the login fragment so onCreate can find it again after the
	 * activity is recreated.
	 */
	public static final String TAG = ImportActivity.class.getName();
	ContainerToolbarBinding binding;
	private ImportLoginFragment importerFragment;
	private ImportFragment disciplinaSelectionFragment;
	/**
	 * Holds the list from the last non-empty import; the import task looks entries up here by
	 * position, so the indices passed to onImportConfirmed must be positions in this list.
	 */
	private List<Disciplina> disciplinas = new ArrayList<>();
	private List<Integer> selectedIndices = new ArrayList<>();
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// carregar cores dos horários
		Horario.loadCores(this);

		// alterar cor da status bar
		AppUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.deep_orange_900));
		
		binding = DataBindingUtil.setContentView(this, R.layout.activity_basic);
		setSupportActionBar(binding.toolbar.toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		analytics = FirebaseAnalytics.getInstance(this);

		// On a fresh start the login fragment is added; after recreation the fragment manager
		// restores its fragments, so they are looked up by tag instead of adding a duplicate.
		if (savedInstanceState == null) {
			importerFragment = new ImportLoginFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, importerFragment, TAG).commit();
		} else {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);

			if (fragment != null && fragment instanceof ImportLoginFragment) {
				importerFragment = (ImportLoginFragment) fragment;
			}

			fragment = getSupportFragmentManager().findFragmentByTag(ImportFragment.TAG);

			if (fragment != null && fragment instanceof ImportFragment) {
				disciplinaSelectionFragment = (ImportFragment) fragment;

			}
		}
	}

	@Override
	public void onDisciplinasImported(final List<Disciplina> disciplinas, final List<Integer> selectedIndices) {
		// A null list is rejected, while an empty list does nothing and leaves the current
		// fragment on screen.
		if (disciplinas == null) throw new IllegalArgumentException();

		if (!disciplinas.isEmpty()) {
			setDisciplinas(disciplinas);
			setSelectedIndices(selectedIndices);

			// The list is stored before the commit, so if the commit throws IllegalStateException
			// (state already saved), the data stays and only a toast is shown.
			try {
				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.container, new ImportFragment(), ImportFragment.TAG)
						.commit();
			} catch (IllegalStateException ise) {
				Toast.makeText(eNotasApp.getContext(), R.string.msg_import_login_illegal_state, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onImportTypeSelected(final ImporterType type, final String username) {
		// Stores the username for this importer type, then records the institution both as a user
		// property and as an import_history event.
		PrefUtils.setImporterUser(this, type, username);
		analytics.setUserProperty("Instituição", type.toString());

		Bundle bundle = new Bundle();
		bundle.putString("instituicao", type.toString());
		analytics.logEvent("import_history", bundle);
	}

	@Override
	public void onImportConfirmed(final List<Integer> indices) {
		// Inflated on the UI thread before the task starts; its toolbar becomes the action bar
		// here, but the view becomes the content view only in onPreExecute.
		final View progressView = View.inflate(this, R.layout.progress, null);
		final ProgressBar progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar);
		final TextView progressText = (TextView) progressView.findViewById(R.id.progress);
		Toolbar toolbar = (Toolbar) progressView.findViewById(R.id.include_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected void onPreExecute() {
				ImportActivity.this.setContentView(progressView);
				// The maximum is the number of selected indices, matching the 1-based counts
				// published by importDisciplinas.
				progressBar.setMax(indices.size());
				progressText.setText("Importando Disciplinas...");
			}

			@Override
			protected Void doInBackground(Void... params) {
				return importDisciplinas(params);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				updateProgress(values);
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				onImportComplete(aVoid);
			}

			protected Void importDisciplinas(Void... params) {
				if (indices != null) {

					// Counts from 1 and is published before each insert; with 3 indices the bar
					// shows 1, 2, 3, so it reaches the maximum when the last insert starts.
					int progress = 1;
					// Index into Horario.HORARIO_CORES. It advances only for disciplines that
					// yield at least one Horario and wraps modulo the list size; with 4 colors,
					// the fifth such discipline gets color 0 again.
					int cor = 0;
					Uri uri;
					List<Horario> horarios;

					for (int index : indices) {
						publishProgress(progress, indices.size());

						Disciplina disciplina = ImportActivity.this.disciplinas.get(index);
						uri = DisciplinaDao.getInstance().insert(disciplina);
						// The row id from insert is copied onto the entity and reused for the
						// follow-up updates. A final grade of -1 is not written.
						disciplina.setId(ContentUris.parseId(uri));

						if (disciplina.getMediaFinal() != -1) {
							DisciplinaDao.getInstance().updateMediaFinal(ContentUris.parseId(uri), disciplina.getMediaFinal());
						}

						// Status flags are applied as separate DAO updates on the new row, after
						// the insert.
						if (disciplina.getStatus() == Disciplina.Status.REPROVADO_POR_FALTA) {
							DisciplinaDao.getInstance().markReprovadoPorFalta(ContentUris.parseId(uri));
						}

						if (disciplina.getStatus() == Disciplina.Status.TRANCADA) {
							DisciplinaDao.getInstance().markTrancada(ContentUris.parseId(uri));
						}

						horarios = disciplina.extractHorarios();

						// Every Horario of one discipline gets the same color; insertIfNew decides
						// whether a row is actually written.
						for (Horario horario : horarios) {
							horario.setColor(Horario.HORARIO_CORES.get(cor));
							HorarioDao.getInstance().insertIfNew(horario);
						}

						if (!horarios.isEmpty()) {
							cor++;
							cor = cor % Horario.HORARIO_CORES.size();
						}

						progress++;
					}
				}
				// onPostExecute runs whether or not indices was null, so the activity finishes in
				// both cases.
				return null;
			}

			protected void updateProgress(Integer... values) {
				// values[0] is the current count and values[1] is the total; both fill the
				// msg_importando_disciplinas format.
				progressBar.setProgress(values[0]);
				Context context = progressText.getContext();
				CharSequence text = context.getString(R.string.msg_importando_disciplinas, values[0], values[1]);
				progressText.setText(text);
			}

			protected void onImportComplete(Void aVoid) {
				Toast.makeText(ImportActivity.this, "Disciplinas importadas", Toast.LENGTH_LONG).show();
				// Runs on the UI thread after all inserts are done, so the activity closes only
				// once the data is written.
				ImportActivity.this.finish();
			}
		}.execute();
	}

	public List<Disciplina> getDisciplinas() {
		return disciplinas;
	}

	public void setDisciplinas(List<Disciplina> disciplinas) {
		this.disciplinas = disciplinas;
	}

	public List<Integer> getSelectedIndices() {
		return selectedIndices;
	}

	public void setSelectedIndices(List<Integer> selectedIndices) {
		this.selectedIndices = selectedIndices;
	}
}
