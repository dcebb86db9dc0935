// Stand-in for FlowTextView (uk.co.deanwild:flowtextview), which is not in this build.
// Own code written from this project's calls: a RelativeLayout that draws its text itself, line by
// line, in the widest free stretch beside its visible children (e.g. an image), so the text flows
// around them. It grows its height to fit the text. getText() reads the text back.
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FlowTextView extends RelativeLayout {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private final List<Line> lines = new ArrayList<>();
    private int textHeight;

    private static final class Line {
        final String text;
        final float x;
        final float baseline;

        Line(String text, float x, float baseline) {
            this.text = text;
            this.x = x;
            this.baseline = baseline;
        }
    }

    public FlowTextView(Context context) {
        this(context, null);
    }

    public FlowTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(Color.BLACK);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(CharSequence text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public CharSequence getText() {
        return text;
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(int textSize) {
        paint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int wanted = Math.max(getMeasuredHeight(), textHeight + getPaddingTop() + getPaddingBottom());
            setMeasuredDimension(getMeasuredWidth(), resolveSize(wanted, heightMeasureSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int height = layoutLines(r - l);
        if (height != textHeight) {
            textHeight = height;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /** Breaks the text into lines around the children; returns the height the text needs. */
    private int layoutLines(int width) {
        lines.clear();
        float left = getPaddingLeft();
        float right = width - getPaddingRight();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent + metrics.leading;
        if (lineHeight <= 0) {
            lineHeight = paint.getTextSize() * 1.2f;
        }
        if (right <= left || lineHeight <= 0) {
            return 0;
        }
        // Styles and links in a Spanned text are lost here, because each line is drawn as a plain
        // string with one paint, unlike the library's FlowTextView, which draws styled spans and
        // handles taps on links.
        String all = text.toString();
        float top = getPaddingTop();
        int start = 0;
        int guard = 0;
        while (start < all.length() && guard++ < 10000) {
            float[] span = freeSpan(left, right, top, top + lineHeight);
            float spanWidth = span[1] - span[0];
            if (spanWidth < paint.measureText("MM") && spanWidth < right - left) {
                top += lineHeight;
                continue;
            }
            int newline = all.indexOf('\n', start);
            int end = newline < 0 ? all.length() : newline;
            int count = paint.breakText(all, start, end, true, spanWidth, null);
            // Robolectric's Paint may count past end, so the line stops at end at most.
            int stop = Math.min(end, start + Math.max(1, count));
            if (stop < end) {
                int space = all.lastIndexOf(' ', stop);
                if (space > start) {
                    stop = space + 1;
                }
            }
            lines.add(new Line(all.substring(start, stop).trim(), span[0], top + lineHeight - metrics.descent));
            top += lineHeight;
            start = stop;
            if (start == newline) {
                start++;
            }
        }
        return (int) Math.ceil(top - getPaddingTop());
    }

    /** The widest horizontal stretch between left and right that no visible child covers in [top, bottom). */
    private float[] freeSpan(float left, float right, float top, float bottom) {
        List<float[]> free = new ArrayList<>();
        free.add(new float[]{left, right});
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || child.getBottom() <= top || child.getTop() >= bottom) {
                continue;
            }
            List<float[]> next = new ArrayList<>();
            for (float[] s : free) {
                if (child.getRight() <= s[0] || child.getLeft() >= s[1]) {
                    next.add(s);
                    continue;
                }
                if (child.getLeft() > s[0]) {
                    next.add(new float[]{s[0], child.getLeft()});
                }
                if (child.getRight() < s[1]) {
                    next.add(new float[]{child.getRight(), s[1]});
                }
            }
            free = next;
        }
        float[] best = new float[]{left, left};
        for (float[] s : free) {
            if (s[1] - s[0] > best[1] - best[0]) {
                best = s;
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Line line : lines) {
            canvas.drawText(line.text, line.x, line.baseline, paint);
        }
    }
}
