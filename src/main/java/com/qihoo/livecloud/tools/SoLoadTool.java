/*
 * Makes sure the native tools library is available, first by checking whether it is already
 * loaded, then by loading the "transcore" library synchronously, then by loading an installed
 * plugin, and finally by downloading the plugin and loading it when the download completes. A
 * process-wide cached flag records success. Queued work in RunnableManager is run only when one of
 * the first two checks succeeds.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

public class SoLoadTool {

    static String TAG ="LiveCloudPlugin";

    /**
     * Once set to true it is never reset, either from the Stats check or from a plugin load that
     * returned 0.
     */
    private static boolean mLibraryLoaded = false;


    public static boolean isSoLoaded() {
        // Stats is queried only while the flag is false, so after the first positive result later
        // calls return the cached value.
        if (!mLibraryLoaded) {
            mLibraryLoaded = Stats.isSoLoaded();
        }
        return mLibraryLoaded;
    }

    public static void verifyLibrary(Context context) {
        if (isSoLoaded()) {
            // Queued runnables run only on this path and the one after the synchronous load; the
            // plugin paths below never call runAll.
            RunnableManager.getInstance().runAll();
            return;
        }
        // The load is synchronous, so the re-check just below already reflects its outcome.
        LocalSoLoadManager.getInstance().loadSoSync("transcore");
        if (isSoLoaded()) {
            RunnableManager.getInstance().runAll();
            return;
        }
        final QHVCToolsPlugin qhvcToolsPlugin = QHVCToolsPlugin.getInstance();
        qhvcToolsPlugin.setDefaultPluginInstalled(mLibraryLoaded);
        if (mLibraryLoaded) {
            Logger.d(TAG, "tools library exist");
            return;
        }
        // An installed plugin is loaded at once; a return code of 0 means success, and any other
        // code is logged and reported.
        if (qhvcToolsPlugin.isPluginInstalled()) {
            int ret = qhvcToolsPlugin.loadPlugin();
            if (ret == 0) {
                mLibraryLoaded = true;
                Logger.d(TAG, "tools library load success");
            } else {
                Logger.e(TAG, "tools library load failed, ret=" + ret);
                SoErrorReport.report("pluinLoadInstalledSo", ret, false, false);
            }
        } else {
            // Otherwise the plugin is downloaded asynchronously, and the flag becomes true only in
            // onComplete when both the download errCode and the load result are 0.
            qhvcToolsPlugin.checkInstallPlugin(context, new ILiveCloudPlugin.PluginCallback() {
                @Override
                public void onStart(Context context) {
                    Logger.d(TAG, "tools library download start");
                }

                @Override
                public void onCancel(Context context) {
                    Logger.d(TAG, "tools library download cancel");
                }

                @Override
                public void onProgress(Context context, int progress) {
                    Logger.d(TAG, "tools library download progress, progress=" + progress);
                }

                @Override
                public void onComplete(Context context, boolean background, int errCode) {
                    Logger.i(TAG, "tools library download complete, background: " + background + ", result: " + errCode);
                    if (errCode == 0) {
                        int ret = qhvcToolsPlugin.loadPlugin();
                        if (ret == 0) {
                            mLibraryLoaded = true;
                            Logger.d(TAG, "tools library load success");
                        } else {
                            Logger.e(TAG, "tools library load failed, ret=" + ret);
                            SoErrorReport.report("pluinDownloadAndLoadSo", ret, false, false);
                        }
                    } else {
                        Logger.e(TAG, "tools library download failed, ret=" + errCode);
                        SoErrorReport.report("pluinDownloadFailed", errCode, false, false);
                    }
                }
            });
        }
    }
}
