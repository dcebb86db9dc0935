// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Transformer;

public interface BarDataProvider {
    BarData getBarData();

    Transformer getTransformer(YAxis.AxisDependency axis);

    boolean isDrawValueAboveBarEnabled();
}
