/*
 * Asks the support library whether the user allows this app's notifications.
 */
package lannotec;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public final class NotificationUtils {
    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
