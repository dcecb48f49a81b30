// Stand-in for MPAndroidChart's BarDataSet, which can't be had here: the bars and their
// colours. Value labels are not drawn, so their settings are ignored.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {
    final List<BarEntry> entries;
    List<Integer> colors = new ArrayList<>();

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setDrawValues(boolean enabled) {
    }

    public void setValueTextColor(int color) {
    }

    public void setValueTextSize(float size) {
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }
}
