// Stand-in for the chart library's bar series list (com.github.mikephil.charting), which no
// registry serves.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
}
