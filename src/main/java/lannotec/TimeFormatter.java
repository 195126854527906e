/*
 * Formats a duration in milliseconds as a clock-style string.
 */
package lannotec;

import java.util.Locale;

public final class TimeFormatter {
    /** "mm:ss", or "H:mm:ss" from an hour on. */
    public static String formatDuration(long ms) {
        // Negative input counts as 0, and the remaining milliseconds are dropped.
        long seconds = Math.max(0, ms) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3,725,000 ms is 3,725 s, which gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour minutes stay under 60, so 59,999 ms gives "00:59".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
