/*
 * Stand-in for com.github.mikephil.charting.data.Entry of MPAndroidChart 2.x (no registry serves
 * MPAndroidChart): one value of a data set together with the index of its x label.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int xIndex;

    /**
     * @param val    the value
     * @param xIndex the index of this entry's label in the chart data's x values
     */
    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
