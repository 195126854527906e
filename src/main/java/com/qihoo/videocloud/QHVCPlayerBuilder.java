/*
 * Hands out new player objects: QHVCPlayer when the player plugin is valid and reports a type, and
 * MediaPlayerWrapper otherwise. The builder itself is a lazily created process-wide singleton.
 */
package com.qihoo.videocloud;

import android.content.Context;
import android.text.TextUtils;

public class QHVCPlayerBuilder {

    private static final String TAG = "QHVCPlayerBuilder";

    private QHVCPlayerPlugin mQhvcPlayerPlugin;
    protected QHVCPlayerBuilder() {
        mQhvcPlayerPlugin = QHVCPlayerPlugin.getInstance();
    }

    private static volatile QHVCPlayerBuilder instance = null;

    /**
     * Double-checked locking; the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static QHVCPlayerBuilder getInstance() {
        if (instance == null) {
            synchronized (QHVCPlayerBuilder.class) {
                if (instance == null) {
                    instance = new QHVCPlayerBuilder();
                }
            }
        }
        return instance;
    }

    /**
     * The choice is made on every call, so once the plugin becomes valid, later calls return
     * QHVCPlayer.
     */
    public IQHVCPlayerAdvanced getPlayer(Context context) {
        // player plugin not valid, use default player
        if (mQhvcPlayerPlugin == null
            || !mQhvcPlayerPlugin.isPluginValid()
            || TextUtils.isEmpty(mQhvcPlayerPlugin.getPlayerPluginType())) {
            return new MediaPlayerWrapper();
        }
        // player plugin valid, use ffmpeg player
        return new QHVCPlayer(context);
    }
}
