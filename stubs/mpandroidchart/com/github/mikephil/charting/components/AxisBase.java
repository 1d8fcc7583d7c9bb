// Stand-in for the chart library's axis settings (com.github.mikephil.charting), which no
// registry serves: it keeps what the app sets on an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private float textSize;
    private float granularity;
    private float axisMinimum;
    private IAxisValueFormatter valueFormatter;

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
