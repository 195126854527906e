/*
 * Decides whether the qycodec native decoder is usable and, if not, obtains it as a downloadable
 * plugin. supportQy265dec first tries the bundled library and falls back to the plugin's installed
 * state, setting the plugin's default-installed flag to match. downloadAndInstall starts initProxy
 * only when no run is pending, guarded by sTaskDoing. initProxy either accepts the bundled copy,
 * loads an already installed plugin, or downloads the plugin and then loads it. Logging goes
 * through MyLog, which prints only after setDebug(true).
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.util.Log;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

public class QHVCQyCodec {

    private static final String VERSION = "2.6.1.18042402";
    private static final String PLUGIN = "qycodec";

    private static final String QY_CODEC = "qycodec";
    private static final String TAG = "QY_CODEC";

    /**
     * Read by every MyLog method; false by default, so nothing is logged.
     */
    private static boolean sDebug = false;

    /**
     * Cached result of supportQy265dec: true sticks, while false lets the next call try again.
     */
    private static boolean sIsQyCodecValid =false;

    /**
     * True while an initProxy run is pending, and cleared by either callback; volatile so a reset
     * made on the callback thread is seen by later callers.
     */
    private static volatile boolean sTaskDoing = false;

    /**
     * set to true when need show debug logs
     */
    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean supportQy265dec(Context context) {
        if(!sIsQyCodecValid){
            // The flag is set before trying, so a successful System.loadLibrary leaves it true,
            // and any Throwable, such as UnsatisfiedLinkError, clears it.
            sIsQyCodecValid = true;
            try {
                MyLog.i(TAG, "load library: "+QY_CODEC);
                System.loadLibrary(QY_CODEC);
                QHVCQyCodecPlugin manager = QHVCQyCodecPlugin.getInstance();
                manager.setDefaultPluginInstalled(true);
            } catch (Throwable e) {
                sIsQyCodecValid = false;
            }
            // Without the bundled library, the result depends on whether the downloadable plugin
            // is already installed.
            if(!sIsQyCodecValid){
                QHVCQyCodecPlugin manager = QHVCQyCodecPlugin.getInstance();
                manager.setDefaultPluginInstalled(false);
                sIsQyCodecValid = manager.isPluginInstalled();
            }
        }
        return sIsQyCodecValid;
    }

    public static void downloadAndInstall(final Context context){
        MyLog.i(TAG, "download and install");
        // A second call while a run is pending only logs and returns, so at most one download is
        // started per pending run.
        if(!sTaskDoing) {
            sTaskDoing = true;
            initProxy(context, new Callback() {
                @Override
                public void onSuccess() {
                    MyLog.i(TAG, "on success");
                    sTaskDoing = false;
                }

                @Override
                public void onFailed(int ret) {
                    MyLog.i(TAG, "not init, because ret="+ret);
                    sTaskDoing = false;
                }
            });
        }
        else {
            MyLog.i(TAG, "download and install. task doing...");
        }
    }



    /**
     * Completion hook for initProxy; onFailed receives the load or install result code, or 1 on
     * cancel.
     */
    interface Callback{
        void onSuccess();
        void onFailed(int ret);
    }

    private static void initProxy(final Context context, final Callback callback){
        final QHVCQyCodecPlugin liveCloudPlugin = QHVCQyCodecPlugin.getInstance();
        // The bundled library, flagged by supportQy265dec, needs no download or load.
        if(liveCloudPlugin.isDefaultPluginInstalled()) {
            MyLog.d(TAG, "default %s plugin installed", PLUGIN);
            callback.onSuccess();
            return;
        }
        if (liveCloudPlugin.isPluginInstalled()) {
            int result = liveCloudPlugin.loadPlugin();
            if (result == 0) {
                MyLog.d(TAG, "%s plugin valid, version=%s", PLUGIN, liveCloudPlugin.getPluginVersion());
                callback.onSuccess();
            } else {
                MyLog.d(TAG, "%s plugin load failed, result=%d", PLUGIN, result);
                callback.onFailed(result);
            }
        } else {
            // Installs asynchronously. onCancel and onComplete each end in onSuccess or onFailed,
            // and either one clears sTaskDoing.
            liveCloudPlugin.checkInstallPlugin(context, new ILiveCloudPlugin.PluginCallback() {
                @Override
                public void onStart(Context context) {
                    MyLog.d(TAG, "%s plugin onStart", PLUGIN);
                }

                @Override
                public void onProgress(Context context, int totalSize) {
                    MyLog.d(TAG, "%s plugin onProgress, progress=%d", PLUGIN, totalSize);
                }

                @Override
                public void onCancel(Context context) {
                    MyLog.d(TAG, "%s plugin onCancel", PLUGIN);
                    callback.onFailed(1);
                }

                @Override
                public void onComplete(Context context, boolean downloadSuccess, int result) {
                    MyLog.d(TAG, "%s plugin onComplete, background=%b, result=%d", PLUGIN, downloadSuccess, result);
                    // Only a zero install result goes on to load the plugin; any other code is
                    // passed to onFailed unchanged.
                    if (result == 0) {
                        int ret = liveCloudPlugin.loadPlugin();
                        if (ret == 0) {
                            MyLog.d(TAG, "%s plugin onComplete load success", PLUGIN);
                            callback.onSuccess();
                        } else {
                            MyLog.e(TAG, "%s plugin onComplete load failed, result=%d", PLUGIN, ret);
                            callback.onFailed(ret);
                        }
                    } else {
                        MyLog.e(TAG, "%s plugin onComplete failed, result=%d", PLUGIN, result);
                        callback.onFailed(result);
                    }
                }
            });
        }
    }

    /**
     * Logging wrappers that do nothing unless sDebug is set; the format variants call
     * String.format only when logging is on.
     */
    static class MyLog {

        private MyLog() {

        }

        public static void i(String tag, String msg) {
            if (sDebug)
                Log.i(tag, msg);
        }

        public static void i(String tag, String format, Object... args) {
            if (sDebug)
                Log.i(tag, String.format(format, args));
        }

        public static void d(String tag, String msg) {
            if (sDebug)
                Log.d(tag, msg);
        }

        public static void d(String tag, String format, Object... args) {
            if (sDebug)
                Log.d(tag, String.format(format, args));
        }

        public static void e(String tag, String msg) {
            if (sDebug)
                Log.e(tag, msg);
        }

        public static void e(String tag, String format, Object... args) {
            if (sDebug)
                Log.e(tag, String.format(format, args));
        }
    }

    /**
     * Singleton plugin descriptor for qycodec, passing VERSION for both version arguments.
     */
    static class QHVCQyCodecPlugin extends ILiveCloudPlugin {

        private static QHVCQyCodecPlugin sInstance;

        QHVCQyCodecPlugin() {
            super(QHVCQyCodec.PLUGIN, VERSION, VERSION, 448023L);
        }

        public synchronized static QHVCQyCodecPlugin getInstance() {
            if (sInstance == null) {
                sInstance = new QHVCQyCodecPlugin();
            }
            return sInstance;
        }
    }
}
