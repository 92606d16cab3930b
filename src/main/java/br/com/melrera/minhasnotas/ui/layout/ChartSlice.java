package br.com.melrera.minhasnotas.ui.layout;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

/**
 * One slice of a statistics pie chart and its row in the list under the chart: the label, which
 * is also the row's title, the count, the slice colour, and the indicator drawable shown behind
 * the count in the row.
 */
public class ChartSlice {
    @ColorInt
    private int color;
    private String label;
    private float value;
    @DrawableRes
    private int icon;

    @ColorInt
    public int getColor() {
        return color;
    }

    public void setColor(@ColorInt int color) {
        this.color = color;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The list row shows the slice's label as its title.
     */
    public String getTitle() {
        return label;
    }

    public float getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setIcon(@DrawableRes int icon) {
        this.icon = icon;
    }

    /**
     * The icon set with setIcon (an estatisticas_indicator_* drawable), drawn behind the count.
     */
    @DrawableRes
    public int getBackgroundResource() {
        return icon;
    }
}
