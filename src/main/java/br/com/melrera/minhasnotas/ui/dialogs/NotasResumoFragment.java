/*
 * Shows the grades page of one disciplina, looked up by its key (myid) rather than its id.
 * updateSummary reads the status and grades and sets up the layout's areas: the partial or final
 * average with its graph, the grade list, the final exam and final average block, and the
 * add-grade button. refresh reruns it after reloading from the DAO on every resume and every
 * UpdateNotaEvent. Clicking the final exam posts its Nota on the bus, which this fragment's own
 * editNota receives to open GradeDialogFragment for editing. A long click confirms and deletes
 * that Nota, then posts UpdateNotaEvent, which in turn triggers refresh.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.DisciplinaActivity;
import br.com.melrera.minhasnotas.databinding.FragmentDisciplinaNotasBinding;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.events.UpdateNotaEvent;
import br.com.melrera.minhasnotas.ui.adapter.NotaAdapter;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.EventBus;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import java.util.List;

public class NotasResumoFragment extends Fragment {

    public static final String TAG = NotasResumoFragment.class.getSimpleName();

    FragmentDisciplinaNotasBinding binding;

    /**
     * A different key from the other fragments' "disciplinaId", because the value stored here is
     * the myid key.
     */
    private static final String ARG_DISCIPLINA_ID = "disciplinaMyID";
    private boolean landscape;
    private boolean tablet;
    private long disciplinaMyId;
    private Disciplina disciplina;

    private NotaAdapter adapter;

    public NotasResumoFragment() {
    }

    public static NotasResumoFragment newInstance(long disciplinaMyId) {
        NotasResumoFragment fragment = new NotasResumoFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DISCIPLINA_ID, disciplinaMyId);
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
            disciplinaMyId = getArguments().getLong(ARG_DISCIPLINA_ID);
            // Loaded by key; disciplina stays null without arguments.
            disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
        // Rebuilds the summary on every resume so changes saved while paused show up.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDisciplinaNotasBinding.inflate(inflater, container, false);
        // updateSummary writes into the binding, so it can only run after inflation; the refresh
        // in onResume runs it again.
        updateSummary();
        return binding.getRoot();
    }

    private void updateSummary() {
        // Reset first because the later branches replace these labels.
        binding.notaNome.setText("M\u00e9dia Parcial");
        binding.notaEmpty.setText(R.string.txt_sem_notas);
        // Two statuses show only a final average: REPROVADO_POR_FALTA (isFalta) and both
        // APENAS_MEDIA values (apenasMedia); other statuses show the grade list.
        boolean isFalta = disciplina.getStatus() == Disciplina.Status.REPROVADO_POR_FALTA;
        boolean apenasMedia = disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_APROVADO || disciplina.getStatus() == Disciplina.Status.APENAS_MEDIA_REPROVADO;
        List<Nota> notas = disciplina.getNotasNormais();

        // Also reached by a list-style status with no grades; then only the reset labels remain,
        // and setMediaVisibility(false) shows notaEmpty in place of the average.
        if (apenasMedia || isFalta || notas.isEmpty()) {
            if (isFalta || apenasMedia) {
                binding.notaNome.setText("M\u00e9dia Final");
                binding.notaValor.setText(FormatUtils.formatDecimal(disciplina.getMediaFinal(), true));
                binding.disciplinasGraph.setValue(disciplina.getMediaFinal(), apenasMedia);
                binding.disciplinasGraph.startAnimation(AppUtils.createEntranceAnimation(getActivity()));
                // apenasMedia uses the final-average colour scale, while isFalta uses the grade
                // colour scale.
                int color = apenasMedia ? AppUtils.getFinalColorDark(getActivity(), disciplina.getMediaFinal()) : AppUtils.getGradeColorDark(getActivity(), disciplina.getMediaFinal());
                binding.notaValor.setTextColor(color);
            }

            setMediaVisibility(isFalta || apenasMedia);
            setFinalVisibility(false);
            // Clears any grade list left over from an earlier run.
            binding.notasListLayout.setAdapter(null);
        } else {
            // the lowest grade is highlighted once every exam has a grade
            Nota highlight = notas.size() == disciplina.getQuantidadeProvas() ? disciplina.getMenorNota() : null;
            // Example: with getQuantidadeProvas 3 and three grades, getMenorNota is highlighted;
            // with two grades, highlight is null.
            adapter = new NotaAdapter(getActivity(), notas, highlight, disciplina.hasPeso());
            binding.notasListLayout.setAdapter(adapter);

            // The rounded partial average drives the text, its colour and the graph.
            double mediaParcial = disciplina.getMediaParcialArredondada();
            binding.notaValor.setText(FormatUtils.formatDecimal(mediaParcial, true));
            binding.notaValor.setTextColor(AppUtils.getGradeColorDark(getActivity(), mediaParcial));
            binding.disciplinasGraph.setValue(mediaParcial, false);
            binding.disciplinasGraph.startAnimation(AppUtils.createEntranceAnimation(getActivity()));
            setMediaVisibility(true);

            Nota notaFinal = disciplina.getNotaFinal();

            // When a final exam exists, both the final grade and the final average blocks are
            // shown and filled.
            if (notaFinal != null) {
                setFinalVisibility(true);
                binding.provaFinalValor.setText(FormatUtils.formatDecimal(notaFinal.getValor(), true));
                binding.provaFinalValor.setTextColor(AppUtils.getGradeColorDark(getActivity(), notaFinal.getValor()));
                binding.mediaFinalValor.setText(FormatUtils.formatDecimal(disciplina.getMediaFinal(), true));
                binding.mediaFinalValor.setTextColor(AppUtils.getFinalColorDark(getActivity(), disciplina.getMediaFinal()));
                binding.graphFinal.setValue(notaFinal.getValor(), false);
                binding.graphFinal.startAnimation(AppUtils.createEntranceAnimation(getActivity()));
                binding.graphMediaFinal.setValue(disciplina.getMediaFinal(), true);
                binding.graphMediaFinal.startAnimation(AppUtils.createEntranceAnimation(getActivity()));
            } else {
                setFinalVisibility(false);

                // Without a final exam, the label reads "Média Final" only for APROVADO or
                // REPROVADO.
                if (disciplina.getStatus() == Disciplina.Status.APROVADO || disciplina.getStatus() == Disciplina.Status.REPROVADO) {
                    binding.notaNome.setText("M\u00e9dia Final");
                } else {
                    binding.notaNome.setText("M\u00e9dia Parcial");
                }
            }
        }

        // Example: 4 exams and 2 grades give left 2, so a list-style status shows the add button.
        // Status FINAL shows it even when left is 0, and openNotaDialog then opens in final mode.
        int left = disciplina.getQuantidadeProvas() - disciplina.getQuantidadeNotasExistentes();

        if ((!isFalta && !apenasMedia) && left > 0) {
            binding.icAddNota.setVisibility(View.VISIBLE);
        } else if (disciplina.getStatus() == Disciplina.Status.FINAL) {
            binding.icAddNota.setVisibility(View.VISIBLE);
        } else {
            binding.icAddNota.setVisibility(View.GONE);
        }

        // For list-style statuses the card hides when there are no grades; isFalta and apenasMedia
        // always show it.
        if ((!isFalta && !apenasMedia) && disciplina.getQuantidadeNotasExistentes() == 0) {
            binding.cardNotasDisciplina.setVisibility(View.GONE);
        } else {
            binding.cardNotasDisciplina.setVisibility(View.VISIBLE);
        }

        // Runs after the button and card rules so TRANCADA overrides them.
        if (disciplina.getStatus() == Disciplina.Status.TRANCADA) {
            binding.icAddNota.setVisibility(View.GONE);
            binding.notaEmpty.setText("Essa disciplina foi trancada");
        }

        // Listeners are set again on every run; they read the disciplina field when clicked, so
        // they use the latest reload.
        binding.provaFinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().post(disciplina.getNotaFinal());
            }
        });

        binding.provaFinal.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click so no plain click follows.
                return showDeleteDialog();
            }
        });

        binding.icAddNota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotaDialog();
            }
        });
    }

    /**
     * The average views and notaEmpty are mutually exclusive: exactly one side is visible.
     */
    private void setMediaVisibility(boolean isMedia) {
        int visibility = isMedia ? View.VISIBLE : View.GONE;
        int emptyVisibility = !isMedia ? View.VISIBLE : View.GONE;

        binding.notaNome.setVisibility(visibility);
        binding.notaValor.setVisibility(visibility);
        binding.disciplinasGraph.setVisibility(visibility);
        binding.linhaVertical.setVisibility(visibility);
        binding.notaEmpty.setVisibility(emptyVisibility);
    }

    private void setFinalVisibility(boolean isFinal) {
        int visibility = isFinal ? View.VISIBLE : View.GONE;

        binding.provaFinal.setVisibility(visibility);
        binding.provaFinalValor.setVisibility(visibility);
        binding.graphFinal.setVisibility(visibility);
        binding.linhaVerticalProvaFinal.setVisibility(visibility);
        binding.linhaHorizontalFinal.setVisibility(visibility);

        binding.mediaFinal.setVisibility(visibility);
        binding.mediaFinalValor.setVisibility(visibility);
        binding.graphMediaFinal.setVisibility(visibility);
        binding.linhaVerticalMediaFinal.setVisibility(visibility);
        binding.linhaHorizontalMediaFinal.setVisibility(visibility);
    }

    public boolean showDeleteDialog() {
        // Captured as final so the callback deletes the Nota named in the dialog, even if a
        // refresh replaces disciplina meanwhile.
        final Nota nota = disciplina.getNotaFinal();

        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(R.string.title_delete_nota)
                .content(R.string.msg_delete_nota, nota.getTitulo() + " (" + FormatUtils.formatDecimal(nota.getValor(), true) + ")")
                .positiveText(R.string.action_delete)
                .positiveColorRes(R.color.minhasnotas_color)
                .negativeText(R.string.action_cancel)
                .negativeColorRes(R.color.abc_secondary_text_material_light)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction action) {
                        NotaDao.getInstance().deleteNota(nota);
                        // Any resumed subscriber gets this event, including this fragment and
                        // DisciplinaResumoFragment, and each of them reloads.
                        EventBus.getInstance().post(new UpdateNotaEvent());
                    }
                }).show();

        return true;
    }

    void openNotaDialog() {
        // Status FINAL opens the dialog in final-exam mode; any other status adds a regular grade.
        boolean isFinal = disciplina.getStatus() == Disciplina.Status.FINAL;
        showDialog(GradeDialogFragment.newInstance(disciplinaMyId, isFinal));
    }

    private void showDialog(DialogFragment dialogFragment) {
        // Uses the child fragment manager and the tag "new_nota" for both new and edited grades.
        FragmentManager fm = getChildFragmentManager();
        dialogFragment.show(fm, "new_nota");
    }

    @com.squareup.otto.Subscribe
    public void editNota(Nota nota) {
        // For edits the mode follows the Nota's own type, not the disciplina's status.
        boolean isFinal = nota.getTipo() == Nota.Tipo.FINAL;
        showDialog(GradeDialogFragment.newInstanceForNota(nota, isFinal));
    }

    @com.squareup.otto.Subscribe
    public void updateNotas(UpdateNotaEvent event) {
        refresh();
    }

    public void refresh() {
        Log.d(TAG, "refresh");
        // Reloads by key so updateSummary and the host's share intent see the saved state.
        disciplina = DisciplinaDao.getInstance().findWithDetailsByKey(disciplinaMyId);
        updateSummary();
        ((DisciplinaActivity) getActivity()).updateShareIntent();
    }
}
