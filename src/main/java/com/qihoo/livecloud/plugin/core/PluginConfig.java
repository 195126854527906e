/*
 * Holds process-wide plugin settings: retry counts, primary and backup config URLs, and the
 * application context and install directory set by init. init must run before getAppContext or
 * getInstallDir is used, as getInstallDir falls back to the context's files directory when no
 * install path was given.
 */
package com.qihoo.livecloud.plugin.core;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.Logger;

import java.io.File;

public class PluginConfig {

    static int RETRY_COUNT_SWITCH_BACKUP = 3;

    public static int RETRY_COUNT_MAX = 3;
    static String URL_PLUGIN_CONFIG = "http://plugin-cdn.example/Object.getFile/livecloudsdk/";
    static String URL_BACKUP_PLUGIN_CONFIG = "http://plugin-cdn-backup.example/Object.getFile/livecloudsdk/";

    private static String mInstallDir;

    private static Context mContext;

    public static Context getAppContext() {
        return mContext;
    }

    public static void init(Context context, String installDir) {
        // Locking on the class sets context and directory together; a null context is logged and
        // rejected with NullPointerException before either field changes.
        synchronized (PluginConfig.class) {
            if (context == null) {
                Logger.e("Logger", "PluginConfig init context=" + context);
                throw new NullPointerException("context is null");
            }
            // Stores the application context rather than the caller's context.
            PluginConfig.mContext = context.getApplicationContext();
            PluginConfig.mInstallDir = installDir;
        }
    }

    public static File getInstallDir() {
        File installDir = null;
        // A non-empty path is created with any missing parents; a null or empty path falls back to
        // the app's internal files directory.
        if (!TextUtils.isEmpty(mInstallDir)) {
            installDir = new File(mInstallDir);
            if (!installDir.exists()) {
                installDir.mkdirs();
            }
        } else {
            installDir = getAppContext().getFilesDir();
        }
        return installDir;
    }
}
