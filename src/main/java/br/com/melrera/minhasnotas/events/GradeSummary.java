package br.com.melrera.minhasnotas.events;

import android.util.Pair;

import br.com.melrera.minhasnotas.ui.layout.ChartSlice;

import java.util.List;

public class GradeSummary {
    public int count;
    public Pair<String, List<ChartSlice>> group;
    public List<Pair<String, Double>> values;

    /**
     * Each constructor fills either group or values and leaves the other null, so readers must
     * check which one is set.
     */
    public GradeSummary(int count, Pair<String, List<ChartSlice>> group) {
        this.count = count;
        this.group = group;
    }

    public GradeSummary(int count, List<Pair<String, Double>> values) {
        this.values = values;
        this.count = count;
    }
}
