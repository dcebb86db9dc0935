package app.animation;

import android.view.animation.Interpolator;

/**
 * A damped spring: the value overshoots 1 and swings around it with falling height until it
 * settles. amplitude sets how fast the swing dies out (smaller settles sooner) and frequency how
 * many swings happen over the animation.
 */
public class BounceInterpolator implements Interpolator {

    private final double amplitude;
    private final double frequency;

    public BounceInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // 0 at time 0, then 1 - e^(-t/amplitude) * cos(frequency * t), which tends to 1.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
