// Stand-in for MPAndroidChart v3 (com.github.mikephil.charting), which no registry here serves,
// written for this project: only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's legend; this app hides it, so the stand-in never draws it. */
public class Legend extends ComponentBase {
}
