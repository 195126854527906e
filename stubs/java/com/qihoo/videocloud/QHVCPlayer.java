package com.qihoo.videocloud;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;

import java.util.Map;

/**
 * STAND-IN for the SDK's native player (the ffmpeg/jplayer libraries), which cannot be had here:
 * every call goes to a MediaPlayerWrapper, the SDK's own engine on the platform MediaPlayer.
 */
public class QHVCPlayer implements IQHVCPlayerAdvanced {
    private final MediaPlayerWrapper player = new MediaPlayerWrapper();

    public QHVCPlayer(Context context) {
    }

    public static String getVersion() {
        return "2.2.0.1";
    }

    @Override
    public int addToGroup(int groupId) {
        return player.addToGroup(groupId);
    }

    @Override
    public int disableRender(boolean disable) {
        return player.disableRender(disable);
    }

    @Override
    public int enableBufferingLogic(boolean enable) {
        return player.enableBufferingLogic(enable);
    }

    @Override
    public void enableUndistort(boolean enable) {
        player.enableUndistort(enable);
    }

    @Override
    public long getCacheDuration() {
        return player.getCacheDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public long getCurrentStreamTime() {
        return player.getCurrentStreamTime();
    }

    @Override
    public int getDecoderMode() {
        return player.getDecoderMode();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public long getLiveCurrentTimestamp() {
        return player.getLiveCurrentTimestamp();
    }

    @Override
    public Map<String, Object> getMediaInformation() {
        return player.getMediaInformation();
    }

    @Override
    public long getPlayerId() {
        return player.getPlayerId();
    }

    @Override
    public int getPropertyRotate() {
        return player.getPropertyRotate();
    }

    @Override
    public int getRenderMode() {
        return player.getRenderMode();
    }

    @Override
    public float getVolume() {
        return player.getVolume();
    }

    @Override
    public boolean isMute() {
        return player.isMute();
    }

    @Override
    public boolean isPaused() {
        return player.isPaused();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public boolean isSystemMediaPlayer() {
        return player.isSystemMediaPlayer();
    }

    @Override
    public int pause() {
        return player.pause();
    }

    @Override
    public int prepareAsync() {
        return player.prepareAsync();
    }

    @Override
    public void release() {
        player.release();
    }

    @Override
    public int seekTo(int position) {
        return player.seekTo(position);
    }

    @Override
    public int seekTo(int position, boolean accurate) {
        return player.seekTo(position, accurate);
    }

    @Override
    public int setDataSource(int playType, String sn, String channelId) {
        return player.setDataSource(playType, sn, channelId);
    }

    @Override
    public int setDataSource(int playType, String sn, String channelId, String urlParam, Map<String, Object> options) {
        return player.setDataSource(playType, sn, channelId, urlParam, options);
    }

    @Override
    public int setDataSource(int playType, String sn, String channelId, Map<String, Object> options) {
        return player.setDataSource(playType, sn, channelId, options);
    }

    @Override
    public int setDataSource(int playType, String[] rids, String[] sources, int defaultIndex, String channelId, String urlParam, Map<String, Object> options) {
        return player.setDataSource(playType, rids, sources, defaultIndex, channelId, urlParam, options);
    }

    @Override
    public void setDisplay(ILiveCloudDisplay display) {
        player.setDisplay(display);
    }

    @Override
    public void setFilterValues(float brightness, float contrast, float saturation) {
        player.setFilterValues(brightness, contrast, saturation);
    }

    @Override
    public int setFontConfig(String config) {
        return player.setFontConfig(config);
    }

    @Override
    public int setMute(boolean mute) {
        return player.setMute(mute);
    }

    @Override
    public void setOnAudioPCMListener(OnAudioPCMListener listener) {
        player.setOnAudioPCMListener(listener);
    }

    @Override
    public int setOnAudioVolumeListener(OnAudioVolumeListener listener, long interval) {
        return player.setOnAudioVolumeListener(listener, interval);
    }

    @Override
    public void setOnBufferingEventListener(OnBufferingEventListener listener) {
        player.setOnBufferingEventListener(listener);
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        player.setOnBufferingUpdateListener(listener);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    @Override
    public void setOnCustomizeSeiMetaListener(OnCustomizeSeiMetaListener listener) {
        player.setOnCustomizeSeiMetaListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        player.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        player.setOnInfoListener(listener);
    }

    @Override
    public void setOnPacketListener(OnPacketListener listener) {
        player.setOnPacketListener(listener);
    }

    @Override
    public void setOnPlayerNetStatsListener(OnPlayerNetStatsListener listener) {
        player.setOnPlayerNetStatsListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    @Override
    public void setOnProgressChangeListener(onProgressChangeListener listener) {
        player.setOnProgressChangeListener(listener);
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener);
    }

    @Override
    public void setOnSeiMetaListener(OnSeiMetaListener listener) {
        player.setOnSeiMetaListener(listener);
    }

    @Override
    public void setOnUserDefinedDataListener(OnUserDefinedDataListener listener) {
        player.setOnUserDefinedDataListener(listener);
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener);
    }

    @Override
    public int setPlayBackRate(float rate) {
        return player.setPlayBackRate(rate);
    }

    @Override
    public int setResolutionAdapt(boolean enable, QHVCSwitchResolutionListener listener) {
        return player.setResolutionAdapt(enable, listener);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public int setSubtitles(String[] subtitles, int index) {
        return player.setSubtitles(subtitles, index);
    }

    @Override
    public void setSurface(String from, SurfaceTexture texture) {
        player.setSurface(from, texture);
    }

    @Override
    public void setSurfaceRenderListener(SurfaceRenderListener listener) {
        player.setSurfaceRenderListener(listener);
    }

    @Override
    public int setSurfaceViewport(int x, int y, int width, int height) {
        return player.setSurfaceViewport(x, y, width, height);
    }

    @Override
    public void setUndistorType(int type, Map<Integer, Integer> params) {
        player.setUndistorType(type, params);
    }

    @Override
    public int setVolume(float volume) {
        return player.setVolume(volume);
    }

    @Override
    public boolean snapshot(QHVCSnapshotListener listener) {
        return player.snapshot(listener);
    }

    @Override
    public boolean snapshot(String path) {
        return player.snapshot(path);
    }

    @Override
    public int start() {
        return player.start();
    }

    @Override
    public int startRecorder(String path, String format, RecordConfig config, OnRecordListener listener) {
        return player.startRecorder(path, format, config, listener);
    }

    @Override
    public int stop() {
        return player.stop();
    }

    @Override
    public int stop(int flag) {
        return player.stop(flag);
    }

    @Override
    public int stopRecorder() {
        return player.stopRecorder();
    }

    @Override
    public void switchResolution(int index, QHVCSwitchResolutionListener listener) {
        player.switchResolution(index, listener);
    }

    @Override
    public int switchResolutionStop(String sn) {
        return player.switchResolutionStop(sn);
    }

    @Override
    public int switchSubtitles(int index) {
        return player.switchSubtitles(index);
    }

    @Override
    public void useSwapSurface(boolean use) {
        player.useSwapSurface(use);
    }

    @Override
    public int writeStream(long data, int size, long pts, int type, long dts, long duration, int flags, long extra) {
        return player.writeStream(data, size, pts, type, dts, duration, flags, extra);
    }
}
