// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entries plus how to draw them. LineChart draws the line against the left axis; the
 * label, fill, circle, value, dash and highlight settings are not drawn, since this app leaves
 * them all blank or off.
 */
public class LineDataSet implements ILineDataSet {

    /** LINEAR joins points with straight lines; HORIZONTAL_BEZIER with S-curves. */
    public enum Mode {
        LINEAR,
        HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private Mode mMode = Mode.LINEAR;
    private int mColor = 0xFF8CEAFF;
    private float mLineWidth = 2.5f;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<Entry>();
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        // every set is drawn against the left axis: this app uses no other
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setValueTextColor(int color) {
        // not drawn: this app turns it off
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        // not drawn: this app turns it off
    }

    public void setDrawCircleHole(boolean enabled) {
        // not drawn: this app turns it off
    }

    public void setDrawValues(boolean enabled) {
        // not drawn: this app turns it off
    }

    public void setDrawHorizontalHighlightIndicator(boolean enabled) {
        // not drawn: this app turns it off
    }

    @Override
    public void setHighlightEnabled(boolean enabled) {
        // not drawn: this app turns it off
    }

    public void disableDashedLine() {
        // not drawn: this app turns it off
    }

    public void setDrawFilled(boolean filled) {
        // not drawn: this app turns it off
    }

    public void setFillAlpha(int alpha) {
        // no fill is drawn, so its alpha is unused
    }
}
