// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    int getColor(int index);

    YAxis.AxisDependency getAxisDependency();

    ValueFormatter getValueFormatter();

    int getValueTextColor();
}
