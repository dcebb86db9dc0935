// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
// See charts/BarChart.java.
// The description draws nothing in this stand-in.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
