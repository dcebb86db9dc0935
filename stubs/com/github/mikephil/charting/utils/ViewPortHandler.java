// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
// The area of the chart view the data is drawn in, in pixels.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        contentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return contentRect;
    }

    /** Whether pixel x is not left of the content area (one pixel of slack). */
    public boolean isInBoundsLeft(float x) {
        return x >= contentRect.left - 1f;
    }

    /** Whether pixel x is not right of the content area (one pixel of slack). */
    public boolean isInBoundsRight(float x) {
        return x <= contentRect.right + 1f;
    }
}
