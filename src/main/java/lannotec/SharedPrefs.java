/*
 * Lazily created singleton wrapping one private preferences file; get returns the stored string,
 * or null when the key is absent.
 */
package lannotec;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static volatile SharedPrefs instance = null;

    /**
     * The file is opened when the instance is built, so PluginGlobals.context must be set before
     * the first getInstance call.
     */
    public SharedPreferences prefs = PluginGlobals.context.getSharedPreferences("qhvc_spref", Context.MODE_PRIVATE);

    private SharedPrefs() {}

    public static SharedPrefs getInstance() {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs();
                }
            }
        }
        return instance;
    }

    public final String get(String key) {
        return prefs.getString(key, null);
    }
}
