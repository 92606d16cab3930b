/*
 * Stand-in for com.github.mikephil.charting.data.PieData of MPAndroidChart 2.x (no registry serves
 * MPAndroidChart): the labels of a pie chart (x values, indexed by Entry.getXIndex()) and its one
 * data set.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {

    private final List<String> xVals;
    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
