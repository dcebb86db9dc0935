// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
// See charts/BarChart.java.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class DataRenderer {
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DataRenderer(ChartAnimator animator, ViewPortHandler viewPortHandler) {
        this.mAnimator = animator;
        this.mViewPortHandler = viewPortHandler;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void drawData(Canvas c);

    public abstract void drawValues(Canvas c);
}
