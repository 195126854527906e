/*
 * Reads PluginGlobals.application on each call, so it returns whatever that field holds at that
 * moment.
 */
package lannotec;

import android.content.Context;

public final class AppContext {
    public static Context getContext() {
        return PluginGlobals.application;
    }
}
