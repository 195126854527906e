/*
 * Reads navigation bar facts from the display and from the system's resources.
 */
package lannotec;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.Window;

public final class NavBarUtils {

    /** Whether the window's display is taller (or wider) than the part apps get. */
    public static boolean hasNavBar(Window window, Context context) {
        Display display = window.getWindowManager().getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        // A bar, or any other system decoration, makes the real size exceed the usable size on at
        // least one axis.
        return real.y > usable.y || real.x > usable.x;
    }

    public static int getNavBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework's own dimension by name; 0 means it is absent, so the height is
        // then 0.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
