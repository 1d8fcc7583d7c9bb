// Stand-in for the chart library's point (com.github.mikephil.charting), which no registry
// serves.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
