/*
 * Eases out: t = 0.5 gives 1 - 0.25 = 0.75.
 */
package lannotec;

import android.animation.TimeInterpolator;

/** Ends slowly: the mirror of ease-in. */
public class EaseOutInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float t) {
        return 1 - (1 - t) * (1 - t);
    }
}
