package com.qihoo.livecloud;

import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.tools.LiveCloudConfig;

/**
 * STAND-IN for the native player core's manager (libjplayer), which cannot be had here. It only
 * reports its versions and hands a player its session config.
 */
public class LiveCloudPlayer {

    public static String getVersion() {
        return "2.2.0.1";
    }

    public static String getNativeVersion() {
        return "";
    }

    public void setPlayerControlConfig(PlayerControl control, LiveCloudConfig config, long handle) {
        control.config = config;
        control.handle = handle;
    }
}
