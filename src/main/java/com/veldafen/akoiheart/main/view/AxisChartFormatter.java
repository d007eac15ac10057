/*
 * Turns axis values into labels made of the number plus "sec", and leaves the labels at exactly 0
 * and 60 blank.
 */
package com.veldafen.akoiheart.main.view;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisChartFormatter implements IAxisValueFormatter {
    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        if (value == 0 || value == 60)
            return "";
        else {
            // Float concatenation keeps the decimal part, so a value of 30 prints as "30.0sec".
            return value + "sec";
        }
    }
}
