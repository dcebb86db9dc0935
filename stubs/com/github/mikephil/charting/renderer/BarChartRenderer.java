// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
// drawData draws each data set through drawDataSet: every entry is a bar from 0 to its y value
// (scaled by the animator's phaseY), barWidth x-units wide, mapped to pixels by the chart's
// Transformer, in the data set's colour for that entry. A subclass may override drawDataSet.
// drawValues writes each entry's value (through the data set's ValueFormatter) above its bar, or
// just inside its top when values are not drawn above bars.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer extends DataRenderer {
    protected final BarDataProvider mChart;

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        this.mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.getDataSets().size(); i++) {
            drawDataSet(c, data.getDataSets().get(i), i);
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            RectF bar = barRect(dataSet, dataSet.getEntryForIndex(i));
            if (!mViewPortHandler.isInBoundsLeft(bar.right)) {
                continue;
            }
            if (!mViewPortHandler.isInBoundsRight(bar.left)) {
                break;
            }
            mRenderPaint.setColor(dataSet.getColor(i));
            c.drawRect(bar, mRenderPaint);
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return;
        }
        float density = Resources.getSystem().getDisplayMetrics().density;
        mValuePaint.setTextSize(data.getValueTextSize() * density);
        mValuePaint.setTypeface(data.getValueTypeface());
        float gap = 4 * density;
        // Values are always drawn here; MPAndroidChart skips them when value drawing is turned off
        // or when the chart shows more entries than its visible-value limit.
        for (IBarDataSet dataSet : data.getDataSets()) {
            ValueFormatter formatter = dataSet.getValueFormatter();
            mValuePaint.setColor(dataSet.getValueTextColor());
            for (int i = 0; i < dataSet.getEntryCount(); i++) {
                BarEntry entry = dataSet.getEntryForIndex(i);
                RectF bar = barRect(dataSet, entry);
                float top = Math.min(bar.top, bar.bottom);
                String text = formatter != null ? formatter.getFormattedValue(entry.getY()) : String.valueOf(entry.getY());
                // A negative bar's value is also placed from its upper edge, which lies at 0;
                // MPAndroidChart places it below the bar.
                float y = mChart.isDrawValueAboveBarEnabled() ? top - gap : top + gap - mValuePaint.ascent();
                c.drawText(text, bar.centerX(), y, mValuePaint);
            }
        }
    }

    private RectF barRect(IBarDataSet dataSet, BarEntry entry) {
        float half = mChart.getBarData().getBarWidth() / 2f;
        RectF bar = new RectF(entry.getX() - half, entry.getY() * mAnimator.getPhaseY(), entry.getX() + half, 0f);
        Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
        transformer.rectValueToPixel(bar);
        return bar;
    }
}
