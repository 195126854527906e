/*
 * Holds the one ffmpeg plug-in object and which of the three decoder builds it should be.
 * setCloudFFmpegPluginType only records a known type, while updateFFmpegPlugin also removes the
 * installed build when the type really changes and the build is not in use.
 */
package com.qihoo.livecloud.ffmpeg;

import android.text.TextUtils;

import com.qihoo.livecloud.plugin.ILiveCloudPlugin;
import com.qihoo.livecloud.tools.Stats;

/**
 * The ffmpeg decoder plug-in the full player needs. It comes in three builds; the type says which
 * one is wanted, and changing it drops an installed build that is not loaded.
 */
public class QHVCFFmpegPlugin extends ILiveCloudPlugin {
    public static final String TYPE_DEC_LITE = "ffmpeg_dec_lite";
    public static final String TYPE_DEC_LITE_REC = "ffmpeg_dec_lite_rec";
    public static final String TYPE_DEC_FULL_REC = "ffmpeg_dec_full_rec";

    private static QHVCFFmpegPlugin sInstance;
    /**
     * Starts as the lite build until a known type is set.
     */
    private String mPluginType = TYPE_DEC_LITE;

    protected QHVCFFmpegPlugin() {
        super("ffmpeg", Stats.getVersion(), "2.2.0.0", 3145728L);
    }

    /**
     * Created lazily; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized QHVCFFmpegPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new QHVCFFmpegPlugin();
        }
        return sInstance;
    }

    public String getFFmpegPluginType() {
        return mPluginType;
    }

    public void setCloudFFmpegPluginType(String type) {
        // Any other value, null included, is ignored and the current type stays.
        if (TYPE_DEC_LITE.equals(type) || TYPE_DEC_LITE_REC.equals(type) || TYPE_DEC_FULL_REC.equals(type)) {
            mPluginType = type;
        }
    }

    /**
     * Switches to another build; the installed one goes unless it is already loaded.
     */
    public void updateFFmpegPlugin(String type) {
        if (TextUtils.isEmpty(type) || type.equals(mPluginType)) {
            return;
        }
        // Comparing after the set catches unknown types: for an unknown name the set does nothing,
        // previous still equals mPluginType, and nothing is removed.
        String previous = mPluginType;
        setCloudFFmpegPluginType(type);
        if (!previous.equals(mPluginType) && isPluginInstalled() && !isPluginLoaded()) {
            removePlugin();
        }
    }
}
