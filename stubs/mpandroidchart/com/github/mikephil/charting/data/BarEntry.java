// Stand-in for the chart library's bar data point (com.github.mikephil.charting), which no
// registry serves.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
    }
}
