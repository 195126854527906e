/*
 * Declares the callbacks a player core makes; each carries a long handle first, or combine_handle
 * in onUpdateStatus, which an implementation can use to tell its players apart.
 */
package com.qihoo.livecloud.play.callback;

/**
 * What the native player core reports about one player.
 */
public interface PlayerCallback {
    void onPlayerMsg(long handle, int command, long para1, long para2, int user);

    long onPacketCallBack(long handle, long nAVMediaType, long userData);

    void onCustomizeSeiMeta(long handle, byte[] sei, byte[] extra);

    void onSeiMeta(long handle, long lELScore, byte[] pSEIData, int nSEILen);

    void onUserDefineData(long handle, byte[] userdata, int userDataLen);

    void onMessage(long handle, int message, int arg1, int arg2, int delay, long pts_diff, long duration);

    void onUpdateStatus(long combine_handle, int mask, int download_speed, int fps, int bitrate1, int bitrate2,
                        int drop_frames, int duration, int resolution_width, int resolution_height);

    void onUpdateGPPlayState(long type, long value_one, long value_two, long value_three);
}
