package chart;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar renderer of the millionaire audience chart: each bar is drawn as a rectangle with corners
 * rounded by the radius set through setRadius (0 draws square corners), in the data set's colour
 * for that bar, and grows with the chart's Y animation.
 */
public class CustomBarChartRenderer extends BarChartRenderer {

    private float radius;

    public CustomBarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer transformer = mChart.getTransformer(dataSet.getAxisDependency());
        float halfWidth = mChart.getBarData().getBarWidth() / 2f;
        float phaseY = mAnimator.getPhaseY();

        for (int i = 0; i < dataSet.getEntryCount(); i++) {
            BarEntry entry = dataSet.getEntryForIndex(i);
            RectF bar = new RectF(entry.getX() - halfWidth, entry.getY() * phaseY, entry.getX() + halfWidth, 0f);
            transformer.rectValueToPixel(bar);
            mRenderPaint.setColor(dataSet.getColor(i));
            c.drawRoundRect(bar, radius, radius, mRenderPaint);
        }
    }
}
