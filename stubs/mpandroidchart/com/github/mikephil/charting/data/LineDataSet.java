// Stand-in for the chart library's line series (com.github.mikephil.charting), which no registry
// serves: it keeps the points and the settings the app gives.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/**
 * Its setters only store values that nothing reads, while the chart library draws the line with
 * them.
 */
public class LineDataSet extends DataSet<Entry> {
    /**
     * How the line joins its points.
     */
    public enum Mode {
        /**
         * Only CUBIC_BEZIER exists here, while the library also has LINEAR, STEPPED and
         * HORIZONTAL_BEZIER.
         */
        CUBIC_BEZIER
    }

    private float lineWidth;
    private int circleColor;
    private float circleRadius;
    private float circleHoleRadius;
    private int circleColorHole;
    private Mode mode;
    private boolean drawValues = true;
    private YAxis.AxisDependency axisDependency;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setCircleHoleRadius(float circleHoleRadius) {
        this.circleHoleRadius = circleHoleRadius;
    }

    public void setCircleColorHole(int circleColorHole) {
        this.circleColorHole = circleColorHole;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }
}
