// Stand-in for the chart library's point marker (com.github.mikephil.charting), which no registry
// serves: a view group holding the app's marker layout; subclasses fill it per entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends FrameLayout {
    private Chart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(Chart chartView) {
        this.chartView = chartView;
    }

    public Chart getChartView() {
        return chartView;
    }

    /**
     * Called with the entry the marker is shown for. Subclasses fill their views from it.
     */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /**
     * How far the marker is drawn from its point: not moved by default.
     */
    public MPPointF getOffset() {
        return new MPPointF(0f, 0f);
    }
}
