// Stand-in for the chart library's line series list (com.github.mikephil.charting), which no
// registry serves.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
}
