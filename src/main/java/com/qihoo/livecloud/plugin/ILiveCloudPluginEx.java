/*
 * Wraps a plug-in with a list of dependencies and gates each state query and action on them. A
 * dependency marked default-installed is skipped by the install, load, installed and loaded
 * checks, but the validity check covers every dependency. The main plug-in's own result comes from
 * the base class after the dependencies are handled.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug-in that needs others: it is installed, loaded or valid only when its dependencies are,
 * and installing or loading it does its dependencies first.
 */
public class ILiveCloudPluginEx extends ILiveCloudPlugin {
    private List<ILiveCloudPlugin> mDependencies = new ArrayList<>();
    private PluginDownloadListener mPluginDownloadListener;

    public ILiveCloudPluginEx(String tag, String version, String minVersion, long size) {
        super(tag, version, minVersion, size);
    }

    public void setDependenciesPluginList(List<ILiveCloudPlugin> dependencies) {
        // The list is kept as given; null becomes empty, so no dependencies means the base
        // behaviour.
        mDependencies = dependencies == null ? new ArrayList<ILiveCloudPlugin>() : dependencies;
    }

    /** The listener of the last install, for installs the plug-in starts by itself; may be null. */
    public PluginDownloadListener getPluginDownloadListener() {
        return mPluginDownloadListener;
    }

    @Override
    public int checkInstallPlugin(Context context, PluginDownloadListener listener, PluginCallback callback) {
        // Stored on every call, even for a null listener, replacing the one from the last install.
        mPluginDownloadListener = listener;
        for (ILiveCloudPlugin dependency : mDependencies) {
            if (!dependency.isDefaultPluginInstalled() && !dependency.isPluginInstalled()) {
                // Dependencies get the listener but no callback, so progress and completion reach
                // the caller only for the main plug-in; their return codes are ignored.
                dependency.checkInstallPlugin(context, listener, null);
            }
        }
        return super.checkInstallPlugin(context, listener, callback);
    }

    @Override
    public int loadPlugin() {
        for (ILiveCloudPlugin dependency : mDependencies) {
            if (!dependency.isDefaultPluginInstalled()) {
                int ret = dependency.loadPlugin();
                // A non-zero result from a dependency stops the loop and is returned as is, so
                // later dependencies and the main plug-in are not loaded.
                if (ret != 0) {
                    return ret;
                }
            }
        }
        return super.loadPlugin();
    }

    @Override
    public boolean isPluginValid() {
        for (ILiveCloudPlugin dependency : mDependencies) {
            // Unlike the other checks, a default-installed dependency is not skipped here.
            if (!dependency.isPluginValid()) {
                return false;
            }
        }
        return super.isPluginValid();
    }

    @Override
    public boolean isPluginLoaded() {
        for (ILiveCloudPlugin dependency : mDependencies) {
            if (!dependency.isDefaultPluginInstalled() && !dependency.isPluginLoaded()) {
                return false;
            }
        }
        return super.isPluginLoaded();
    }

    @Override
    public boolean isPluginInstalled() {
        for (ILiveCloudPlugin dependency : mDependencies) {
            if (!dependency.isDefaultPluginInstalled() && !dependency.isPluginInstalled()) {
                return false;
            }
        }
        return super.isPluginInstalled();
    }
}
