/*
 * Shifts the separator's baseline up by a tenth of the font's ascent. The shift is applied both
 * when text is measured and when it is drawn, so the laid-out size and the drawn position agree.
 */
package spans;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span for the ":" between two round-win counts. The separator is drawn smaller than the digits
 * (RelativeSizeSpan), so this span lifts its baseline to keep it centred on the digits.
 */
public class SeparatorSpan extends MetricAffectingSpan {

    /** Share of the ascent the separator is raised by. */
    private static final float RAISE = 0.1f;

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        apply(tp);
    }

    /**
     * For an ascent of -40 px the shift is (int) -4.0 = -4, four pixels up. The cast truncates
     * toward zero, so an ascent of -9 gives 0. The += adds to any shift already set on the paint.
     */
    private void apply(TextPaint tp) {
        // ascent() is negative, so adding it moves the baseline up.
        tp.baselineShift += (int) (tp.ascent() * RAISE);
    }
}
