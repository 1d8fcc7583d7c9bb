// Stand-in for the chart library's horizontal axis (com.github.mikephil.charting), which no
// registry serves: it keeps what the app sets.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM, BOTH_SIDED
    }

    private boolean centerAxisLabels;
    private XAxisPosition position;
    private float spaceMax;

    public void setCenterAxisLabels(boolean centerAxisLabels) {
        this.centerAxisLabels = centerAxisLabels;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setSpaceMax(float spaceMax) {
        this.spaceMax = spaceMax;
    }
}
