/*
 * Loads a native library by its short name and reports success as a boolean instead of throwing.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

public class SDKUtils {

    /**
     * Loads a native library by its short name ("transcore" for libtranscore.so). The context may
     * be null. Returns false instead of throwing when the library is missing or cannot load.
     */
    public static boolean loadLibrary(Context context, String name) {
        try {
            // The context is not used.
            System.loadLibrary(name);
            return true;
        } catch (Throwable t) {
            Logger.w("SDKUtils", "loadLibrary " + name + " failed: " + t.getMessage());
            return false;
        }
    }
}
