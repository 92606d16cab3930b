/*
 * Shows a form that creates or edits one discipline and saves it through DisciplinaDao. In edit
 * mode, onCreate loads the discipline twice: one copy is edited and the other is kept unchanged
 * for comparisons. onCreateView binds the inputs, fills them when editing, and wires the OK action
 * to the Saripaar validator. When the annotated fields pass, onSucceeded runs further checks, then
 * writes the fields to the entity. It then updates (possibly after asking which grades to delete)
 * or inserts the discipline. Finally it closes, and a newly inserted discipline can be opened in
 * DisciplinaActivity when the preference allows it.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.databinding.DialogDisciplinaBinding;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.ValidationFeedback;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NumberRule;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Exibe um dialog para criação ou edição de uma disciplina.
 * Os dados são salvos no banco de dados pelo
 * próprio Dialog com o uso do {@link DisciplinaDao}.
 */
public class DisciplinaDialogFragment extends DialogFragment
        implements ValidationFeedback.ValidationCallback {

  /**
   * Validation order follows the order values: name, then the number of tests, then credits, then
   * absences. Each number rule only accepts integers above zero.
   */
  @Required(messageResId = R.string.campo_obrigatorio, order = 1) MaterialEditText nomeInput;
  @NumberRule(
      gt = 0,
      messageResId = R.string.qtde_invalida,
      order = 2,
      type = NumberRule.NumberType.INTEGER
  )
  MaterialEditText provasInput;
  @NumberRule(
      gt = 0,
      messageResId = R.string.qtde_invalida,
      order = 3,
      type = NumberRule.NumberType.INTEGER
  )
  MaterialEditText creditosInput;
  @NumberRule(
      gt = 0,
      messageResId = R.string.qtde_invalida,
      order = 4,
      type = NumberRule.NumberType.INTEGER
  )
  MaterialEditText faltasInput;
  /**
   * Bound in onCreateView; every later view access goes through it, so no view method may run
   * before onCreateView.
   */
  DialogDisciplinaBinding binding;
  Validator validator;
  SharedPreferences preferences;
  /**
   * True only when a positive id arrived in the arguments; it selects both the prefill in
   * onCreateView and the update path in onSucceeded.
   */
  boolean editing;
  boolean tablet;
  /**
   * Working copy that onSucceeded mutates and saves; when creating, it stays null until
   * onSucceeded replaces it with a new entity.
   */
  Disciplina disciplina;
  /**
   * Separate load of the same row, never written to here, so the old weight sum and grade count
   * can be compared against the edited values.
   */
  Disciplina originalDisciplina;
  /**
   * Defaults to true and is overwritten in onCreate from the preference, whose own default is also
   * true.
   */
  boolean openDisciplina = true;

  /**
   * Passes no arguments, so onCreate sees no id and the fragment opens in create mode.
   */
  public static DisciplinaDialogFragment create() {
    return new DisciplinaDialogFragment();
  }

  /**
   * The id is stored under BaseColumns._ID, the key onCreate reads back; an id of 0 or less is
   * still treated as create mode.
   */
  public static DisciplinaDialogFragment newInstance(long id) {
    DisciplinaDialogFragment disciplinaDialogFragment = new DisciplinaDialogFragment();
    Bundle args = new Bundle();
    args.putLong(BaseColumns._ID, id);
    disciplinaDialogFragment.setArguments(args);
    return disciplinaDialogFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The Validator reads the annotated fields of this fragment, so they must hold the bound views
    // (set in onCreateView) before validate() is called.
    validator = new Validator(this);
    validator.setValidationListener(ValidationFeedback.forListener(this));
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    openDisciplina = preferences.getBoolean(getString(R.string.pref_key_open_disciplina), true);
    tablet = getResources().getBoolean(R.bool.tablet);

    // Bundle.getLong returns 0 for a missing key, so both a missing id and a non-positive one
    // leave editing false.
    if (getArguments() != null && getArguments().getLong(BaseColumns._ID) > 0) {
      editing = true;
      long id = getArguments().getLong(BaseColumns._ID);
      originalDisciplina = DisciplinaDao.getInstance().findWithDetails(id);
      disciplina = DisciplinaDao.getInstance().findWithDetails(id);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // The four annotated fields are pointed at the bound views here so Saripaar validates the
    // actual inputs.
    binding = DialogDisciplinaBinding.inflate(inflater, container, false);
    creditosInput = binding.qtdeCreditos;
    provasInput = binding.qtdeProvas;
    faltasInput = binding.qtdeFaltas;
    nomeInput = binding.toolbarContent.nome;
    
    binding.toolbar.setNavigationIcon(R.drawable.ic_clear_24dp);
    binding.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        close();
      }
    });
    binding.toolbar.inflateMenu(R.menu.new_disciplina);
    binding.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the OK item is handled; returning false for anything else leaves the click
        // unconsumed.
        if (menuItem.getItemId() != R.id.action_ok) {
          return false;
        }
        // Saving does not happen here: validate() reports through the listener, and onSucceeded
        // does the work only when all rules pass.
        validator.validate();
        return true;
      }
    });
    AppUtils.addErrorClearer(nomeInput);

    ArrayAdapter<String> semestres =
        new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
            Semestre.getSemestres());
    semestres.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    binding.semestre.setAdapter(semestres);

    ArrayAdapter<CharSequence> calculoMedia = ArrayAdapter.createFromResource(getActivity(),
        R.array.opcoes_calculo_media, android.R.layout.simple_spinner_item);
    calculoMedia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    binding.calculoMedia.setAdapter(calculoMedia);
    binding.calculoMedia
        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> adapterView, View view,
                                     int position, long id) {

            // Position 0 shows the 'ignore lowest grade' switch and position 1 shows the extra
            // field for the weight sum; the two are exclusive.
            binding.setSwitchVisible(position == 0);
            binding.setExtraVisible(position == 1);
          }

          @Override
          public void onNothingSelected(AdapterView<?> adapterView) { }
        });

    // Length limits: tests and absences accept at most 2 digits (up to 99) and credits at most 4,
    // which also keeps Integer.parseInt in onSucceeded within int range.
    provasInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
    AppUtils.addErrorClearer(provasInput);
    creditosInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
    AppUtils.addErrorClearer(creditosInput);
    faltasInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
    AppUtils.addErrorClearer(faltasInput);

    // Prefill from the working copy; the average mode is chosen last so its selection listener
    // sets the matching visibility.
    if (editing) {
      nomeInput.setText(disciplina.getNome());
      int position = semestres.getPosition(disciplina.getSemestre());
      binding.semestre.setSelection(position);
      provasInput.setText(String.valueOf(disciplina.getQuantidadeProvas()));
      creditosInput.setText(String.valueOf(disciplina.getCreditos()));
      faltasInput.setText(String.valueOf(disciplina.getQuantidadeFaltas()));
      binding.ignorarMenorNota.setChecked(disciplina.isIgnorarNotaBaixa());
      binding.details.setText(disciplina.getDetails());

      // Weighted disciplines map to spinner position 1 and show their weight sum; all others stay
      // at position 0.
      int pos = 0;
      if (disciplina.hasPeso()) {
        pos = 1;
        binding.extraField.setText(String.valueOf(disciplina.getSomaPesos()));
      }
      binding.calculoMedia.setSelection(pos);
    }

    // Tapping the label toggles the switch, so the label acts as part of the control.
    binding.ignorarMenorNotaLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        binding.ignorarMenorNota.toggle();
      }
    });

    return binding.getRoot();
  }

  @Override
  public void onSucceeded() {
    // Verifica se o campo referente ao peso está preenchido.
    if (isPesoEmpty()) {
      // The weight field has no validation annotation, so an empty value in weighted mode is
      // caught here and saving stops.
      ValidationFeedback.showError(binding.extraField, getString(R.string.campo_obrigatorio));
      return;
    }

    // Example: simple mode, switch on and the tests field reading exactly "1" would ignore the
    // only grade, so the user is warned and nothing is saved.
    if (hasSingleProvaIgnored()) {
      new MaterialDialog.Builder(getContext())
          .title(android.R.string.dialog_alert_title)
          .content(R.string.error_apenas_uma_prova)
          .positiveText(android.R.string.ok)
          .show();
      return;
    }

    // In edit mode the working copy loaded in onCreate is modified in place; only creation needs a
    // fresh entity.
    if (!editing) {
        disciplina = new Disciplina();
    }
    disciplina.setNome(nomeInput.getText().toString());
    disciplina.setDetails(binding.details.getText().toString());
    disciplina.setSemestre((String) binding.semestre.getSelectedItem());
    // These parses follow a successful validation, which guarantees integers greater than zero in
    // the three count fields.
    disciplina.setCreditos(Integer.parseInt(creditosInput.getText().toString()));
    disciplina.setQuantidadeProvas(Integer.parseInt(provasInput.getText().toString()));
    disciplina.setQuantidadeFaltas(Integer.parseInt(faltasInput.getText().toString()));
    disciplina.setIgnorarNotaBaixa(binding.ignorarMenorNota.isChecked());

    switch (binding.calculoMedia.getSelectedItemPosition()) {
      case 0:
        disciplina.setHasPeso(false);
        break;
      case 1:
        disciplina.setHasPeso(true);
        disciplina.setSomaPesos(Integer.parseInt(binding.extraField.getText().toString()));
        // Weighted mode always clears 'ignore lowest grade', whatever the switch shows.
        disciplina.setIgnorarNotaBaixa(false);
        break;
    }

    // Se a disciplina esta sofrendo edicao.
    Uri uri;
    if (editing) {

      // Verifica se a nova soma dos pesos comporta os pesos das notas existentes
      if (disciplina.hasPeso() && originalDisciplina.hasPeso()
          && disciplina.getSomaPesos() < originalDisciplina.somarPesosDasNotas()) {
        new MaterialDialog.Builder(getContext())
            .title(android.R.string.dialog_alert_title)
            .content(R.string.msg_peso_incompativel)
            .positiveText(android.R.string.ok)
            .show();
        return;
      }

      // Verificar se a nova quantidade de provas é menor que a quantidade existente.
      if (originalDisciplina.getQuantidadeNotasExistentes() > disciplina.getQuantidadeProvas()) {
        final List selected = new ArrayList(); // posições das notas selecionadas para exclusão
        // The checklist items are built from this list in order, so each checked position is an
        // index into it, and those positions are what removeNotas receives.
        final List<Nota> notasNormais = originalDisciplina.getNotasNormais();
        String[] items = new String[notasNormais.size()];

        for (int i = 0; i < items.length; i++){
          Nota nota = notasNormais.get(i);
          items[i] = nota.getTitulo() + " - " + FormatUtils.formatDecimal(nota.getValor(), true);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final int removeCount = originalDisciplina.getQuantidadeNotasExistentes()
            - disciplina.getQuantidadeProvas();

        String title = removeCount == 1
            ? "Escolha 1 nota para ser excluída" : "Escolha " +  removeCount + " notas para serem excluídas";

        builder.setTitle(title)
            .setMultiChoiceItems(items, new boolean[items.length],
                new DialogInterface.OnMultiChoiceClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int item,
                  boolean isChecked) {
                // selected holds boxed positions; remove(Integer.valueOf(item)) removes by value,
                // whereas remove(int) would remove by index.
                if (isChecked) {
                  //when checked, add the selected item position
                  selected.add(item);
                } else {
                  //if the item checked, now is not, remove the position
                  selected.remove(Integer.valueOf(item));
                }
              }
            })
            .setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                Log.d("DisciplinaDlgFragment", "selecionadas " + String.valueOf(selected));
                // Saving is refused only when fewer than removeCount grades are checked; checking
                // more is accepted.
                if (selected.size() < removeCount) {
                  Toast.makeText(
                      getActivity(),
                      "Edição não realizada. Selecione "
                          + removeCount + " nota(s) para excluir!",
                      Toast.LENGTH_LONG).show();
                  return;
                }
              // The update, event and close happen inside this click, because the enclosing
              // onSucceeded has already returned by the time it fires.
              disciplina = DisciplinaDao.getInstance().removeNotas(disciplina, selected);
              DisciplinaDao.getInstance().update(disciplina);
              Toast.makeText(getActivity(), "Disciplina atualizada",
                    Toast.LENGTH_SHORT).show();
              EventBus.getInstance().post(new UpdateNotaEvent(null));
              close();
              }
            })
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                selected.clear();
              }
            })
            .show();
        // Returning here defers the save to the confirmation dialog; cancelling it only clears the
        // selection and leaves the form open.
        return;
      } else if (originalDisciplina.getQuantidadeNotasExistentes() < disciplina.getQuantidadeProvas()) {
        // When the test count grows beyond the existing grades, the working copy is replaced by
        // what removeNotaFinal returns before it is saved.
        disciplina = DisciplinaDao.getInstance().removeNotaFinal(disciplina);
      }
      DisciplinaDao.getInstance().update(disciplina);
      Toast.makeText(getActivity(), "Disciplina atualizada", Toast.LENGTH_SHORT).show();
      uri = AppUtils.getUriForEntity(disciplina);
      EventBus.getInstance().post(new UpdateNotaEvent(null));
    } else {
      // The URI returned by insert supplies the new row id used to open the discipline below.
      uri = DisciplinaDao.getInstance().insert(disciplina);
    }

    close();

    // Only a newly created discipline is opened, and only when the preference is on; editing never
    // navigates.
    if (openDisciplina && !editing) {
      Intent intent = new Intent(getActivity(), DisciplinaActivity.class);
      intent.putExtra("id", ContentUris.parseId(uri));
      startActivity(intent);
    }
  }

  /**
   * True only in simple average mode (position 0) with the switch on and the tests text equal to
   * the string "1".
   */
  private boolean hasSingleProvaIgnored() {
    return binding.calculoMedia.getSelectedItemPosition() == 0
        && binding.ignorarMenorNota.isChecked()
        && provasInput.getText().toString().equals("1");
  }

  /**
   * True only in weighted mode (position 1) with the weight field empty.
   */
  private boolean isPesoEmpty() {
    return binding.calculoMedia.getSelectedItemPosition() == 1
        && TextUtils.isEmpty(binding.extraField.getText().toString());
  }

  /**
   * On tablets the fragment is shown as a dialog and dismissed; otherwise the whole host activity
   * is finished.
   */
  private void close() {
    if (tablet) {
      dismiss();
    } else {
      getActivity().finish();
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // On non-tablets a full app theme is applied; setStyle must run before super.onCreateDialog
    // builds the dialog for the style to take effect.
    if (!tablet) {
      setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Minhasnotas);
    }
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // dialog sem título
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Sets the window animation style on the dialog's window attributes.
    dialog.getWindow().getAttributes().windowAnimations = R.style.MyDialogAnimation;
    return dialog;
  }
}
