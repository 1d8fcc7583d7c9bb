// Stand-in for the chart library's chart description (com.github.mikephil.charting), which no
// registry serves: it keeps whether the app shows it.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
