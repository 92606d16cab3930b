/*
 * Shows a form dialog for a grade's title and value and, when the subject uses weights, its
 * maximum and weight, then on save creates or updates a Nota or stores the subject's final
 * average. A factory picks the mode: a new grade for a subject, editing an existing Nota whose id
 * goes in the arguments, or entering the final average. onCreate loads the Nota and Disciplina,
 * onCreateDialog binds the input fields and then calls populateFields, and the Save button runs
 * the Saripaar validator, whose success reaches onSucceeded. onCreate must run before
 * onCreateDialog because populateFields reads disciplina. New and edited grades are announced by
 * posting an UpdateNotaEvent on the app's EventBus.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.databinding.DialogNotaBinding;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.ValidationFeedback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Required;

public class GradeDialogFragment extends DialogFragment implements ValidationFeedback.ValidationCallback {

    public static final String DIALOG_TAG = GradeDialogFragment.class.getSimpleName();

    /**
     * The Validator built in onCreate reads these annotations; order sets the sequence of checks,
     * and gt = 0 with lt = 101 accepts whole numbers from 1 to 100.
     */
    @Required(messageResId = R.string.campo_obrigatorio, order = 1)
    EditText tituloInput;
    @NumberRule(messageResId = R.string.nota_max_invalida, gt = 0, lt = 101, type = NumberRule.NumberType.INTEGER, order = 2)
    EditText maxInput;
    /**
     * This rule only checks that the text is a double; the upper bound is the max value, which
     * onSucceeded compares against after also checking for empty text.
     */
    @NumberRule(messageResId = R.string.nota_invalida, type = NumberRule.NumberType.DOUBLE, order = 3)
    EditText valorInput;
    @NumberRule(messageResId = R.string.qtde_invalida, gt = 0, lt = 101, type = NumberRule.NumberType.INTEGER, order = 4)
    EditText pesoInput;

    DialogNotaBinding binding;

    Validator validator;
    /**
     * Database key of the subject; it comes from a factory, from the edited Nota in onCreate, or
     * from saved state.
     */
    long disciplinaMyId;
    Disciplina disciplina;
    /**
     * Marks a final-exam grade: the title is fixed and the row is inserted through insertFinal.
     */
    boolean provaFinal;
    /**
     * When set, the dialog edits the subject's final average instead of a Nota.
     */
    boolean mediaFinal;
    /**
     * Computed in populateFields; it decides whether the weight and max fields are shown and
     * whether onSucceeded stores them.
     */
    boolean usaPeso;
    /**
     * Non-null only in edit mode.
     */
    Nota nota;

    /**
     * The values go into fields, not arguments, so after recreation they come back only through
     * onSaveInstanceState.
     */
    public static GradeDialogFragment newInstance(long disciplinaMyId, boolean provaFinal) {
        GradeDialogFragment fragment = new GradeDialogFragment();
        fragment.disciplinaMyId = disciplinaMyId;
        fragment.provaFinal = provaFinal;
        return fragment;
    }

    public static GradeDialogFragment newInstanceForNota(Nota nota, boolean provaFinal) {
        GradeDialogFragment fragment = new GradeDialogFragment();
        Bundle args = new Bundle();
        // Edit mode passes only the nota id. onCreate reloads the nota and takes disciplinaMyId
        // from it.
        args.putLong("notaId", nota.getId());
        fragment.setArguments(args);

        fragment.provaFinal = provaFinal;
        return fragment;
    }

    /**
     * provaFinal stays false, so the mediaFinal branch in populateFields applies.
     */
    public static GradeDialogFragment newMediaFinalInstance(long disciplinaMyId) {
        GradeDialogFragment fragment = new GradeDialogFragment();
        fragment.disciplinaMyId = disciplinaMyId;
        fragment.mediaFinal = true;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read before the arguments, so in edit mode the Nota's own subject id
        // replaces the saved one.
        if(savedInstanceState != null) {
            disciplinaMyId = savedInstanceState.getLong("disciplina", 0);
            provaFinal = savedInstanceState.getBoolean("provaFinal");
            mediaFinal = savedInstanceState.getBoolean("mediaFinal");
        }
        if(getArguments() != null) {
            long notaId = getArguments().getLong("notaId");
            // getLong returns 0 when the key is absent, so a positive id is what marks edit mode.
            if(notaId > 0) {
                nota = NotaDao.getInstance().getWithEvent(notaId);
                disciplinaMyId = nota.getId_disciplina();
            }
        }
        // Loaded with details because populateFields reads the weight sum, the count of existing
        // grades and the final average.
        disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);

        // The listener adapts the validation results to ValidationCallback, so onSucceeded runs
        // only after every annotated rule passes.
        validator = new Validator(this);
        validator.setValidationListener(ValidationFeedback.forListener(this));
    }

    public void populateFields() {
        // Grade text is capped at four characters, for example "9.75".
        valorInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});

        AppUtils.addErrorClearer(valorInput);
        AppUtils.addErrorClearer(tituloInput);

        // se for edição
        if(nota != null) {
            tituloInput.setText(nota.getTitulo());
            // notas
            pesoInput.setText(String.valueOf(nota.getPeso()));
            pesoInput.setHint("1 - " + disciplina.getSomaPesos());

            // Exactly 10.0 is shown as "10" so it fits the length filter; other values use
            // String.valueOf, for example 7.5 gives "7.5".
            String valorText = (nota.getValor() == 10.0d) ? "10" : String.valueOf(nota.getValor());
            valorInput.setText(valorText);
        } else {
            // A new grade's default title counts the existing grades: with 3 stored, nextCount is
            // 4 and nota_x is formatted with 4.
            int nextCount = disciplina.getQuantidadeNotasExistentes() + 1;
            tituloInput.setText(getString(R.string.nota_x, nextCount));
        }

        usaPeso = disciplina.hasPeso() && !provaFinal && !mediaFinal;
        binding.setVisible(usaPeso);

        // separar nota feita na prova da pontuacao maxima que se pode ter na prova;
        if(usaPeso) {
            valorInput.setHint("0 - Máx");
            if(nota != null) {
                // The stored max is a double, but the field is validated as an integer, so it is
                // truncated, for example 10.0 becomes "10".
                maxInput.setText(String.valueOf((int) nota.getValorMax()));
            }
        }

        // faz o edit text já get focus e abrir o teclado para comecarem a digitar a nota
        valorInput.requestFocus();

        // The final modes run after the edit/new branch, so their fixed titles overwrite any
        // loaded or default title and the title cannot be edited.
        if(provaFinal) {
            tituloInput.setText("Prova Final");
            tituloInput.setEnabled(false);
            valorInput.requestFocus();
        } else if(mediaFinal) {
            tituloInput.setText("Média Final");
            tituloInput.setEnabled(false);
            valorInput.requestFocus();

            // -1 means no final average is stored yet, and the field is left empty.
            if(disciplina.getMediaFinal() != -1) {
                valorInput.setText(String.valueOf(disciplina.getMediaFinal()));
            }
        }
    }

    @Override
    public void onSucceeded() {
        // Empty grade text is rejected here with the required-field message.
        if(TextUtils.isEmpty(valorInput.getText().toString().trim())) {
            ValidationFeedback.showError(valorInput, getString(R.string.campo_obrigatorio));
            return;
        }

        double valor = Double.parseDouble(valorInput.getText().toString().trim());
        // The integer max is widened so the grade can be compared with it: 8.5 against 10 passes,
        // 11 is rejected.
        double maxvalue = Integer.parseInt(maxInput.getText().toString());
        // Weight defaults to 1 and is stored only when usaPeso is set.
        int pesoValor = 1;
        if (usaPeso) {
            pesoValor = Integer.parseInt(pesoInput.getText().toString().trim());
        }

        if(valor > maxvalue) {
            ValidationFeedback.showError(valorInput, getString(R.string.nota_invalida));
            return;
        }

        UpdateNotaEvent event = new UpdateNotaEvent();
        // Final-average mode writes straight to the subject and closes without posting an event.
        if(mediaFinal) { // se estiver definindo a media final
            DisciplinaDao.getInstance().updateMediaFinal(disciplina.getId(), valor);
            dismiss();
            return;
        } else if(nota == null) {
            // Create new Nota with given fields
            Nota newNota = new Nota();
            newNota.setTitulo(tituloInput.getText().toString());
            newNota.setValor(valor);
            if (usaPeso) {
                newNota.setPeso(pesoValor);
                newNota.setValorMax(maxvalue);
            }
            newNota.setId_disciplina(this.disciplinaMyId);
            Uri notaUri;
            // Final-exam grades are inserted through insertFinal and others through insertNota;
            // the returned Uri identifies the new row in the event.
            if (provaFinal)
                notaUri = NotaDao.getInstance().insertFinal(newNota);
            else
                notaUri = NotaDao.getInstance().insertNota(newNota);
            event.setNotaUri(notaUri);
        } else {
            // atualiza os dados
            nota.setTitulo(tituloInput.getText().toString());
            nota.setValor(valor);

            if (usaPeso) {
                nota.setPeso(pesoValor);
                nota.setValorMax(maxvalue);
            }

            NotaDao.getInstance().updateNotaWithMedia(nota);
            event.setNotaId(nota.getId());
        }
        // Listeners receive a Uri for an inserted grade or an id for an edited one.
        EventBus.getInstance().post(event);
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // disciplinaMyId and the modes live in fields, not in the arguments, so recreation only
        // restores them from here.
        if(disciplinaMyId != 0) {
            outState.putLong("disciplina", disciplinaMyId);
        }
        outState.putBoolean("provaFinal", provaFinal);
        outState.putBoolean("mediaFinal", mediaFinal);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The binding is created here because the dialog hosts its root as the custom view.
        binding = DialogNotaBinding.inflate(inflater);

        // set references for validation
        tituloInput = binding.nomeAvaliacao;
        valorInput = binding.nota;
        maxInput = binding.notaInicial;
        pesoInput = binding.notaFinal;

        MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                .title(nota != null ? "Editar Nota" : "Nova Nota")
                .customView(binding.getRoot(), true)
                .positiveText(R.string.action_save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Save only starts validation; storing and dismissing happen in
                        // onSucceeded.
                        validator.validate();
                    }
                })
                .negativeText(android.R.string.cancel)
                .negativeColorRes(R.color.abc_secondary_text_material_light)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .build();

        // Runs only after the binding and the field references exist.
        populateFields();

        dialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;
        // Opens the soft keyboard together with the dialog, which matches the focus placed on the
        // grade field.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

}
