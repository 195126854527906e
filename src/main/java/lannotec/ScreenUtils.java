/*
 * Screen and resource helpers: pixel conversion, resource id lookup with a reflective fallback,
 * status bar height, activity liveness, and adaptScreen, which rewrites shared DisplayMetrics so
 * layouts scale to a 360 dp wide screen. adaptScreen keeps the first density and scaledDensity it
 * sees in static fields. A configuration callback refreshes scaledDensity when the font scale
 * changes, so later calls keep the user's text scaling.
 */
package lannotec;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public final class ScreenUtils {
    /**
     * Stays zero until the first adaptScreen call, and that zero serves as the first-call check.
     */
    private static float density;
    private static Method getIdentifierMethod;
    private static float scaledDensity;

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, double dp) {
        // Adds 0.5 before truncating in order to round: density 1.5 and 3 dp give 4.5 + 0.5 = 5
        // px.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5);
    }

    public static int getResourceId(Context context, String name, String type, String defPackage) {
        // Tries a fixed package first; defPackage is used only when that lookup returns 0.
        int id = context.getResources().getIdentifier(name, type, "com.qh.mse.freevideo");
        if (id != 0) {
            return id;
        }
        // Double-checked lock so the Method is looked up once; if the lookup throws, the field
        // stays null and later calls try again.
        if (getIdentifierMethod == null) {
            synchronized (ScreenUtils.class) {
                if (getIdentifierMethod == null) {
                    try {
                        Method method = Resources.class.getDeclaredMethod("getIdentifier", String.class, String.class, String.class);
                        getIdentifierMethod = method;
                        method.setAccessible(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            if (getIdentifierMethod != null) {
                return (Integer) getIdentifierMethod.invoke(context.getResources(), name, type, defPackage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Rescales metrics so the screen is 360 dp wide. widthPixels 1080 gives density 3.0 and
     * densityDpi 480. The original density is stored on the first call only; every call patches
     * the application's and the given activity's metrics.
     */
    public static void adaptScreen(final Activity activity, final Application application) {
        DisplayMetrics displayMetrics = application.getResources().getDisplayMetrics();
        if (density == 0) {
            density = displayMetrics.density;
            scaledDensity = displayMetrics.scaledDensity;
            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public final void onConfigurationChanged(Configuration configuration) {
                    if (configuration != null && configuration.fontScale > 0) {
                        // Reads scaledDensity again after a font scale change, so the next
                        // adaptScreen keeps the user's text size ratio.
                        scaledDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public final void onLowMemory() {
                }
            });
        }
        float targetDensity = (((float) displayMetrics.widthPixels) / 360);
        // Keeps the font-scale ratio: density 2.75 and scaledDensity 3.3 with target 3.0 give 3.3
        // / 2.75 * 3.0 = 3.6.
        float targetScaledDensity = scaledDensity / density * targetDensity;
        int targetDensityDpi = (int) (targetDensity * DisplayMetrics.DENSITY_DEFAULT);
        displayMetrics.density = targetDensity;
        displayMetrics.scaledDensity = targetScaledDensity;
        displayMetrics.densityDpi = targetDensityDpi;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        dm.density = targetDensity;
        dm.scaledDensity = targetScaledDensity;
        dm.densityDpi = targetDensityDpi;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // A null activity counts as destroyed; isDestroyed is consulted only on API 17 and above,
        // where it exists.
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static int getStatusBarHeight(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }

        int height;
        try {
            // A missing dimen gives id 0, which makes getDimensionPixelSize throw and lands in the
            // 44 dp fallback.
            int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
            height = Resources.getSystem().getDimensionPixelSize(resourceId);
        } catch (Throwable e) {
            height = dpToPx(context, 44.0);
        }
        // A zero or negative system value also falls back to 44 dp.
        if (height <= 0) {
            height = dpToPx(context, 44.0);
        }
        return height;
    }
}
