/*
 * Shared, stateless interpolator instances plus two helpers that blend linearly between two
 * values, so callers can reuse them instead of allocating new ones.
 */
package lannotec;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public final class InterpolatorUtils {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator easeInOutInterpolator = new EaseInOutInterpolator();
    public static final TimeInterpolator easeInInterpolator = new EaseInInterpolator();
    public static final TimeInterpolator easeOutInterpolator = new EaseOutInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * A t of 0 gives start and 1 gives end, and values outside 0..1 go past them; for example
     * lerp(10, 20, 0.25) = 10 + 0.25 * 10 = 12.5.
     */
    public static float lerp(float start, float end, float t) {
        return start + t * (end - start);
    }

    /**
     * The offset is rounded, not truncated, so lerpInt(0, 5, 0.5) returns round(2.5) = 3.
     */
    public static int lerpInt(int start, int end, float t) {
        return start + Math.round(t * (end - start));
    }
}
