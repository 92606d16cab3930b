/*
 * Shows the absences recorded for one discipline, identified by its my_id key, and lets the user
 * add, edit and delete them. A loader with id 0 supplies a cursor to AbsenceCursorAdapter, which
 * is wrapped in a swing-in animation adapter for the list. refreshSummary reloads the absence
 * count and compares it with the discipline's limit to set the status text, the chart and the add
 * button. addFalta and editFalta each build a MaterialDialog and store its inputs and a Calendar
 * in shared fields. DatePickerFragment reports the picked date back through onDateSet, which
 * writes into those same fields. Because of this, onDateSet depends on one of the two dialog
 * methods having run first.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.databinding.FragmentDisciplinaFaltasBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Falta;
import br.com.melrera.minhasnotas.ui.adapter.AbsenceCursorAdapter;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.Calendar;

/**
 * The loader callbacks use the raw type, so onLoadFinished receives an Object and casts it to
 * Cursor.
 */
public class FaltasFragment extends Fragment implements DatePickerDialog.OnDateSetListener,
    LoaderManager.LoaderCallbacks {

  public static final String TAG = FaltasFragment.class.getSimpleName();
  /**
   * The discipline's my_id key, used to load the discipline, count absences, create the loader and
   * link new absences.
   */
  private long disciplinaMyId;
  private boolean landscape;
  private boolean tablet;
  private Disciplina disciplina;
  private AbsenceCursorAdapter adapter;
  FragmentDisciplinaFaltasBinding binding;

  /**
   * The next four fields belong to the dialog that is currently open; each call to addFalta or
   * editFalta replaces them, and onDateSet and the save callbacks read them.
   */
  EditText dataInput;
  EditText observacaoInput;
  Calendar calendar;
  Falta falta;

  @Override
  public void onLoadFinished(@NonNull Loader loader, Object cursor) {
    // Forwards to swapCursor, which hands the cursor to the adapter.
    swapCursor(loader, (Cursor) cursor);
  }

  /**
   * Cria uma nova instância
   * @param disciplinaMyId my_id da disciplina
   * @return FaltasFragment
   */
  public static FaltasFragment newInstance(long disciplinaMyId) {
    FaltasFragment fragment = new FaltasFragment();
    Bundle args = new Bundle();
    // The key must match the one read back in onCreate.
    args.putLong("disciplinaMyId", disciplinaMyId);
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
      disciplinaMyId = getArguments().getLong("disciplinaMyId");
      // Without arguments disciplina stays null, and refreshSummary dereferences it.
      disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);
    }

    // Prepara Adapter.
    adapter = new AbsenceCursorAdapter(getActivity(), R.layout.list_item_faltas, null, 0);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads the discipline and summary on every resume, so limits changed elsewhere are
    // reflected on return.
    refresh();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = FragmentDisciplinaFaltasBinding.inflate(inflater, container, false);

    // Prepara o view.
    SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
    // The animation adapter needs the list view it animates, set here before it is attached as the
    // list's adapter.
    animationAdapter.setAbsListView(binding.faltasList);
    binding.faltasList.setAdapter(animationAdapter);
    binding.faltasList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the id the list reports for the tapped row to FaltaDao.findById.
        editFalta(id);
      }
    });
    binding.faltasList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // confirmDeleteFalta always returns true, consuming the long press so it does not also
        // count as a click.
        return confirmDeleteFalta(id);
      }
    });

    // Inicializa loader.
    initLoader(null);
    // Exibe resumo de faltas.
    refreshSummary();
    // The summary is also built here, so it uses the discipline loaded in onCreate before onResume
    // reloads it.
    return binding.getRoot();
  }

  /**
   * Loader id 0 is created the first time and restarted afterwards, so each call ends with a
   * loader that uses the given bundle.
   */
  private void initLoader(Bundle bundle) {
    if (getLoaderManager().getLoader(0) == null) {
      getLoaderManager().initLoader(0, bundle, this);
    } else {
      getLoaderManager().restartLoader(0, bundle, this);
    }
  }

  private void editFalta(final long id) {
    // The loaded absence is stored in a field so the save callback can modify and update the same
    // object.
    falta = FaltaDao.getInstance().findById(id);
    MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
        .title("Editar Falta")
        .customView(R.layout.fragment_dialog_falta, true)
        .positiveText(R.string.action_save)
        .negativeText(R.string.action_cancel)
        .negativeColorRes(R.color.abc_secondary_text_material_light)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override public void onClick(MaterialDialog dialog, DialogAction which) {
            falta.setDescription(observacaoInput.getText().toString());
            // Takes the date from the shared calendar, which onDateSet may have changed while the
            // dialog was open.
            falta.setWhen(calendar.getTimeInMillis());
            FaltaDao.getInstance().update2(falta);
            Toast.makeText(getActivity(), "Falta atualizada", Toast.LENGTH_LONG).show();
            refreshSummary();
          }
        })
        .build();

    dataInput = (EditText) materialDialog.getCustomView().findViewById(R.id.data);
    observacaoInput = (EditText) materialDialog.getCustomView().findViewById(R.id.observacao);

    observacaoInput.setText(falta.getDescription());

    // Seeded with the absence's stored timestamp, so the picker opens on that date and an
    // unchanged date saves the same time.
    calendar = Calendar.getInstance();
    calendar.setTimeInMillis(falta.getWhen());

    dataInput.setText(FormatUtils.formatShortDate(calendar));
    dataInput.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {

        FragmentManager fm = getChildFragmentManager();
        DatePickerFragment datepicker =
            DatePickerFragment.newInstance(FaltasFragment.this, calendar);
        datepicker.show(fm, "datepicker");
      }
    });
    materialDialog.show();
  }

  private boolean confirmDeleteFalta(long id) {
    // Lookup happens when the dialog is built; the delete runs only if the user confirms.
    final Falta falta = FaltaDao.getInstance().findById(id);
    new MaterialDialog.Builder(getActivity())
        .title(R.string.title_delete_falta)
        .content(R.string.msg_delete_falta, falta.getFaltaDate("dd/MM/yyyy"))
        .positiveText(R.string.action_delete)
        .positiveColorRes(R.color.minhasnotas_color)
        .negativeText(R.string.action_cancel)
        .negativeColorRes(R.color.abc_secondary_text_material_light)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            // Only the summary is refreshed after the delete.
            FaltaDao.getInstance().delete2(falta);
            refreshSummary();
          }
        })
        .show();
    return true;
  }

  /**
   * Exibe o resumo do número de faltas do estudante com visual progressbar.
   */
  private void refreshSummary() {
    // Recupera o resumo das faltas
    int faltas = FaltaDao.getInstance().countByDiscipline(disciplinaMyId);

    // Semantica das faltas
    int restantes = disciplina.getQuantidadeFaltas() - faltas;
    // Example: a limit of 5 with 3 recorded gives 2 remaining and the plural message. Exactly 1
    // and 0 get their own texts, and 6 recorded gives -1 and the 'exceeded' text.
    if (restantes > 1) {
      binding.status.setText("Você ainda pode faltar " + restantes + " dias");
    } else if (restantes == 1) {
      binding.status.setText("Você só pode faltar mais 1 dia!");
    } else if (restantes == 0) {
      binding.status.setText("Você não pode mais faltar!");
    } else {
      binding.status.setText("Você já faltou mais do que poderia");
    }

    // Max faltas e grafico
    binding.maxFaltas.setText(String.valueOf(disciplina.getQuantidadeFaltas()));
    // The chart receives the count and the limit.
    binding.faltasGraph.setValues(faltas, disciplina.getQuantidadeFaltas());
    binding.faltasGraph.startAnimation(AppUtils.createEntranceAnimation(getActivity()));

    // Exibe icone de adicionar faltas
    switch (disciplina.getStatus()) {
      // In the listed final statuses, including locked, the add button is hidden. Only FINAL and
      // FALTANDO_NOTA show it. A status not listed leaves visibility as it was.
      case REPROVADO:
      case APROVADO:
      case APENAS_MEDIA_APROVADO:
      case APENAS_MEDIA_REPROVADO:
      case APROVADO_FINAL:
      case REPROVADO_POR_FALTA:
      case TRANCADA:
        binding.icAdd.fab.setVisibility(View.GONE);
        break;
      case FINAL:
      case FALTANDO_NOTA:
        binding.icAdd.fab.setVisibility(View.VISIBLE);
        break;
    }

    // Adiciona falta
    binding.icAdd.fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        addFalta();
      }
    });
  }

  /**
   * Exibe dialog para incluir uma nova falta.
   */
  public void addFalta() {
    // The save callback reads observacaoInput and calendar at click time, so it sees any date
    // chosen through onDateSet.
    MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
        .title("Cadastrar Falta")
        .customView(R.layout.fragment_dialog_falta, true)
        .positiveText(R.string.action_save)
        .negativeText(R.string.action_cancel)
        .negativeColorRes(R.color.abc_secondary_text_material_light)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override public void onClick(MaterialDialog dialog, DialogAction which) {
            Falta falta = new Falta();
            falta.setDescription(observacaoInput.getText().toString());
            // Links the new absence to the discipline by its my_id key.
            falta.setFkDisciplina(disciplinaMyId);
            falta.setWhen(calendar.getTimeInMillis());
            FaltaDao.getInstance().insert2(falta);
            Toast.makeText(getActivity(), "Falta adicionada", Toast.LENGTH_LONG).show();
            refreshSummary();
          }
        })
        .build();

    dataInput = (EditText) materialDialog.getCustomView().findViewById(R.id.data);
    observacaoInput = (EditText) materialDialog.getCustomView().findViewById(R.id.observacao);

    // The text and the calendar are each set to the current time separately, and both start on
    // today's date.
    dataInput.setText(FormatUtils.formatShortDate(Calendar.getInstance()));

    calendar = Calendar.getInstance();
    dataInput.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        FragmentManager fm = getChildFragmentManager();
        DatePickerFragment datepicker =
            DatePickerFragment.newInstance(FaltasFragment.this, calendar);
        datepicker.show(fm, "datepicker");
      }
    });
    materialDialog.show();
  }

  /**
   * Recarrega os itens do frame de faltas.
   */
  public void refresh() {
    // Reloads the discipline before rebuilding the summary. The cast that follows requires the
    // host activity to be a DisciplinaActivity.
    Log.d(TAG, "refresh");
    disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);
    refreshSummary();
    ((DisciplinaActivity) getActivity()).updateShareIntent();
  }

  // LOADER
  // ---------------------------------------------------------------------------------------------

  @Override
  public @NonNull Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Log.d(TAG, "onCreateLoader");
    // Ignores the id and args; the loader is always built for this discipline's absences.
    return FaltaDao.getInstance().createLoaderByDiscipline(disciplinaMyId);
  }

  public void swapCursor(@NonNull Loader<Cursor> loader, Cursor data) {
    Log.d(TAG, "onLoadFinished");
    // changeCursor replaces the adapter's cursor and closes the previous one.
    adapter.changeCursor(data);
  }

  @Override
  public void onLoaderReset(@NonNull Loader loader) {
    Log.d(TAG, "onLoaderReset");
    // Clears the adapter's cursor when the loader is reset.
    adapter.changeCursor(null);
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // Only year, month and day change; the time of day already in calendar is kept. That is the
    // stored time when editing and the open time when adding.
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    // The date text is refreshed so the dialog shows the picked date.
    dataInput.setText(FormatUtils.formatShortDate(calendar));
  }

  /**
   * Holds the listener and the date in plain fields that newInstance sets; they are not placed in
   * fragment arguments.
   */
  public static class DatePickerFragment extends DialogFragment {

    int year, month, day;
    DatePickerDialog.OnDateSetListener listener;

    public static DatePickerFragment newInstance(DatePickerDialog.OnDateSetListener listener,
                                                              Calendar calendar) {
      DatePickerFragment dialog = new DatePickerFragment();
      dialog.listener = listener;
      dialog.year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH is zero-based, the same convention DatePickerDialog uses, so the value
      // passes through unchanged.
      dialog.month = calendar.get(Calendar.MONTH);
      dialog.day = calendar.get(Calendar.DAY_OF_MONTH);
      return dialog;
    }

    @NonNull
    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The dialog reports the picked date straight to the listener given to newInstance, which
      // here is the enclosing FaltasFragment.
      return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
  }
}
