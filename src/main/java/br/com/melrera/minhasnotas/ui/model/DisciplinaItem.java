/*
 * Flattens a Disciplina into the values one subject row shows, copying them in the constructor
 * rather than keeping the entity. The text getters print "--" where the status leaves that average
 * without meaning, and format the stored number otherwise.
 */
package br.com.melrera.minhasnotas.ui.model;

import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.util.FormatUtils;

public class DisciplinaItem {

    private String semester;
    private String name;
    private double finalAverage;
    private Disciplina.Status status;
    private int credits;
    private int examCount;
    private double partialAverage;

    /**
     * Leaves every field at its default: with a null status, both text getters format zero.
     */
    public DisciplinaItem() {}

    public DisciplinaItem(Disciplina disciplina) {
        semester = disciplina.getSemestre();
        name = disciplina.getNome();
        finalAverage = disciplina.getMediaFinal();
        status = disciplina.getStatus();
        credits = disciplina.getCreditos();
        examCount = disciplina.getQuantidadeProvas();

        // For the two APENAS_MEDIA statuses the partial column repeats the final average; every
        // other status uses the rounded partial average.
        if (status == Disciplina.Status.APENAS_MEDIA_APROVADO || status == Disciplina.Status.APENAS_MEDIA_REPROVADO) {
            partialAverage = disciplina.getMediaFinal();
        } else {
            partialAverage = disciplina.getMediaParcialArredondada();
        }
    }

    public String getPartialAverageText() {
        if (status == Disciplina.Status.TRANCADA) {
            return "--";
        } else {
            return FormatUtils.formatDecimal(partialAverage, true);
        }
    }

    public String getFinalAverageText() {
        if (hasNoFinalGrade()) {
            return "--";
        } else {
            return FormatUtils.formatDecimal(finalAverage, true);
        }
    }

    /**
     * FALTANDO_NOTA, TRANCADA and FINAL are the statuses with no final grade to show;
     * getFinalAverageText relies on this list.
     */
    public boolean hasNoFinalGrade() {
        return status == Disciplina.Status.FALTANDO_NOTA ||
                status == Disciplina.Status.TRANCADA ||
                status == Disciplina.Status.FINAL;
    }

    public String getSemester() {
        return semester;
    }

    public String getName() {
        return name;
    }

    public double getFinalAverage() {
        return finalAverage;
    }

    public int getCredits() {
        return credits;
    }

    public int getExamCount() {
        return examCount;
    }

    public Disciplina.Status getStatus() {
        return status;
    }

}
