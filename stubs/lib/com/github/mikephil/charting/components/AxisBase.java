// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** Range, label and grid settings shared by the x and y axes. */
public abstract class AxisBase extends ComponentBase {
    private boolean mDrawGridLines = true;
    private int mGridColor = 0xFFA0A0A0;
    private boolean mDrawLabels = true;
    private int mLabelCount = 6;
    private float mGranularity = 1f;
    private boolean mGranularityEnabled = false;
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 0f;
    private IAxisValueFormatter mValueFormatter;

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setLabelCount(int count) {
        mLabelCount = Math.max(1, count);
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /** The label for a value: the formatter's text, or the value itself without one. */
    public String getFormattedLabel(float value) {
        return mValueFormatter != null
                ? mValueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }

    /**
     * Tick values from min to max: about getLabelCount() intervals, never closer than the
     * granularity when that is enabled, starting at the first multiple of the step.
     */
    public float[] computeTicks(float min, float max) {
        float range = max - min;
        if (!(range > 0f)) {
            return new float[] {min};
        }
        float step = range / mLabelCount;
        if (mGranularityEnabled && mGranularity > 0f && step < mGranularity) {
            step = mGranularity;
        }
        float first = (float) Math.ceil(min / step) * step;
        int n = Math.max(0, (int) Math.floor((max - first) / step + 1e-4) + 1);
        float[] ticks = new float[n];
        for (int i = 0; i < n; i++) {
            ticks[i] = first + i * step;
        }
        return ticks;
    }
}
