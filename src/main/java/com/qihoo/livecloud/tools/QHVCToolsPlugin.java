/*
 * Plugin wrapper for the tools module, created once through getInstance. On creation it marks the
 * default plugin as not installed when the native library is not loaded, and otherwise loads an
 * installed plugin. checkInstallPlugin loads the plugin after a successful download and forwards
 * every callback to the caller. A successful load with the native library present runs the tasks
 * queued in RunnableManager.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;

public class QHVCToolsPlugin extends ILiveCloudPlugin {

    private static QHVCToolsPlugin sInstance;

    protected QHVCToolsPlugin() {
        super("tools", Stats.getVersion(), "2.2.0.0", 478906L);
    }

    public synchronized static QHVCToolsPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new QHVCToolsPlugin();
            // Marking the default plugin uninstalled also cancels the pending transcore load in
            // LocalSoLoadManager.
            if (!Stats.isSoLoaded()) {
                sInstance.setDefaultPluginInstalled(false);
            } else if (sInstance.isPluginInstalled()) {
                sInstance.loadPlugin();
            }
        }
        return sInstance;
    }

    @Override
    public int checkInstallPlugin(Context context, PluginDownloadListener listener, final PluginCallback callback) {
        // The caller's download listener is not passed on; only the wrapping callback reaches the
        // base class.
        return super.checkInstallPlugin(context, null, new PluginCallback() {
            @Override
            public void onCancel(Context context) {
                if (callback != null) {
                    callback.onCancel(context);
                }
            }

            @Override
            public void onComplete(Context context, boolean isSuccess, int errorCode) {
                // An errorCode of 0 means the download finished. The plugin is loaded before the
                // caller's onComplete, which still gets the download result, not the load result.
                if (errorCode == 0) {
                    int errorCode1 = loadPlugin();
                    if (errorCode1 == 0) {
                        Logger.d("LiveCloudPlugin", "proxy tools library load success");
                    } else {
                        Logger.e("LiveCloudPlugin", "proxy tools library load failed, ret=" + errorCode1);
                    }
                } else {
                    Logger.e("LiveCloudPlugin", "proxy tools library download failed, ret=" + errorCode);
                }
                if (callback != null) {
                    callback.onComplete(context, isSuccess, errorCode);
                }
            }

            @Override
            public void onProgress(Context context, int progress) {
                if (callback != null) {
                    callback.onProgress(context, progress);
                }
            }

            @Override
            public void onStart(Context context) {
                if (callback != null) {
                    callback.onStart(context);
                }
            }
        });
    }

    @Override
    public int loadPlugin() {
        // Returns and reports 11 when the base load succeeded but Stats still finds no native
        // library loaded; other base errors pass through unchanged.
        int errorCode = super.loadPlugin();
        if(errorCode == 0) {
            if(Stats.isSoLoaded()) {
                RunnableManager.getInstance().runAll();
            } else {
                Logger.d("LiveCloudPlugin", "tools library load faild when getversion");
                SoErrorReport.report(SoErrorReport.KEY_PLUGIN_TOOLS_LOAD_SO, 11, false, false);
                return 11;
            }
        }
        return errorCode;
    }

    @Override
    public void setDefaultPluginInstalled(boolean installed) {
        if(!installed) {
            LocalSoLoadManager.getInstance().cancelLoadSo("transcore");
        }
        super.setDefaultPluginInstalled(installed);
    }
}
