/*
 * Wraps one Nota with the text, color and visibility values a grade row binds to. The text getters
 * return an empty string for a null Nota, and showWeight decides whether weight and maximum are
 * added to the title and value.
 */
package br.com.melrera.minhasnotas.ui.model;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.view.View;

import br.com.melrera.minhasnotas.persistence.entities.Nota;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;

public class NotaItem {

    private Nota nota;
    private boolean showWeight;

    private boolean selected;
    private int sortKey;

    public NotaItem(Nota nota, boolean selected, boolean showWeight, int sortKey) {
        this.nota = nota;
        this.selected = selected;
        this.showWeight = showWeight;
        this.sortKey = sortKey;
    }

    /**
     * Leaves selected false and sortKey 0.
     */
    public NotaItem(Nota nota, boolean showWeight) {
        this.nota = nota;
        this.showWeight = showWeight;
    }

    public String getTitleText() {
        if (nota == null) {
            return "";
        } else if (showWeight) {
            return String.format("%s\n(Peso %d)", nota.getTitulo(), nota.getPeso());
        } else {
            return nota.getTitulo();
        }
    }

    public String getValueText() {
        if (nota == null) {
            return "";
        } else if(showWeight) {
            // The maximum is cast to int, so a maximum of 9.5 shows as "(9)".
            return String.format("%s (%d)", FormatUtils.formatDecimal(nota.getValor(), true), (int)nota.getValorMax());
        } else {
            return FormatUtils.formatDecimal(nota.getValor(), true);
        }
    }

    @ColorInt
    public int getColor(Context context) {
        return AppUtils.getNotaColor(context, nota);
    }

    /**
     * These two are complements: for NORMAL_AGENDADA the scheduled view shows and the normal one
     * hides; for any other type, or a null Nota, it is the reverse.
     */
    public int getNormalVisibility() {
        return (nota == null || nota.getTipo() != Nota.Tipo.NORMAL_AGENDADA) ? View.VISIBLE : View.GONE;
    }

    public int getScheduledVisibility() {
        return (nota == null || nota.getTipo() != Nota.Tipo.NORMAL_AGENDADA) ? View.GONE : View.VISIBLE;
    }

    public Nota getNota() {
        return nota;
    }
}
