package ui.objects;

import android.view.animation.Interpolator;

/**
 * Overshoots its end and swings back to it a few times, each swing smaller: amplitude sets how
 * fast the swings die down, frequency how many there are.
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
        // At time 0 the result is 0. At time 1 with amplitude 0.2 and frequency 20 it is about
        // 0.997: near 1 but not exactly 1.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
