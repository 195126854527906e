package lannotec;

import android.support.v4.view.ViewCompat;
import android.view.View;

public final class LayoutDirectionUtils {
    /** 1 for right-to-left. */
    public static int getLayoutDirection(View view) {
        return ViewCompat.getLayoutDirection(view);
    }
}
