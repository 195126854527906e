/*
 * Eases in and out with two parabolas that meet at t = 0.5, where both give 0.5.
 */
package lannotec;

import android.animation.TimeInterpolator;

/** Starts and ends slowly. */
public class EaseInOutInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float t) {
        // For example, t = 0.25 gives 0.125 and t = 0.75 gives 1 - 2 * 0.0625 = 0.875.
        return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
    }
}
