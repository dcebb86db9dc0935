// Stand-in for ShapeRipple (com.rodolfonavalon:shape-ripple-library), which is not in this build.
// Own code written from this project's calls: a View that draws rings growing out from its centre
// and fading, repeated while running. It starts when attached to a window; stopRipple() stops it and
// clears the rings, startRipple() starts it again; isRippleRunning() tells which.
package com.rodolfonavalon.shaperipplelibrary;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ShapeRipple extends View {
    private static final int RINGS = 3;
    private static final long DURATION_MS = 1500L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private boolean stopped;
    private float phase;

    public ShapeRipple(Context context) {
        this(context, null);
    }

    public ShapeRipple(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Here attrs only reaches the View constructor and the library's own ripple attributes, such
     * as colour and duration, are never read, so every ripple is RINGS white rings over
     * DURATION_MS; ShapeRipple itself styles the ripple from those attributes.
     */
    public ShapeRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    public void startRipple() {
        stopped = false;
        if (animator == null && isAttachedToWindow()) {
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(DURATION_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    phase = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
    }

    public void stopRipple() {
        stopped = true;
        cancel();
        invalidate();
    }

    public boolean isRippleRunning() {
        return animator != null;
    }

    private void cancel() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!stopped) {
            startRipple();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        for (int i = 0; i < RINGS; i++) {
            float t = (phase + (float) i / RINGS) % 1f;
            paint.setAlpha((int) (255 * (1f - t)));
            canvas.drawCircle(cx, cy, maxRadius * t, paint);
        }
    }
}
