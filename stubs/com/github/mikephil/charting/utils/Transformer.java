// Stand-in for MPAndroidChart 3.1 (com.github.PhilJay:MPAndroidChart), which is not in this build.
// Own code written from this project's calls (q/fragments/MillionaireActivityFragment, chart/CustomBarChartRenderer).
// Maps chart values to pixels of the view port: the x range [xMin, xMax] spans the content width,
// the y range [yMin, yMax] the content height, upwards.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float xMin;
    private float xRange = 1f;
    private float yMin;
    private float yRange = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    public void setValueRange(float xMin, float xMax, float yMin, float yMax) {
        this.xMin = xMin;
        this.xRange = xMax > xMin ? xMax - xMin : 1f;
        this.yMin = yMin;
        this.yRange = yMax > yMin ? yMax - yMin : 1f;
    }

    /**
     * Values map straight onto the content rect, with no zoom or pan matrix applied, unlike
     * MPAndroidChart's Transformer.
     */
    private float pixelX(float x) {
        RectF content = viewPortHandler.getContentRect();
        return content.left + (x - xMin) / xRange * content.width();
    }

    private float pixelY(float y) {
        RectF content = viewPortHandler.getContentRect();
        return content.bottom - (y - yMin) / yRange * content.height();
    }

    /** Turns a rectangle in values into pixels, in place. */
    public void rectValueToPixel(RectF r) {
        r.set(pixelX(r.left), pixelY(r.top), pixelX(r.right), pixelY(r.bottom));
    }

    /** Turns (x, y) value pairs into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = pixelX(pts[i]);
            pts[i + 1] = pixelY(pts[i + 1]);
        }
    }
}
