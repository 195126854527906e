/*
 * Makes the lenthevcdec native library available to the app, either from the APK's own native
 * library directory or as a plugin the live-cloud framework installs, and reports whether it can
 * be used. supportLent265dec looks for the library file in the APK's native library directory and
 * stores the outcome as the default-installed flag on the shared QHVCLentCodecPlugin singleton.
 * downloadAndInstall then runs initProxy, which returns at once when that flag is set. Otherwise
 * it loads an already installed plugin, or asks the framework to install it and loads it on
 * completion. A static flag stops a second downloadAndInstall from starting while one is running,
 * and all logging goes through MyLog, which prints only after setDebug(true).
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.plugin.core.PluginDownloadHelper;

import java.io.File;

public class QHVCLentCodec {
    public static final String LENT_CODEC = "lenthevcdec";
    private static final String TAG = "LENT_CODEC";
    private static boolean sDebug = false;
    /**
     * Set while an initProxy run is outstanding and cleared in both callback branches, so a new
     * run can start only after the previous one has reported back; volatile so other threads read
     * the current value.
     */
    private static volatile boolean sTaskDoing = false;
    /**
     * Caches only a positive answer from supportLent265dec; while it is false, each call checks
     * again.
     */
    private static boolean sIsLentCodecValid = false;

    private static final String PLUGIN = "lenthevcdec";
    private static final String VERSION = "6.5.40.18080301";

    /**
     * 下载并安装 lenthevcdec 插件
     */
    public static void downloadAndInstall(Context context) {
        MyLog.i(TAG, "download and install"); //通过下载器去下载安装

        // When a run is already in progress, the call only logs and returns; the callback below is
        // the only place the flag is cleared.
        if (!sTaskDoing) {
            sTaskDoing = true;
            initProxy(context, new Callback() {
                @Override
                public void onSuccess() {
                    MyLog.i(TAG, "on success");
                    sTaskDoing = false;
                }

                @Override
                public void onFailed(int ret) {
                    MyLog.i(TAG, "not init, because ret=" + ret);
                    sTaskDoing = false;
                }
            });
        } else {
            MyLog.i(TAG, "download and install. task doing...");
        }
    }

    /**
     * Returns nativeLibraryDir with a separator appended, so a directory D becomes D + "/".
     * Returns null when context is null, when the directory is empty, or when reading it throws.
     */
    public static String getLentSoInstallPath(Context context) {
        if (context != null) {
            try {
                String path = context.getApplicationInfo().nativeLibraryDir;
                if (!TextUtils.isEmpty(path)) {
                    return path + File.separator;
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        return null;
    }

    public static String getPluginDir() {
        return PluginDownloadHelper.getPluginDir();
    }

    /**
     * Each of the three paths below ends by calling onSuccess or onFailed on the given callback.
     */
    private static void initProxy(final Context context, final Callback callback) {
        final QHVCLentCodecPlugin liveCloudPlugin = QHVCLentCodecPlugin.getInstance();
        // Set by supportLent265dec when the library ships inside the APK, so nothing needs to be
        // loaded or downloaded.
        if (liveCloudPlugin.isDefaultPluginInstalled()) {
            MyLog.d(TAG, "default %s plugin installed", PLUGIN);
            callback.onSuccess();
            return;
        }
        if (liveCloudPlugin.isPluginInstalled()) {
            // loadPlugin returns 0 on success; any other code is passed to onFailed unchanged.
            int retCode = liveCloudPlugin.loadPlugin();
            if (retCode == 0) {
                MyLog.d(TAG, "%s plugin valid, version=%s", PLUGIN, liveCloudPlugin.getPluginVersion());
                callback.onSuccess();
            } else {
                MyLog.d(TAG, "%s plugin load failed, result=%d", PLUGIN, retCode);
                callback.onFailed(retCode);
            }
        } else {
            // The plugin is not installed yet, so the framework drives the install and reports
            // through these callbacks; progress is only logged.
            liveCloudPlugin.checkInstallPlugin(context, new ILiveCloudPlugin.PluginCallback() {
                @Override
                public void onStart(Context context) {
                    MyLog.d(TAG, "%s plugin onStart", PLUGIN);
                }

                @Override
                public void onProgress(Context context, int percent) {
                    MyLog.d(TAG, "%s plugin onProgress, progress=%d", PLUGIN, percent);
                }

                @Override
                public void onComplete(Context context, boolean succeed, int result) {
                    MyLog.d(TAG, "%s plugin onComplete, background=%b, result=%d", PLUGIN, succeed, result);
                    // Only result decides the outcome; succeed is logged but not checked, so
                    // result 0 with succeed false still loads the plugin.
                    if (result == 0) {
                        int retCode = liveCloudPlugin.loadPlugin();
                        if (retCode == 0) {
                            MyLog.d(TAG, "%s plugin onComplete load success", PLUGIN);
                            callback.onSuccess();
                        } else {
                            MyLog.e(TAG, "%s plugin onComplete load failed, result=%d", PLUGIN, retCode);
                            callback.onFailed(retCode);
                        }
                    } else {
                        MyLog.e(TAG, "%s plugin onComplete failed, result=%d", PLUGIN, result);
                        callback.onFailed(result);
                    }
                }

                @Override
                public void onCancel(Context context) {
                    MyLog.d(TAG, "%s plugin onCancel", PLUGIN);
                    // Cancellation is reported as failure code 1.
                    callback.onFailed(1);
                }
            });
        }
    }

    /**
     * True only when liblenthevcdec.so exists directly under the native library directory; false
     * for a null context or an unknown directory.
     */
    public static boolean isLentSoInApk(Context context) {
        if (context != null) {
            String lentInstallPath = getLentSoInstallPath(context);
            if (!TextUtils.isEmpty(lentInstallPath)) {
                // The library's file name inside the native library dir.
                String soPath = lentInstallPath + "lib" + LENT_CODEC + ".so";
                File f = new File(soPath);
                return f.exists();
            }
        }
        return false;
    }

    public static void setDebug(boolean debug) {
        QHVCLentCodec.sDebug = debug;
    }

    // 此接口本地会优先加载so库，下载等操作均需要在外面主动调用 downloadAndInstall(Context context) 方法
    public static boolean supportLent265dec(Context context) {
        // Once true, the answer holds for the rest of the process; a false result is computed
        // again on each call, so a plugin installed later by downloadAndInstall can turn it true.
        if (!sIsLentCodecValid) {
            boolean ret = false;
            try {
                MyLog.i(TAG, "load library: %s", LENT_CODEC);
                if (isLentSoInApk(context)) {
                    QHVCLentCodecPlugin localPlugin = QHVCLentCodecPlugin.getInstance();
                    // Marks the shared singleton as default-installed, so initProxy reports
                    // success without downloading.
                    localPlugin.setDefaultPluginInstalled(true);
                    ret = true;
                }
            } catch (Throwable e) {
                //ignore
            }
            if (!ret) {
                QHVCLentCodecPlugin downloadPlugin = QHVCLentCodecPlugin.getInstance();
                // Clears any earlier default flag so that initProxy takes the load or install
                // path; the answer then depends on whether the plugin is already installed.
                downloadPlugin.setDefaultPluginInstalled(false);
                ret = downloadPlugin.isPluginInstalled();
            }
            sIsLentCodecValid = ret;
        }
        return sIsLentCodecValid;
    }

    /**
     * Wrappers over android.util.Log that drop every message unless sDebug is set; the varargs
     * forms run String.format only when logging is on.
     */
    static class MyLog {
        private MyLog() {
        }

        public static void d(String tag, String format, Object... args) {
            if (sDebug) {
                Log.d(tag, String.format(format, args));
            }
        }

        public static void d(String tag, String msg) {
            if (sDebug) {
                Log.d(tag, msg);
            }
        }

        public static void i(String tag, String format, Object... args) {
            if (sDebug) {
                Log.i(tag, String.format(format, args));
            }
        }

        public static void i(String tag, String msg) {
            if (sDebug) {
                Log.i(tag, msg);
            }
        }

        public static void e(String tag, String format, Object... args) {
            if (sDebug) {
                Log.e(tag, String.format(format, args));
            }
        }

        public static void e(String tag, String msg) {
            if (sDebug) {
                Log.e(tag, msg);
            }
        }
    }

    /**
     * Each path of initProxy ends in one of these; onFailed receives the loader's or installer's
     * code, or 1 on cancel.
     */
    interface Callback {
        void onSuccess();

        void onFailed(int ret);
    }

    /**
     * Describes the lenthevcdec plugin to the ILiveCloudPlugin base class. downloadAndInstall and
     * supportLent265dec both use this one instance, so a default-installed flag set by one is seen
     * by the other.
     */
    static class QHVCLentCodecPlugin extends ILiveCloudPlugin {
        private static QHVCLentCodecPlugin sInstance;

        QHVCLentCodecPlugin() {
            super(PLUGIN, VERSION, "6.5.40.18080301", 172032L);
        }

        /**
         * Lazy creation under the class lock, so concurrent first calls get the same instance.
         */
        public static synchronized QHVCLentCodecPlugin getInstance() {
            if (sInstance == null) {
                sInstance = new QHVCLentCodecPlugin();
            }
            return sInstance;
        }
    }

}
