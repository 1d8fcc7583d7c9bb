// Stand-in for the chart library's drawing area (com.github.mikephil.charting), which no registry
// serves: the app only receives it in IValueFormatter.getFormattedValue.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
