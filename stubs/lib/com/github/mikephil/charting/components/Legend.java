// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.components;

/** While enabled, the chart draws each data set's label next to a square of its colour. */
public class Legend extends ComponentBase {
}
