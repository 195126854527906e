/*
 * Eases in by squaring t, so t = 0.5 gives 0.25.
 */
package lannotec;

import android.animation.TimeInterpolator;

/** Starts slowly: t squared. */
public class EaseInInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float t) {
        return t * t;
    }
}
