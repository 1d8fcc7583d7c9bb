// Stand-in for the chart library's vertical axis (com.github.mikephil.charting), which no
// registry serves: it keeps what the app sets.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /**
     * The vertical axis a data set is plotted against.
     */
    public enum AxisDependency {
        LEFT
    }
}
