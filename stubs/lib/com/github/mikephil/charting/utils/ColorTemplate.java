// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.utils;

public final class ColorTemplate {
    private ColorTemplate() {
    }

    /** A plain opaque light blue (ARGB). */
    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
