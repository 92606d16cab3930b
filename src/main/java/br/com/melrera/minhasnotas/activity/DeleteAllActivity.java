/*
 * Erases the app's stored data after the user confirms in a dialog that cannot be cancelled. The
 * negative button finishes the activity, and the positive button starts DeleteAllTask. The task
 * fetches the DAO singletons on the UI thread. In the background it first tries remote deletion
 * when an account is active, then clears the local tables one by one, publishing a label before
 * each. Each label is shown as progress text, and when the task ends a toast appears and the
 * activity finishes.
 */
package br.com.melrera.minhasnotas.activity;

import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.ProgressBinding;
import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.sync.SyncHelper;
import br.com.melrera.minhasnotas.util.AccountPrefs;
import br.com.melrera.minhasnotas.util.AppLogger;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class DeleteAllActivity extends AppCompatActivity {

    /**
     * The tag is built from the inner task class, where the only logging call is made.
     */
    private static final String TAG = AppLogger.makeLogTag(DeleteAllTask.class);
    ProgressBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.progress);

        AppUtils.setStatusBarColor(this, getResources().getColor(R.color.deep_orange_900));
        setSupportActionBar(binding.toolbarLayout.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // cancelable(false) forces a choice between the two buttons. Otherwise a dismissal would
        // leave the progress layout on screen with nothing running.
        new MaterialDialog.Builder(this)
                .title(R.string.pref_delete_all)
                .content(R.string.content_delete_all)
                .positiveText(R.string.action_delete)
                .positiveColorRes(R.color.minhasnotas_color)
                .negativeText(R.string.action_cancel)
                .negativeColorRes(R.color.abc_secondary_text_material_light)
                .cancelable(false)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        new DeleteAllTask().execute();
                    }
                })
                .show();

    }

    /**
     * The task is an inner class so that it can reach the activity's binding and finish the
     * activity. Its progress type is a String naming the data about to be deleted.
     */
    class DeleteAllTask extends AsyncTask<Void, String, Void> {

        DisciplinaDao disciplinaDao;
        NotaDao notaDao;
        HorarioDao horarioDao;
        EventDao eventDao;
        FaltaDao absenceDao;
        SemestreDao semestreDao;

        /**
         * onPreExecute runs on the UI thread before doInBackground. The DAOs are fetched here, and
         * the bar is made indeterminate because the task reports labels, not percentages.
         */
        @Override
        protected void onPreExecute() {
            disciplinaDao = DisciplinaDao.getInstance();
            eventDao = EventDao.getInstance();
            absenceDao = FaltaDao.getInstance();
            horarioDao = HorarioDao.getInstance();
            notaDao = NotaDao.getInstance();
            semestreDao = SemestreDao.getInstance();

            binding.progressBar.setIndeterminate(true);
            binding.progressText.setText("Iniciando...");

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Remote deletion only runs when an account is configured. A failure is only logged
            // and local deletion goes ahead anyway, so local data can be erased while the
            // remote copy remains.
            if (AccountPrefs.hasActiveAccount(eNotasApp.getContext())) {

                String userName = AccountPrefs.getActiveAccountName(eNotasApp.getContext());
                try {
                    publishProgress("dados remotos");
                    SyncHelper syncHelper = new SyncHelper(eNotasApp.getContext(), userName);
                    syncHelper.deleteAllRemote();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    AppLogger.logError(TAG, e.getMessage(), e);

                }
            }

            // Local deletion runs in a fixed order: horários, eventos, faltas, notas, disciplinas,
            // semestres. Each label is published just before its deleteAll, so the text names the
            // step in progress.
            publishProgress("horários");
            horarioDao.deleteAll();
            publishProgress("eventos");
            eventDao.deleteAll();
            publishProgress("faltas");
            absenceDao.deleteAll();
            publishProgress("notas");
            notaDao.deleteAll();
            publishProgress("disciplinas");
            disciplinaDao.deleteAll();
            publishProgress("semestres");
            semestreDao.deleteAll();

            return null;
        }

        /**
         * Runs on the UI thread with the values passed to publishProgress, which is why the view
         * is touched here and not in doInBackground.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            showProgress(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            showResult(aVoid);
        }

        /**
         * Each publishProgress call passes one label, so values[0] is that label. For example,
         * publishProgress("notas") shows "Excluindo notas".
         */
        protected void showProgress(String... values) {
            binding.progressText.setText("Excluindo " + values[0]);
        }

        /**
         * aVoid is always null. This runs after all local deletes, including when remote deletion
         * threw and was only logged.
         */
        protected void showResult(Void aVoid) {
            Toast.makeText(DeleteAllActivity.this, "Dados apagados", Toast.LENGTH_LONG).show();
            DeleteAllActivity.this.finish();
        }
    }
}
