/*
 * Labels an x position as seconds before the newest sample (60 minus the value) and leaves the 0
 * and 60 marks blank.
 */
package com.veldafen.akoiheart.main.view;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class MyFormatter implements IAxisValueFormatter {


    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        if (value == 0)
            return "";
        else if (value == 60)
            return "";
        else
            return (int)(60.0f - value % 60.0f) + "sec";

    }
}
