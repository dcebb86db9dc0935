// Stand-in for CircleProgressView (at.grabner:circleprogress), which is not in this build.
// Own code written from this project's calls: a View that draws a rim ring, a bar arc for
// value/maxValue (clockwise from the top), and the value as whole-number text with an optional unit.
// setValueAnimated animates the value; getValue() reads it.
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class CircleProgressView extends View {
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    private float value;
    private float maxValue = 100f;
    private String unit = "";
    private boolean unitVisible;
    private ValueAnimator animator;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        // attrs reach only View here, so layout attributes are ignored; the library reads its cpv_
        // attributes (colours, widths, values) from them, while this stub always starts from the
        // fixed paints below.
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(10 * density);
        rimPaint.setColor(Color.parseColor("#AADDDDDD"));
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(10 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.parseColor("#FF5722"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24 * density);
        unitPaint.setColor(Color.BLACK);
        unitPaint.setTextSize(12 * density);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setRimColor(int color) {
        rimPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        unitPaint.setColor(color);
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(int textSize) {
        textPaint.setTextSize(textSize);
        invalidate();
    }

    /** Unit text size in pixels. */
    public void setUnitSize(int unitSize) {
        unitPaint.setTextSize(unitSize);
        invalidate();
    }

    public void setTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    public void setUnitTextTypeface(Typeface typeface) {
        unitPaint.setTypeface(typeface);
        invalidate();
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
        invalidate();
    }

    public void setUnit(String unit) {
        this.unit = unit == null ? "" : unit;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValueAnimated(float valueTo, long animationDuration) {
        setValueAnimated(value, valueTo, animationDuration);
    }

    public void setValueAnimated(float valueFrom, float valueTo, long animationDuration) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(valueFrom, valueTo);
        animator.setDuration(Math.max(0L, animationDuration));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        value = valueFrom;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.end();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth());
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - stroke;
        if (diameter <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        circle.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);
        canvas.drawArc(circle, 0f, 360f, false, rimPaint);
        float fraction = maxValue > 0 ? Math.max(0f, Math.min(1f, value / maxValue)) : 0f;
        if (fraction > 0f) {
            canvas.drawArc(circle, -90f, 360f * fraction, false, barPaint);
        }

        String text = String.valueOf(Math.round(value));
        float textWidth = textPaint.measureText(text);
        float unitWidth = unitVisible ? unitPaint.measureText(unit) : 0f;
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        float textCenter = cx - unitWidth / 2f;
        canvas.drawText(text, textCenter, baseline, textPaint);
        if (unitVisible && !unit.isEmpty()) {
            canvas.drawText(unit, textCenter + textWidth / 2f, baseline, unitPaint);
        }
    }
}
