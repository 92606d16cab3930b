/*
 * Holds either a titled group of chart slices or a list of labelled values, tagged with a section
 * number; each constructor fills only one of them, leaving the other null.
 */
package br.com.melrera.minhasnotas.events;

import android.util.Pair;

import br.com.melrera.minhasnotas.ui.layout.ChartSlice;

import java.util.List;

public class GradeSummary {
    public int section;
    public Pair<String, List<ChartSlice>> group;
    public List<Pair<String, Double>> values;

    public GradeSummary(int section, Pair<String, List<ChartSlice>> group) {
        this.section = section;
        this.group = group;
    }

    public GradeSummary(int section, List<Pair<String, Double>> values) {
        this.values = values;
        this.section = section;
    }
}
