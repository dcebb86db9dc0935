// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
// A View that draws the bars of its BarData through its renderer (a BarChartRenderer unless
// setRenderer gave another), the values above the bars, and the x-axis labels below them (through
// the x axis' ValueFormatter) when the x axis is enabled. Without data it shows the no-data text.
// Touch, zoom, grid, y axes, legend and description draw or do nothing. animateY grows the bars.
// getBarData() reads the data back.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View implements BarDataProvider {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Transformer transformer = new Transformer(viewPortHandler);
    private final ChartAnimator animator;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DataRenderer renderer;
    private BarData data;
    private String noDataText = "No chart data available.";
    private float extraBottomOffset;
    private boolean drawValueAboveBar = true;
    private boolean pinchZoom;
    private boolean drawBarShadow;
    private boolean drawGridBackground;
    private boolean touchEnabled = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        renderer = new BarChartRenderer(this, animator, viewPortHandler);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    @Override
    public BarData getBarData() {
        return data;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        // One transformer serves both axes here, so the axis argument is ignored; MPAndroidChart
        // keeps separate transformers for the left and right axis.
        return transformer;
    }

    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return drawValueAboveBar;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public void setRenderer(DataRenderer renderer) {
        if (renderer != null) {
            this.renderer = renderer;
        }
    }

    public ChartAnimator getAnimator() {
        return animator;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /** Extra room below the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        animator.animateY(durationMillis, easing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (data == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setColor(Color.rgb(247, 189, 51));
                textPaint.setTextSize(12 * density);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
            }
            return;
        }
        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        textPaint.setTextSize(xAxis.getTextSize() * density);
        textPaint.setTypeface(xAxis.getTypeface());
        textPaint.setColor(xAxis.getTextColor());
        float labelHeight = labels ? textPaint.descent() - textPaint.ascent() + 4 * density : 0f;
        float valueHeight = data.getValueTextSize() * density * 1.5f;
        viewPortHandler.setContentRect(getPaddingLeft(), getPaddingTop() + valueHeight,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() - extraBottomOffset * density - labelHeight);
        float halfBar = data.getBarWidth() / 2f;
        // The y range runs from the data's lowest to its highest y value, with no space added
        // above the tallest bar; MPAndroidChart's y axis adds spacing at the top (10% by default).
        transformer.setValueRange(data.getXMin() - halfBar, data.getXMax() + halfBar, data.getYMin(), data.getYMax());

        renderer.drawData(canvas);
        renderer.drawValues(canvas);

        if (labels && !data.getDataSets().isEmpty()) {
            ValueFormatter formatter = xAxis.getValueFormatter();
            // Labels here come one per entry of the first data set, placed at that entry's x
            // value; MPAndroidChart computes label positions from the axis range and granularity
            // instead.
            IBarDataSet set = data.getDataSets().get(0);
            // Labels always go below the bars here, whatever getXAxis().getPosition() holds; in
            // MPAndroidChart that position, TOP by default, decides where they are drawn.
            float baseline = viewPortHandler.getContentRect().bottom + 4 * density - textPaint.ascent();
            float[] point = new float[2];
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = set.getEntryForIndex(i).getX();
                point[0] = x;
                point[1] = 0f;
                transformer.pointValuesToPixel(point);
                String text = formatter != null ? formatter.getFormattedValue(x) : String.valueOf(Math.round(x));
                canvas.drawText(text, point[0], baseline, textPaint);
            }
        }
    }
}
