// Stand-in for MPAndroidChart's BarData, which can't be had here: holds one set and turns it
// into hellocharts columns for the stand-in BarChart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;

public class BarData {
    private final BarDataSet set;

    public BarData(BarDataSet set) {
        this.set = set;
    }

    // Not in MPAndroidChart: one column per entry, in list order, coloured with the set's
    // colours (cycled). Read when the chart gets the data, so later setColors calls count.
    public ColumnChartData toColumnChartData() {
        List<Column> columns = new ArrayList<>();
        List<Integer> colors = set.colors;
        for (int i = 0; i < set.entries.size(); i++) {
            SubcolumnValue value = new SubcolumnValue(set.entries.get(i).y);
            if (!colors.isEmpty()) {
                value.setColor(colors.get(i % colors.size()));
            }
            columns.add(new Column(Collections.singletonList(value)));
        }
        return new ColumnChartData(columns);
    }
}
