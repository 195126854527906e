/*
 * Keeps the version string of each SDK module in static fields mirrored to a shared-preferences
 * file. init loads all eight values from the preferences. Each setter updates its field and, once
 * init has created the preferences helper, writes the value under its own key. Getters only return
 * the cached field, so before init they return the empty string. A setter called before init
 * changes memory only, and the next init overwrites that value.
 */
package com.qihoo.livecloud.tools;

import android.content.Context;

import com.qihoo.livecloud.utils.PreferencesUtils;

public class ModuleVersion {
    /**
     * Name of the preferences file holding every version key.
     */
    private final static String SP_NAME = "livecloud.database.module_version";

    /**
     * One key per module; each setter writes exactly one of these, and init reads all of them.
     */
    private final static String KEY_TOOLS_VERSION = "tools_version";
    private final static String KEY_PLAYER_VERSION = "player_version";
    private final static String KEY_LOCALSERVER_VERSION = "localserver_version";
    private final static String KEY_RECORDER_VERSION = "recorder_version";
    private final static String KEY_SCREENCAST_VERSION = "screencast_version";
    private final static String KEY_HOSTIN_VERSION = "hostin_version";
    private final static String KEY_INTERACT_VERSION = "interact_version";
    private final static String KEY_VIDEOEDIT_VERSION = "videoedit_version";

    /**
     * Cached values; they start empty and init replaces them with whatever the preferences return
     * for each key.
     */
    private static String toolsVersion = "";
    private static String playerVersion = "";
    private static String localServerVersion = "";
    private static String recorderVersion = "";
    private static String screenCastVersion = "";
    private static String hostinVersion = "";
    private static String interactVersion = "";
    private static String videoEditorVersion = "";

    /**
     * Kept only to build preferencesUtils.
     */
    private static Context mContext;
    /**
     * Created on the first init only; later init calls reuse it even if given another context.
     * Until it exists, setters skip persistence.
     */
    private static PreferencesUtils preferencesUtils;

    public static String getHostinVersion() {
        return hostinVersion;
    }

    public static String getInteractVersion() {
        return interactVersion;
    }

    public static String getLocalServerVersion() {
        return localServerVersion;
    }

    public static String getPlayerVersion() {
        return playerVersion;
    }

    public static String getRecorderVersion() {
        return recorderVersion;
    }

    public static String getScreenCastVersion() {
        return screenCastVersion;
    }

    public static String getToolsVersion() {
        return toolsVersion;
    }

    public static String getVideoEditorVersion() {
        return videoEditorVersion;
    }

    /**
     * Can be called more than once; each call re-reads every key, replacing values set in memory
     * before it.
     */
    public static void init(Context context) {
        mContext = context;
        if (null == preferencesUtils) {
            preferencesUtils = new PreferencesUtils(mContext, SP_NAME);
        }
        toolsVersion = preferencesUtils.getString(KEY_TOOLS_VERSION);
        playerVersion = preferencesUtils.getString(KEY_PLAYER_VERSION);
        localServerVersion = preferencesUtils.getString(KEY_LOCALSERVER_VERSION);
        recorderVersion = preferencesUtils.getString(KEY_RECORDER_VERSION);
        screenCastVersion = preferencesUtils.getString(KEY_SCREENCAST_VERSION);
        hostinVersion = preferencesUtils.getString(KEY_HOSTIN_VERSION);
        interactVersion = preferencesUtils.getString(KEY_INTERACT_VERSION);
        videoEditorVersion = preferencesUtils.getString(KEY_VIDEOEDIT_VERSION);
    }

    /**
     * Updates the cache first, so the getter returns the new value even when it cannot be
     * persisted; the other setters follow the same order.
     */
    public static void setHostinVersion(String hostinVersion) {
        ModuleVersion.hostinVersion = hostinVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_HOSTIN_VERSION, ModuleVersion.hostinVersion);
        }
    }

    public static void setInteractVersion(String interactVersion) {
        ModuleVersion.interactVersion = interactVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_INTERACT_VERSION, ModuleVersion.interactVersion);
        }
    }

    public static void setLocalServerVersion(String localServerVersion) {
        ModuleVersion.localServerVersion = localServerVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_LOCALSERVER_VERSION, ModuleVersion.localServerVersion);
        }
    }

    public static void setPlayerVersion(String playerVersion) {
        ModuleVersion.playerVersion = playerVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_PLAYER_VERSION, ModuleVersion.playerVersion);
        }
    }

    public static void setRecorderVersion(String recorderVersion) {
        ModuleVersion.recorderVersion = recorderVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_RECORDER_VERSION, ModuleVersion.recorderVersion);
        }
    }

    public static void setScreenCastVersion(String screenCastVersion) {
        ModuleVersion.screenCastVersion = screenCastVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_SCREENCAST_VERSION, ModuleVersion.screenCastVersion);
        }
    }

    public static void setToolsVersion(String toolsVersion) {
        ModuleVersion.toolsVersion = toolsVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_TOOLS_VERSION, ModuleVersion.toolsVersion);
        }
    }

    public static void setVideoEditorVersion(String videoEditorVersion) {
        ModuleVersion.videoEditorVersion = videoEditorVersion;
        if (null != preferencesUtils) {
            preferencesUtils.putString(KEY_VIDEOEDIT_VERSION, ModuleVersion.videoEditorVersion);
        }
    }
}
