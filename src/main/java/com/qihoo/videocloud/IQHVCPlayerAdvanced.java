/*
 * Declares the full control surface of a player: choosing a source, the prepareAsync, start,
 * pause, stop and release life cycle, seeking, routing pictures to a surface or display, and
 * registering one listener per event type from this interface and IQHVCPlayer. QHVCTextureView is
 * one caller, handing its textures and viewport to setSurface and setSurfaceViewport. Most
 * commands return an int status. Listener setters return nothing, except setOnAudioVolumeListener,
 * which also takes an interval and returns int.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The whole player API: what a native player offers and MediaPlayerWrapper adapts for VOD. Info
 * codes: 2001 first start, 2012 first frame (extra 20001), 2010 render request, 2013 render error,
 * 2014 pause surface. Decode modes: 10 soft, 11 auto.
 */
public interface IQHVCPlayerAdvanced extends IQHVCPlayer {

    int addToGroup(int groupId);

    int disableRender(boolean disable);

    int enableBufferingLogic(boolean enable);

    void enableUndistort(boolean enable);

    long getCacheDuration();

    int getCurrentPosition();

    long getCurrentStreamTime();

    int getDecoderMode();

    int getDuration();

    long getLiveCurrentTimestamp();

    Map<String, Object> getMediaInformation();

    long getPlayerId();

    int getPropertyRotate();

    int getRenderMode();

    float getVolume();

    boolean isMute();

    boolean isPaused();

    boolean isPlaying();

    boolean isSystemMediaPlayer();

    int pause();

    int prepareAsync();

    void release();

    int seekTo(int position);

    int seekTo(int position, boolean accurate);

    /**
     * playType is PLAYTYPE_LIVE or PLAYTYPE_VOD from IQHVCPlayer. The overloads differ in which of
     * urlParam and options they take; the last one takes arrays of rids and sources with a
     * defaultIndex in place of a single sn.
     */
    int setDataSource(int playType, String sn, String channelId);

    int setDataSource(int playType, String sn, String channelId, String urlParam, Map<String, Object> options);

    int setDataSource(int playType, String sn, String channelId, Map<String, Object> options);

    int setDataSource(int playType, String[] rids, String[] sources, int defaultIndex, String channelId, String urlParam, Map<String, Object> options);

    /**
     * QHVCTextureView implements ILiveCloudDisplay, so that view can be passed here.
     */
    void setDisplay(ILiveCloudDisplay display);

    void setFilterValues(float brightness, float contrast, float saturation);

    int setFontConfig(String config);

    int setMute(boolean mute);

    void setOnAudioPCMListener(OnAudioPCMListener listener);

    int setOnAudioVolumeListener(OnAudioVolumeListener listener, long interval);

    void setOnBufferingEventListener(OnBufferingEventListener listener);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnCustomizeSeiMetaListener(OnCustomizeSeiMetaListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnPacketListener(OnPacketListener listener);

    void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    /**
     * Takes IQHVCPlayer's onProgressChangeListener, whose name starts in lower case.
     */
    void setOnProgressChangeListener(onProgressChangeListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnSeiMetaListener(OnSeiMetaListener listener);

    void setOnUserDefinedDataListener(OnUserDefinedDataListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    int setPlayBackRate(float rate);

    int setResolutionAdapt(boolean enable, QHVCSwitchResolutionListener listener);

    void setScreenOnWhilePlaying(boolean screenOn);

    int setSubtitles(String[] subtitles, int index);

    /**
     * QHVCTextureView passes the name of the callback it runs in as from, and null as texture once
     * its texture is destroyed.
     */
    void setSurface(String from, SurfaceTexture texture);

    void setSurfaceRenderListener(SurfaceRenderListener listener);

    /**
     * QHVCTextureView sets the viewport to its full texture, from 0,0 to the texture's width and
     * height, each time right after handing over a texture.
     */
    int setSurfaceViewport(int x, int y, int width, int height);

    void setUndistorType(int type, Map<Integer, Integer> params);

    int setVolume(float volume);

    /**
     * Two forms: one reports through QHVCSnapshotListener, the other takes a path; both return a
     * boolean.
     */
    boolean snapshot(QHVCSnapshotListener listener);

    boolean snapshot(String path);

    int start();

    int startRecorder(String path, String format, RecordConfig config, OnRecordListener listener);

    int stop();

    int stop(int flag);

    int stopRecorder();

    void switchResolution(int index, QHVCSwitchResolutionListener listener);

    int switchResolutionStop(String sn);

    int switchSubtitles(int index);

    void useSwapSurface(boolean use);

    int writeStream(long data, int size, long pts, int type, long dts, long duration, int flags, long extra);

    interface OnPlayerNetStatsListener {
        /**
         * Reports byte counts for the http and p2p paths alongside speed and rate figures for
         * reading and decoding video and audio, all as longs.
         */
        void onPlayerNetStats(int handle, long httpBytes, long p2pBytes, long cdnSpeed, long videoDownloadSpeed,
                              long videoReadFrameRate, long videoReadRate, long audioReadRate,
                              long videoDecodeRate, long audioDecodeRate);
    }

    interface OnAudioPCMListener {
        /**
         * The buffer's layout follows channels and bitsPerSample: with 2 channels at 16 bits one
         * frame of samples takes 4 bytes, and at sampleRate 44100 there are 44100 such frames per
         * second.
         */
        void onAudioPCM(int handle, int id, ByteBuffer buffer, long timestamp, int channels, int sampleRate, int bitsPerSample);
    }

    interface QHVCSwitchResolutionListener {
        /**
         * Passed to both setResolutionAdapt and switchResolution; onSuccess carries an index and a
         * url, and onError carries a code and a message.
         */
        void onPrepare();

        void onStart();

        void onSuccess(int index, String url);

        void onError(int code, String message);
    }

    /** The listeners below belong to features this player does not support; they have no calls. */
    interface OnAudioVolumeListener {
    }

    interface OnCustomizeSeiMetaListener {
    }

    interface OnPacketListener {
    }

    interface OnSeiMetaListener {
    }

    interface OnUserDefinedDataListener {
    }

    interface SurfaceRenderListener {
    }

    interface QHVCSnapshotListener {
    }

    interface OnRecordListener {
    }
}
