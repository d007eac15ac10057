// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.components;

/** A y axis. LineChart draws the left one's grid; this app hides the y labels. */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART,
        INSIDE_CHART
    }

    /** Which side's axis a data set is scaled against. */
    public enum AxisDependency {
        LEFT,
        RIGHT
    }

    public void setPosition(YAxisLabelPosition position) {
        // y labels are not drawn: this app turns them off
    }
}
