/*
 * Stand-in for com.github.mikephil.charting.components.Legend of MPAndroidChart 2.x (no registry
 * serves MPAndroidChart): the legend of a chart, which the chart draws only while it is enabled.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
