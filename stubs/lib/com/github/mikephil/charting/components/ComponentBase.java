// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.components;

/** Shared state of the chart parts: whether they are drawn, and their text colour. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
