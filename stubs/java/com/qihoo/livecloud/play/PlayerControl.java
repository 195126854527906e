package com.qihoo.livecloud.play;

import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.LiveCloudConfig;

import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for one native live player (libjplayer), which cannot be had here. It keeps what it is
 * told and hands out a new handle for each stream it opens; it plays nothing, so its callback
 * never hears from it.
 */
public class PlayerControl {
    private static final AtomicLong handles = new AtomicLong();

    public String uid;
    public String cid;
    public String sn;
    public String sid;
    public String url;
    public int seekTo;
    public PlayerSettings settings;
    public PlayerCallback callback;
    public LiveCloudConfig config;
    public long handle;
    public boolean started;
    public boolean muted;
    public boolean paused;
    public boolean closed;

    public void setUid(String uid) { this.uid = uid; }
    public void setCid(String cid) { this.cid = cid; }
    public void setSN(String sn) { this.sn = sn; }
    public void setSid(String sid) { this.sid = sid; }

    public long openHls(String url, int type, int seekTo, boolean vod, int flags) {
        this.url = url;
        this.seekTo = seekTo;
        return handles.incrementAndGet();
    }

    public void playerSetting(PlayerSettings settings) { this.settings = settings; }
    public void setCallback(PlayerCallback callback) { this.callback = callback; }
    public void startLive(String extra) { started = true; }
    public void setMute(boolean mute) { muted = mute; }
    public void pause(int position) { paused = true; }
    public void close(int flags) { closed = true; }
}
