// Stand-in for MPAndroidChart's BarChart, which can't be had here: a hellocharts
// ColumnChartView that draws one column per bar entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;

import lecho.lib.hellocharts.view.ColumnChartView;

public class BarChart extends ColumnChartView {
    private final Legend legend = new Legend();
    private final Description description = new Description();

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Columns always fill their slots.
    public void setFitBars(boolean fit) {
    }

    public void setData(BarData data) {
        setColumnChartData(data.toColumnChartData());
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setTouchEnabled(boolean enabled) {
        setInteractive(enabled);
    }

    // Bars are drawn at full height at once.
    public void animateY(int durationMillis) {
    }
}
