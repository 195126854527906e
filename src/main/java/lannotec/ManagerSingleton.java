/*
 * A process-wide entry point. It owns the OkHttp flag that GlideConfigModule reads and forwards
 * holder creation to a DefaultManagerProvider. getInstance creates the single instance lazily
 * using double-checked locking.
 */
package lannotec;

import android.content.Context;

public class ManagerSingleton implements ManagerProvider {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile ManagerSingleton instance = null;
    private ManagerProvider provider;
    /**
     * The flag is static, so it can be set whether or not the instance exists yet.
     */
    private static boolean okHttpEnabled = false;

    private ManagerSingleton() {
        this.provider = new DefaultManagerProvider();
    }

    public static ManagerSingleton getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ManagerSingleton.class) {
                if (instance == null) {
                    instance = new ManagerSingleton();
                }
            }
        }
        return instance;
    }

    /**
     * Sets up image loading for the process; it must run before Glide is first used, so that
     * OkHttp loading takes effect.
     */
    public static void initialize() {
        enableOkHttp();
        getInstance();
    }

    public static void enableOkHttp() {
        okHttpEnabled = true;
    }

    public static boolean isOkHttpEnabled() {
        return okHttpEnabled;
    }

    @Override
    public final ManagerHolder createHolder(Context context) {
        if (provider != null) {
            return provider.createHolder(context);
        }
        return null;
    }
}
