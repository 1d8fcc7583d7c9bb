// Stand-in for the chart library's highlighted point (com.github.mikephil.charting), which no
// registry serves: the app only receives it in MarkerView.refreshContent.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
