package br.com.melrera.minhasnotas.ui.viewmodel.disciplina;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.util.FormatUtils;

/**
 * What the Resumo tab shows for one disciplina: the status icon on its coloured circle, as the
 * disciplina lists show it, and a title with the average that applies to the status.
 */
public class DisciplinaViewModel {

    private final Disciplina disciplina;

    public DisciplinaViewModel(Disciplina disciplina) {
        this.disciplina = disciplina;
    }

    public Disciplina getDisciplina() {
        return disciplina;
    }

    public Drawable getIcon(Context context) {
        // The fragment binds a view model before its record is found, so it may hold none yet.
        if (disciplina == null) {
            return null;
        }
        switch (disciplina.getStatus()) {
            case APROVADO:
            case APROVADO_FINAL:
            case APENAS_MEDIA_APROVADO:
                return ContextCompat.getDrawable(context, R.drawable.ic_thumb_up_24dp);
            case REPROVADO:
            case REPROVADO_POR_FALTA:
            case APENAS_MEDIA_REPROVADO:
                return ContextCompat.getDrawable(context, R.drawable.ic_thumb_down_24dp);
            case FALTANDO_NOTA:
                return ContextCompat.getDrawable(context, R.drawable.ic_school_white_24dp);
            default:
                // FINAL and TRANCADA
                return ContextCompat.getDrawable(context, R.drawable.ic_warning_24dp);
        }
    }

    public Drawable getIconBackground(Context context) {
        if (disciplina == null) {
            return null;
        }
        switch (disciplina.getStatus()) {
            case APROVADO:
            case APROVADO_FINAL:
            case APENAS_MEDIA_APROVADO:
                return ContextCompat.getDrawable(context, R.drawable.circle_green);
            case REPROVADO:
            case REPROVADO_POR_FALTA:
            case APENAS_MEDIA_REPROVADO:
                return ContextCompat.getDrawable(context, R.drawable.circle_red);
            case FALTANDO_NOTA:
                return ContextCompat.getDrawable(context, R.drawable.circle_my_color);
            default:
                return ContextCompat.getDrawable(context, R.drawable.circle_orange);
        }
    }

    /**
     * The final average once the status settles it (as getResumo reports it), otherwise the
     * rounded partial average, e.g. "Média final: 7,5".
     */
    public String getTitulo(Context context) {
        if (disciplina == null) {
            return null;
        }
        switch (disciplina.getStatus()) {
            case APROVADO:
            case APROVADO_FINAL:
            case REPROVADO:
            case REPROVADO_POR_FALTA:
            case APENAS_MEDIA_APROVADO:
            case APENAS_MEDIA_REPROVADO:
                return context.getString(R.string.txt_titulo_media_final, FormatUtils.formatDecimal(disciplina.getMediaFinal(), true));
            default:
                return context.getString(R.string.txt_titulo_media_parcial, FormatUtils.formatDecimal(disciplina.getMediaParcialArredondada(), true));
        }
    }
}
