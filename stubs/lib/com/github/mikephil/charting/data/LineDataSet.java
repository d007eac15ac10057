// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of entries plus how to draw them. LineChart draws the line (and the fill when
 * enabled); the circle, value, dash and highlight settings are not drawn, since this app turns
 * them all off.
 */
public class LineDataSet implements ILineDataSet {

    /** LINEAR joins points with straight lines; HORIZONTAL_BEZIER with S-curves. */
    public enum Mode {
        LINEAR,
        HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private final String mLabel;
    private Mode mMode = Mode.LINEAR;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private int mColor = 0xFF8CEAFF;
    private float mLineWidth = 2.5f;
    private boolean mDrawFilled = false;
    private int mFillAlpha = 85;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries != null ? entries : new ArrayList<Entry>();
        mLabel = label;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    @Override
    public float getXMin() {
        return extreme(true, false);
    }

    @Override
    public float getXMax() {
        return extreme(true, true);
    }

    @Override
    public float getYMin() {
        return extreme(false, false);
    }

    @Override
    public float getYMax() {
        return extreme(false, true);
    }

    private float extreme(boolean x, boolean max) {
        float result = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (Entry e : mEntries) {
            float v = x ? e.getX() : e.getY();
            result = max ? Math.max(result, v) : Math.min(result, v);
        }
        return result;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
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
        mDrawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }
}
