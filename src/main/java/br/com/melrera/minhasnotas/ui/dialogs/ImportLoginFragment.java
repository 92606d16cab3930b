/*
 * Lets the user pick an importer type from a spinner and enter a login and password, then imports
 * a list of Disciplina in the background and passes the result to the host activity. attemptLogin
 * checks the form and starts an ImportTask. The task runs the importer off the main thread, sends
 * progress, error and vinculo-choice messages through publishProgress as String arrays tagged by
 * their first element, and marks each imported subject as new or already stored. Only one task
 * runs at a time: importTask is set when a task starts and cleared when it finishes or is
 * cancelled, and onStop cancels it. The host activity must implement ImportLoginListener, which
 * onAttach checks.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.ImportActivityBinding;
import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterFactory;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.importer.exception.VinculoImporterException;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportLoginFragment extends Fragment {

    private static final String LOG_TAG = ImportLoginFragment.class.getSimpleName();
    static String getLogTag() {
        return LOG_TAG;
    }

    ImportActivityBinding binding;

    /**
     * Cast from the activity in onAttach and cleared in onDetach; imported results reach the host
     * only while it is set.
     */
    private ImportLoginListener listener;

    public ImportLoginFragment() {
    }

    /**
     * Non-null while an import runs; attemptLogin ignores new attempts until handleResult or
     * onCancelled clears it.
     */
    private ImportTask importTask = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ImportActivityBinding.inflate(inflater, container, false);

        binding.password.setOnEditorActionListener(new TextView.OnEditorActionListener() { // definir ação para quando o usuario digita 'done' ou 'send' no campo senha
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Starts the login for the R.id.login action or IME_NULL, which is what Enter on a
                // hardware keyboard sends.
                if (actionId == R.id.login || actionId == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // populate type select
        ArrayAdapter<ImporterType> adapter = new ArrayAdapter<ImporterType>(getActivity(), android.R.layout.simple_spinner_item, ImporterType.getTypes());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.universidade.setAdapter(adapter);
        binding.universidade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter was built from getTypes(), so the position indexes that array
                // directly.
                ImporterType selectedType = ImporterType.getTypes()[position];
                // Types flagged as restricted show the info card, and tapping it opens that type's
                // message.
                if(selectedType.isRestrito()) {
                    showRestrictedButton();
                } else {
                    hideRestrictedButton();
                }
                // Fills the login with the user saved for this type; the field is left as it is
                // when nothing was saved.
                String importUser = PrefUtils.getImporterUser(getContext(), selectedType);
                if(importUser != null) {
                    binding.login.setText(importUser);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                hideRestrictedButton();
            }
        });

        // select last selected importer
        ImporterType type = PrefUtils.getImporterType(getContext());
        int sel = 0;
        if(type != null) {
            for(int i = 0; i < ImporterType.getTypes().length; i++) {
                if(ImporterType.getTypes()[i].equals(type)) {
                    sel = i;
                    break;
                }
            }
            binding.universidade.setSelection(sel);
        }

        binding.infoCard.setOnClickListener(v -> showTypeInfoDialog());

        binding.emailSignInButton.setOnClickListener(v -> attemptLogin());
        return binding.getRoot();
    }

    public void showTypeInfoDialog() {
        // getMsgRes gives the string resource shown in the dialog body.
        ImporterType type = (ImporterType) binding.universidade.getSelectedItem();
        int msgRes = type.getMsgRes();

        new MaterialDialog.Builder(getActivity())
                .title(android.R.string.dialog_alert_title)
                .content(msgRes)
                .positiveText(android.R.string.ok)
                .show();
    }

    private void showRestrictedButton() {
        binding.infoCard.setVisibility(View.VISIBLE);
    }

    private void hideRestrictedButton() {
        binding.infoCard.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the options menu that holds the help action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.import_login, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.help)
                    .content(R.string.help_content)
                    .positiveText(android.R.string.ok)
                    .positiveColorRes(R.color.blue_accent)
                    .show();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a readable message when the host lacks the listener.
            listener = (ImportLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImportLoginListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // After cancel, AsyncTask calls onCancelled on the main thread instead of onPostExecute,
        // and that clears importTask and restores the form.
        if (importTask != null) {
            importTask.cancel(true);
        }
    }

    /**
     * Attempts to import using the credentials in the login form.
     * If there are form errors (invalid password, missing fields), the
     * errors are presented and no import is started.
     */
    public void attemptLogin() {
        // Blocks a second import while one is running.
        if (importTask != null) {
            return;
        }

        // Reset errors.
        binding.login.setError(null);
        binding.password.setError(null);

        // Store values at the time of the login attempt.
        String login = binding.login.getText().toString();
        String password = binding.password.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isValidPassword(password)) {
            showFieldError(binding.password, getString(R.string.error_invalid_password));
            focusView = binding.password;
            cancel = true;
        }

        // Check that login and password were filled in.
        if (TextUtils.isEmpty(login)) {
            showFieldError(binding.login, getString(R.string.error_field_required));
            focusView = binding.login;
            cancel = true;
        } else if(TextUtils.isEmpty(password)){
            showFieldError(binding.password, getString(R.string.error_field_required));
            focusView = binding.password;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            setLoading(true);
            hideRestrictedButton();

            if(importTask != null) {
                importTask.cancel(true);
            }
            // The first attempt passes no vinculo; if the importer then raises
            // VinculoImporterException, the user is asked to choose one and the import is retried.
            importTask = new ImportTask(login, password, null);
            importTask.execute();

            // Hides the soft keyboard from the password field's window once the import has
            // started.
            if(getActivity() != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.hideSoftInputFromWindow(binding.password.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private boolean isValidPassword(String password) {
        // Four or more characters pass, so "abcd" is accepted and "abc" is rejected.
        return password.length() > 3;
    }

    private void showFieldError(TextView target, String message) {
        target.setError(message);
    }

    /**
     * Shows a dialog to the user to select between the provided vinculos to import a course history
     * @param vinculos the vinculos to display
     */
    private void showVinculoChoice(String... vinculos) {
        // Does nothing when the fragment is detached or no options are given.
        if(getActivity() == null || vinculos == null || vinculos.length <= 0) return;

        new MaterialDialog.Builder(getActivity())
                .title(R.string.info_selecione_vinculo)
                .items(vinculos)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
                        // retry login with the selection
                        setLoading(true);

                        if(importTask != null) {
                            importTask.cancel(true);
                        }
                        importTask = new ImportTask(binding.login.getText().toString(), binding.password.getText().toString(), vinculos[which]);
                        importTask.execute();
                    }
                })
                .show();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void setLoading(final boolean show) {
        // Each view is null-checked before it is toggled; the progress views and the form are
        // always set to opposite visibility.
        if (binding.loginProgress != null) {
            binding.loginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if(binding.progressText != null) {
            binding.progressText.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (binding.loginForm != null) {
            binding.loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Asynchronous task that logs in and imports the course history.
     */
    public class ImportTask extends AsyncTask<Void, Object, Pair<Boolean, List<Pair<Boolean, Disciplina>>>> implements Importer.ImporterCallback {

        private final String login;
        private final String password;
        private final String vinculo;

        Handler handler;
        Context context;

        ImporterType importerType;

        /**
         * Must be built on the main thread while attached: the Handler binds to the current
         * thread's looper, and getActivity() is dereferenced for the application context used in
         * the background.
         */
        ImportTask(String login, String password, String vinculo) {
            this.login = login;
            this.password = password;
            this.vinculo = vinculo;
            this.handler = new Handler();
            this.context = getActivity().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            // The type is read on the main thread before the work starts, so changing the spinner
            // later does not affect this run.
            importerType = (ImporterType) binding.universidade.getSelectedItem();

            Answers.getInstance().logCustom(new CustomEvent("Importar Histórico")
                    .putCustomAttribute("Universidade",importerType.toString()));
        }

        @Override
        protected Pair<Boolean, List<Pair<Boolean, Disciplina>>> doInBackground(Void... params) {
            // A task cancelled before it starts returns null; because it is cancelled,
            // onPostExecute is skipped and handleResult never receives that null.
            if(isCancelled()) { return null; }

            List<Pair<Boolean, Disciplina>> result = null;

            try {
                Importer importer = ImporterFactory.createImporter(importerType, this);
                List<Disciplina> importedDisciplinas = importer.importDisciplinas(context, login, password, vinculo);

                result = new ArrayList<>();
                // Sorts in descending semestre order because rhs is compared with lhs, so the
                // largest semestre values come first.
                Collections.sort(importedDisciplinas, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareBySemestre((Disciplina) lhs, (Disciplina) rhs);
                    }

                    private int compareBySemestre(Disciplina lhs, Disciplina rhs) {
                        return rhs.getSemestre().compareTo(lhs.getSemestre());
                    }
                });

                for(Disciplina disciplina : importedDisciplinas) {
                    // Verifica se disciplina com o mesmo nome existe no mesmo semestre.
                    Map<String, String> whereSemestre = new HashMap<>();
                    whereSemestre.put("nome", disciplina.getNome());
                    List<Disciplina> disciplinas = DisciplinaDao.getInstance().findByFields(whereSemestre);
                    boolean novo = true;
                    if(disciplinas != null && !disciplinas.isEmpty()) {
                        for(Disciplina existing : disciplinas) {
                            if(disciplina.getSemestre().equals(existing.getSemestre())) {
                                novo = false;
                                break;
                            }
                        }
                    }
                    // A true flag means the subject is not yet stored, and its position is later
                    // preselected.
                    result.add(new Pair<>(novo, disciplina));
                }
            } catch (VinculoImporterException e) {
                // Builds the tag followed by each option, so options A and B give {"VINCULO", "A",
                // "B"}.
                String[] msgs = new String[e.getVinculos().size() + 1];
                msgs[0] = "VINCULO";
                for (int i = 0; i < e.getVinculos().size(); i++) {
                    msgs[i+1] = e.getVinculos().get(i);
                }
                publishProgress((Object[]) msgs);
                // Failure returns false, and handleResult reads the list only on success.
                return new Pair<>(false, result);
            } catch (ImporterException e) {
                // The exception message at index 1 is later shown as a toast.
                publishProgress((Object[]) new String[]{"ERROR", e.getMessage()});
                Log.e(getLogTag(), e.getMessage(), e);
                return new Pair<>(false, result);
            }

            return new Pair<>(true, result);
        }

        protected void onProgressUpdate(Object... messages) {
            // The cast holds because every publishProgress call in this task passes a String[].
            handleProgressMessage((String[]) messages);
        }

        @Override
        protected void onPostExecute(final Pair<Boolean, List<Pair<Boolean, Disciplina>>> result) {
            handleResult(result);
        }

        @Override
        protected void onCancelled() {
            // Clears the running state so a new attempt can start, and brings back the form.
            importTask = null;
            setLoading(false);
        }

        @Override
        public void onProgress(String message) {
            // Called by the importer during doInBackground; publishProgress delivers the text to
            // onProgressUpdate on the main thread.
            publishProgress((Object[]) new String[]{"PROGRESS", message});
        }

        protected void handleProgressMessage(final String... messages) {
            // Dispatches on the tag at index 0; unknown tags are ignored.
            switch(messages[0]) {
                case "ERROR":
                    if(handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, messages[1], Toast.LENGTH_LONG).show();
                            }
                        });
                    break;
                case "VINCULO":
                    // Drops the tag and offers the remaining elements as choices.
                    showVinculoChoice(Arrays.copyOfRange(messages, 1, messages.length));
                    break;
                case "PROGRESS":
                    if(binding.progressText != null)
                        binding.progressText.setText(messages[1]);
                    break;
            }
        }

        protected void handleResult(final Pair<Boolean, List<Pair<Boolean, Disciplina>>> result) {
            // Ignores the result of a task that was cancelled after its work had finished.
            if(isCancelled()) { return; }

            importTask = null;
            setLoading(false);

            // On failure only the form is restored, because the error or vinculo choice was
            // already handled through progress messages.
            if (result.first) { // sucesso
                if(listener != null) {
                    List<Disciplina> importedDisciplinas = new ArrayList<>();
                    List<Integer> positionsToSelect = new ArrayList<>();
                    // i follows each subject's position in the list: flags true, false, true give
                    // positionsToSelect 0 and 2.
                    int i = 0;
                    for(Pair<Boolean, Disciplina> p : result.second) {
                        importedDisciplinas.add(p.second);
                        if(p.first)
                            positionsToSelect.add(i);
                        ++i;
                    }

                    listener.onDisciplinasImported(importedDisciplinas, positionsToSelect);
                    ImporterType importerType = (ImporterType) binding.universidade.getSelectedItem();
                    // The type still selected in the spinner and the login in the form are passed
                    // to the host after the subjects.
                    listener.onImportTypeSelected(importerType, binding.login.getText().toString());
                }
            }
        }
    }

    /**
     * Implemented by the host activity and called only after a successful import.
     */
    public interface ImportLoginListener {
        void onImportTypeSelected(ImporterType importerType, String login); // notifica o tipo de importador que foi selecionado
        void onDisciplinasImported(List<Disciplina> disciplinas, List<Integer> positionsToSelect);
    };
}
