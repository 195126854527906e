/*
 * Binds one plug-in's tag, target version, minimum version and size at construction, and turns
 * every operation into a call on the LiveCloudPlugin singleton with those values. Callbacks given
 * in the short PluginCallback form are wrapped by adapt into LiveCloudPluginCallback. Because the
 * query methods are instance methods, a subclass that overrides isPluginInstalled also changes how
 * checkInstallOrUpdatePlugin chooses between install and update.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

/**
 * One named plug-in of the SDK. Each call hands on to LiveCloudPlugin with this plug-in's tag;
 * subclasses override what they do differently, and the short forms call the long ones so that
 * their overrides apply.
 */
public class ILiveCloudPlugin {

    public interface PluginCallback {
        void onStart(Context context);

        void onProgress(Context context, int progress);

        void onCancel(Context context);

        void onComplete(Context context, boolean background, int result);
    }

    /** Passed along with a download; it has no calls of its own. */
    public interface PluginDownloadListener {
    }

    /**
     * Fixed for the object's life; mVersion is what gets installed or updated, and mMinVersion is
     * the floor used when uninstalling old versions.
     */
    private final String mTag;
    private final String mVersion;
    private final String mMinVersion;
    private final long mSize;

    public ILiveCloudPlugin(String tag, String version, String minVersion, long size) {
        mTag = tag;
        mVersion = version;
        mMinVersion = minVersion;
        mSize = size;
    }

    /**
     * A null callback stays null, so the singleton receives no callback at all rather than an
     * empty one.
     */
    private static LiveCloudPluginCallback adapt(final PluginCallback callback) {
        if (callback == null) {
            return null;
        }
        // The plug-in name each event carries is dropped, since this object already knows its own.
        return new LiveCloudPluginCallback() {
            @Override
            public void onStart(Context context, String plugin) {
                callback.onStart(context);
            }

            @Override
            public void onProgress(Context context, String plugin, int progress) {
                callback.onProgress(context, progress);
            }

            @Override
            public void onCancel(Context context, String plugin) {
                callback.onCancel(context);
            }

            @Override
            public void onComplete(Context context, String plugin, boolean background, int result) {
                callback.onComplete(context, background, result);
            }
        };
    }

    public int checkInstallPlugin(Context context, PluginCallback callback) {
        // The short form passes no download listener.
        return checkInstallPlugin(context, null, callback);
    }

    public int checkInstallPlugin(Context context, PluginDownloadListener listener, PluginCallback callback) {
        return LiveCloudPlugin.getInstance().checkInstallPlugin(context, mTag, mVersion, listener, adapt(callback));
    }

    public int checkInstallOrUpdatePlugin(Context context, PluginCallback callback) {
        return checkInstallOrUpdatePlugin(context, null, callback);
    }

    /**
     * Installs the plug-in when it is missing, else downloads this version as an update (type 1),
     * which a later checkUpdatePlugin switches to.
     */
    public int checkInstallOrUpdatePlugin(Context context, PluginDownloadListener listener, PluginCallback callback) {
        // isPluginInstalled can be overridden: in ILiveCloudPluginEx a missing dependency counts
        // as not installed, so this path goes to that class's checkInstallPlugin, which installs
        // dependencies first.
        if (!isPluginInstalled()) {
            return checkInstallPlugin(context, listener, callback);
        }
        return LiveCloudPlugin.getInstance().checkInstallPlugin(context, mTag, mVersion, 1, listener, adapt(callback));
    }

    public int checkUpdatePlugin(Context context, PluginDownloadListener listener) {
        return LiveCloudPlugin.getInstance().checkUpdatePlugin(context, mTag, mVersion, listener);
    }

    public void backgroundInstallOrUpdatePlugin() {
        LiveCloudPlugin.getInstance().backgroundInstallOrUpdatePlugin(mTag);
    }

    public void cancelInstallOrUpdatePlugin() {
        LiveCloudPlugin.getInstance().cancelInstallOrUpdatePlugin(mTag);
    }

    public boolean isPluginValid() {
        return LiveCloudPlugin.getInstance().isPluginValid(mTag);
    }

    public boolean isPluginLoaded() {
        return LiveCloudPlugin.getInstance().isPluginLoaded(mTag);
    }

    public boolean isPluginInstalled() {
        return LiveCloudPlugin.getInstance().isPluginInstalled(mTag, null);
    }

    public boolean isDefaultPluginInstalled() {
        return LiveCloudPlugin.getInstance().isDefaultPluginInstalled(mTag);
    }

    public void setDefaultPluginInstalled(boolean installed) {
        LiveCloudPlugin.getInstance().setDefaultPluginInstalled(mTag, installed);
    }

    public int loadPlugin() {
        return LiveCloudPlugin.getInstance().loadPlugin(mTag);
    }

    public int removePlugin() {
        return LiveCloudPlugin.getInstance().removePlugin(mTag);
    }

    /** Removes an installed version older than the minimum this SDK works with. */
    public void checkUninstallPlugin() {
        LiveCloudPlugin.getInstance().checkUninstallPlugin(mTag, mMinVersion);
    }

    /**
     * The size given at construction, not read from any installed file.
     */
    public long getPluginSize() {
        return mSize;
    }

    /** The installed version, "" when none. */
    public String getPluginVersion() {
        return LiveCloudPlugin.getInstance().getPluginVersion(mTag);
    }

    public String getTag() {
        return mTag;
    }
}
