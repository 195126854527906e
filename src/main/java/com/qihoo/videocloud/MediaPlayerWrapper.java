/*
 * Adapts Android's MediaPlayer to the IQHVCPlayerAdvanced interface for on-demand playback of one
 * URL, mirroring MediaPlayer's state machine in mPlayerState and checking it before each forwarded
 * call, so calls made in a state that MediaPlayer would reject return an error code instead. The
 * expected order is setDataSource (IDLE to INITIALIZED), prepareAsync (PREPARING, callbacks
 * installed), the prepared callback, start (which also starts a one-second timer and a main-looper
 * handler), then pause, seek or stop, and finally release. mMediaPlayerLock guards the MediaPlayer
 * reference, mHandlerLock guards the handler, and the object monitor guards the state and surface
 * fields. Video is decoded into a Surface over the EGL wrapper's own SurfaceTexture, which then
 * draws onto the view's texture. Many advanced features only log and return a fixed value.
 */
package com.qihoo.videocloud;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.qihoo.livecloud.play.RecordConfig;
import com.qihoo.livecloud.play.callback.ILiveCloudDisplay;
import com.qihoo.livecloud.utils.PlayerLogger;
import com.qihoo.livecloud.view.elgcore.SurfaceTextureEGLSurface;
import com.qihoo.videocloud.view.QHVCTextureView;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor is protected and the class is final and package-private, so instances can only
 * be created from inside this package.
 */
final class MediaPlayerWrapper implements IQHVCPlayerAdvanced {
    private static final String TAG = "MediaPlayerWrapper";
    /**
     * Indexed by the STATE_* constants below, so the order of these names must match the values 0
     * through 9; getPlayerStateStr relies on that when it turns a state into its log text.
     */
    private static final String[] PLAYER_STATES = new String[]{"IDLE", "INITIALIZED", "PREPARING", "PREPARED", "STARTED", "PAUSED", "STOPPED", "PLAYBACK_COMPLETED", "END", "ERROR"};
    private IQHVCPlayer.OnPreparedListener mOnPreparedListener;
    private IQHVCPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IQHVCPlayer.OnCompletionListener mOnCompletionListener;
    private IQHVCPlayer.OnInfoListener mOnInfoListener;
    private IQHVCPlayer.OnErrorListener mOnErrorListener;
    private IQHVCPlayer.onProgressChangeListener mOnProgressChangeListener;
    private IQHVCPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IQHVCPlayerAdvanced.OnPlayerNetStatsListener mOnPlayerNetStatsListener;
    private IQHVCPlayerAdvanced.OnAudioPCMListener mOnAudioPCMListener;
    private IQHVCPlayer.OnBufferingEventListener mOnBufferingEventListener;
    private IQHVCPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    /**
     * Guards the mMediaPlayer reference and every call made on it. It is reentrant because some
     * paths take it twice: prepareAsync holds it while initListener locks it again, and seekTo
     * holds it while calling start, which locks it too.
     */
    private final ReentrantLock mMediaPlayerLock = new ReentrantLock();
    private MediaPlayer mMediaPlayer;
    /**
     * True from a successful prepareAsync until onPrepared; while it is set, a buffering update of
     * 100 percent is dropped rather than passed on.
     */
    private boolean mPreparing = false;
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_PREPARING = 2;
    private static final int STATE_PREPARED = 3;
    private static final int STATE_STARTED = 4;
    private static final int STATE_PAUSED = 5;
    private static final int STATE_STOPPED = 6;
    private static final int STATE_PLAYBACK_COMPLETED = 7;
    private static final int STATE_END = 8;
    private static final int STATE_ERROR = 9;
    /**
     * Read and written only through the synchronized getPlayerState and setPlayerState, so
     * MediaPlayer callbacks, the timer thread and callers all see the latest value.
     */
    private int mPlayerState = STATE_IDLE;
    private String mPlayerStateStr;
    /**
     * Created lazily on the first successful setDataSource; stop uses it to cancel a task for each
     * stored source.
     */
    private NetHelper mNetHelper;
    /**
     * Stored so that a mute requested through the options or before prepare can be applied again
     * in onPrepared.
     */
    private boolean mMute;
    /**
     * The last volume accepted by setVolume; setMute(false) restores it on both channels, and
     * muting never changes it.
     */
    private float mVolume;
    /**
     * Zero until getPlayerId fills it from the MediaPlayer's hashCode; getHandle passes it to
     * every listener callback, so callbacks fired before getPlayerId is called carry 0.
     */
    private int mPlayerId;
    /**
     * Start position in milliseconds taken from the position option; onPrepared seeks to it when
     * it is greater than zero.
     */
    private int mSeekToInitValue;
    /**
     * Set by each successful start and cleared by release; isPaused returns false until it is set.
     */
    private boolean mPlayedAtLeastOnce;
    /**
     * Viewport rectangle kept for the EGL surface: setSurface applies it when a texture is
     * attached, and setSurfaceViewport applies it straight away if the surface already exists.
     */
    private int mSurfaceX;
    private int mSurfaceY;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Render mode from the options, limited to 0 through 2; it is only stored and returned by
     * getRenderMode.
     */
    private int mRenderMode;
    /**
     * Last non-null texture given to setSurface; stop and release clear it.
     */
    private SurfaceTexture mSurfaceTextCache;
    private Surface mSurface;
    /**
     * Surface over the EGL wrapper's own SurfaceTexture; this is what MediaPlayer decodes into,
     * and setSurface reattaches it when a new view texture arrives.
     */
    private Surface mSurfaceRead;
    /**
     * Last texture passed to setSurface, including null, so a second null in a row is skipped;
     * stop resets it.
     */
    private SurfaceTexture mSurfaceTextureCheck;
    /**
     * Filter values keep their constructor values, since setFilterValues only logs; setSurface
     * passes them to the EGL surface each time a texture is attached.
     */
    private float mBrightnessValue;
    private float mContrastValue;
    private float mSaturationValue;
    /**
     * Draws decoded frames onto the view's texture; it is created in setSurface and released in
     * stop and release, both under the object monitor.
     */
    private SurfaceTextureEGLSurface mSurfaceTextureEGLSurface;
    private IQHVCPlayerAdvanced.SurfaceRenderListener mSurfaceRenderListener;
    /**
     * Guards mHandler, which startTimer creates and release clears from another thread, so every
     * post first takes this lock and checks the handler for null.
     */
    private final ReentrantLock mHandlerLock;
    private EventHandler mHandler;
    /**
     * The timer and its task are created together in startTimer and cancelled together in
     * stopTimer; if either is missing, startTimer builds both again.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Set once the position poll has been started, so timer ticks with position 0 do not start a
     * second polling chain.
     */
    private boolean mQueryPlayingPosition;
    /**
     * Set once a simulated render-start has been posted or the listener was found missing, which
     * ends both the timer check and the position poll.
     */
    private boolean mNotifyVideoRenderingMsg;
    /**
     * Ensures the first-frame info pair is sent only once per playback; it is volatile because
     * MediaPlayer callbacks and the handler write it while isPaused reads it from the caller's
     * thread.
     */
    private volatile boolean mReceiveRenderMsg;
    /**
     * Starts true, so the first rendered frame produces one onBufferingStop even if MediaPlayer
     * never reported a buffering start.
     */
    private volatile boolean mVideoBuffering;
    /**
     * All sources from the array overload of setDataSource; stop cancels a task for each of them.
     */
    private String[] mSource;

    /**
     * Sets the same defaults that release later restores, then creates the MediaPlayer under its
     * lock; MediaPlayer callbacks are not installed until prepareAsync.
     */
    protected MediaPlayerWrapper() {
        this.mPlayerStateStr = PLAYER_STATES[STATE_IDLE];
        this.mMute = false;
        this.mVolume = 1.0F;
        this.mPlayerId = 0;
        this.mSeekToInitValue = 0;
        this.mPlayedAtLeastOnce = false;
        this.mRenderMode = 0;
        this.mSurfaceTextCache = null;
        this.mSurface = null;
        this.mSurfaceRead = null;
        this.mSurfaceTextureCheck = null;
        this.mBrightnessValue = 0.0F;
        this.mContrastValue = 1.0F;
        this.mSaturationValue = 1.0F;
        this.mHandlerLock = new ReentrantLock();
        this.mQueryPlayingPosition = false;
        this.mNotifyVideoRenderingMsg = false;
        this.mReceiveRenderMsg = false;
        this.mVideoBuffering = true;
        this.mMediaPlayerLock.lock();

        try {
            PlayerLogger.i(TAG, "MediaPlayerWrapper construction");
            this.mMediaPlayer = new MediaPlayer();
        } finally {
            this.mMediaPlayerLock.unlock();
        }

    }

    /**
     * Value passed as the player handle to every listener callback; see mPlayerId for when it is
     * still 0.
     */
    private int getHandle() {
        return this.mPlayerId;
    }

    /**
     * Synchronized so the timer thread and callback threads read the value last written by
     * setPlayerState.
     */
    private synchronized int getPlayerState() {
        return this.mPlayerState;
    }

    /**
     * Values outside the table give an empty string, for example -1 or 10, instead of throwing an
     * index exception.
     */
    private String getPlayerStateStr(int state) {
        return state >= 0 && state < PLAYER_STATES.length ? PLAYER_STATES[state] : "";
    }

    /**
     * Connects MediaPlayer's callbacks to this wrapper's listener fields. The fields are read when
     * each event arrives, not when it is installed, so a listener set after prepareAsync still
     * receives later events. It is called from prepareAsync while that method already holds the
     * lock.
     */
    private void initListener() {
        this.mMediaPlayerLock.lock();

        try {
            if (this.mMediaPlayer != null) {
                this.mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer player) {
                        PlayerLogger.d(TAG, "onPrepared");
                        // The state moves to PREPARED before the seek, because seekTo rejects
                        // PREPARING; for example, a position option of 30000 leads to
                        // seekTo(30000) here, before the prepared listener runs.
                        MediaPlayerWrapper.this.setPlayerState(STATE_PREPARED);
                        MediaPlayerWrapper.this.mPreparing = false;
                        if (MediaPlayerWrapper.this.mSeekToInitValue > 0) {
                            MediaPlayerWrapper.this.seekTo(MediaPlayerWrapper.this.mSeekToInitValue);
                        }

                        // Only a true value is reapplied. A mute set through the options cannot
                        // reach the MediaPlayer earlier, because setDataSource just stores it;
                        // setMute accepts it now that the state is no longer PREPARING.
                        if (MediaPlayerWrapper.this.mMute) {
                            MediaPlayerWrapper.this.setMute(MediaPlayerWrapper.this.mMute);
                        }

                        if (MediaPlayerWrapper.this.mOnPreparedListener != null) {
                            MediaPlayerWrapper.this.mOnPreparedListener.onPrepared();
                        }

                    }
                });
                // Seek completion is passed on with only the handle; the position is not reported.
                this.mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(MediaPlayer player) {
                        PlayerLogger.d(TAG, "onSeekComplete");
                        if (MediaPlayerWrapper.this.mOnSeekCompleteListener != null) {
                            MediaPlayerWrapper.this.mOnSeekCompleteListener.onSeekComplete(MediaPlayerWrapper.this.getHandle());
                        }

                    }
                });
                this.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        PlayerLogger.d(TAG, "onCompletion");
                        // When onError returns false, MediaPlayer also calls onCompletion. onError
                        // below returns false whenever no error listener is set. This guard keeps
                        // that completion from replacing the ERROR state or reaching the listener.
                        if (MediaPlayerWrapper.this.getPlayerState() != STATE_ERROR) {
                            MediaPlayerWrapper.this.setPlayerState(STATE_PLAYBACK_COMPLETED);
                            if (MediaPlayerWrapper.this.mOnCompletionListener != null) {
                                MediaPlayerWrapper.this.mOnCompletionListener.onCompletion(MediaPlayerWrapper.this.getHandle());
                            }
                        } else {
                            PlayerLogger.w(TAG, "in error state receive complete msg, do nothing.");
                        }

                    }
                });
                // Render-start goes to its own branch below; the other info codes are sorted by
                // the switch, and every event is marked as handled by returning true.
                this.mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    public boolean onInfo(MediaPlayer player, int what, int extra) {
                        PlayerLogger.d(TAG, "onInfo. what: " + what + " extra: " + extra);
                        if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            switch (what) {
                                // Buffering start and end go only to the buffering listener, never
                                // to the info listener.
                                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                    // Sets the flag so that the next buffering end, or the next
                                    // render-start, produces exactly one onBufferingStop.
                                    MediaPlayerWrapper.this.mVideoBuffering = true;
                                    if (MediaPlayerWrapper.this.mOnBufferingEventListener != null) {
                                        MediaPlayerWrapper.this.mOnBufferingEventListener.onBufferingStart(MediaPlayerWrapper.this.getHandle());
                                    }
                                    break;
                                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                    // A buffering end counts only if a start is pending, so two
                                    // ends in a row give one onBufferingStop.
                                    if (MediaPlayerWrapper.this.mVideoBuffering) {
                                        MediaPlayerWrapper.this.mVideoBuffering = false;
                                        if (MediaPlayerWrapper.this.mOnBufferingEventListener != null) {
                                            MediaPlayerWrapper.this.mOnBufferingEventListener.onBufferingStop(MediaPlayerWrapper.this.getHandle());
                                        }
                                    }
                                    break;
                                default:
                                    // Any info code not handled above goes to the info listener
                                    // unchanged, with its original extra value.
                                    if (MediaPlayerWrapper.this.mOnInfoListener != null) {
                                        MediaPlayerWrapper.this.mOnInfoListener.onInfo(MediaPlayerWrapper.this.getHandle(), what, extra);
                                    }
                                    break;
                            }
                        } else {
                            // MEDIA_INFO_VIDEO_RENDERING_START
                            if (MediaPlayerWrapper.this.mVideoBuffering) {
                                PlayerLogger.i(TAG, "receive MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");
                                MediaPlayerWrapper.this.mVideoBuffering = false;
                                if (MediaPlayerWrapper.this.mOnBufferingEventListener != null) {
                                    MediaPlayerWrapper.this.mOnBufferingEventListener.onBufferingStop(MediaPlayerWrapper.this.getHandle());
                                }
                            }

                            // On the first render-start only, two info events with the fixed codes
                            // 2001 and 2012, both with extra 20001, are sent; the simulated path
                            // in EventHandler sends the same pair.
                            if (!MediaPlayerWrapper.this.mReceiveRenderMsg) {
                                MediaPlayerWrapper.this.mReceiveRenderMsg = true;
                                if (MediaPlayerWrapper.this.mOnInfoListener != null) {
                                    PlayerLogger.i(TAG, "live first start.");
                                    MediaPlayerWrapper.this.mOnInfoListener.onInfo(MediaPlayerWrapper.this.getHandle(), 2001, 20001);
                                    PlayerLogger.i(TAG, "device render first frame.");
                                    MediaPlayerWrapper.this.mOnInfoListener.onInfo(MediaPlayerWrapper.this.getHandle(), 2012, 20001);
                                }
                            }
                        }

                        return true;
                    }
                });
                this.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        PlayerLogger.w(TAG, "onError. what: " + what + " extra: " + extra);
                        // The state becomes ERROR before the listener runs, so the completion
                        // callback that may follow, and any later call that checks the state,
                        // treat the player as failed; the listener's own return value is passed
                        // back to MediaPlayer.
                        MediaPlayerWrapper.this.setPlayerState(STATE_ERROR);
                        return MediaPlayerWrapper.this.mOnErrorListener != null ? MediaPlayerWrapper.this.mOnErrorListener.onError(MediaPlayerWrapper.this.getHandle(), what, extra) : false;
                    }
                });
                this.mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                        PlayerLogger.d(TAG, "onVideoSizeChanged. width: " + width + " height: " + height);
                        if (MediaPlayerWrapper.this.mOnVideoSizeChangedListener != null) {
                            MediaPlayerWrapper.this.mOnVideoSizeChangedListener.onVideoSizeChanged(MediaPlayerWrapper.this.getHandle(), width, height);
                        }

                    }
                });
                this.mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    public void onBufferingUpdate(MediaPlayer player, int percent) {
                        PlayerLogger.d(TAG, "onBufferingUpdate. percent: " + String.valueOf(percent));
                        if (MediaPlayerWrapper.this.mOnBufferingUpdateListener != null) {
                            // Percentages are clamped to 0 through 100, for example 105 becomes
                            // 100 and -3 becomes 0; the clamping happens only when a buffering
                            // listener is set.
                            if (percent < 0) {
                                percent = 0;
                            } else if (percent > 100) {
                                percent = 100;
                            }

                            // While still preparing, a value of 100 (including one clamped down
                            // from above 100) is logged and dropped; any lower value is passed on.
                            if (MediaPlayerWrapper.this.mPreparing && percent == 100) {
                                PlayerLogger.w(TAG, "onBufferingUpdate(100) invoked while in preparing state - ignoring");
                            } else {
                                MediaPlayerWrapper.this.mOnBufferingUpdateListener.onBufferingUpdate(MediaPlayerWrapper.this.getHandle(), percent);
                            }
                        }

                    }
                });
            }

        } finally {
            this.mMediaPlayerLock.unlock();
        }

    }

    private String playTypeStr(int playType) {
        // Any value other than PLAYTYPE_VOD is shown as LIVE; this is used only in log text.
        return playType == PLAYTYPE_VOD ? "VOD" : "LIVE";
    }

    /**
     * Updates the state and its log text together under the monitor, so the text in later warnings
     * matches the state.
     */
    private synchronized void setPlayerState(int state) {
        this.mPlayerState = state;
        this.mPlayerStateStr = this.getPlayerStateStr(this.mPlayerState);
        PlayerLogger.i(TAG, "setPlayerState: " + this.mPlayerStateStr);
    }

    // Before API 17 MediaPlayer does not report MEDIA_INFO_VIDEO_RENDERING_START, so it is simulated from the playing position.
    private void simulateMediaPlayerMsg(int duration, int position) {
        // Called by the timer once a second while playing. A positive position posts one
        // render-start message; a zero position starts the 200 ms poll in EventHandler once. On
        // API 17 and later it does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (position > 0) {
                if (this.mNotifyVideoRenderingMsg) {
                    return;
                }

                // The flag is set before the listener is checked, so with no info listener at this
                // moment the simulation is used up and not tried again.
                this.mNotifyVideoRenderingMsg = true;
                if (this.mOnInfoListener == null) {
                    return;
                }

                this.mHandlerLock.lock();

                try {
                    if (this.mHandler != null) {
                        PlayerLogger.i(TAG, "query video rending status start. position: " + position);
                        this.mHandler.obtainMessage(EventHandler.MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START).sendToTarget();
                    }
                } finally {
                    this.mHandlerLock.unlock();
                }
            } else {
                // The poll is started only once; after that EventHandler reschedules itself until
                // the position becomes positive or playback stops.
                if (this.mNotifyVideoRenderingMsg || this.mQueryPlayingPosition) {
                    return;
                }

                this.mQueryPlayingPosition = true;
                this.mHandlerLock.lock();

                try {
                    if (this.mHandler != null) {
                        PlayerLogger.i(TAG, "query playing position start.");
                        this.mHandler.sendEmptyMessageDelayed(EventHandler.MSG_QUERY_PLAYING_POSITION, EventHandler.CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                    }
                } finally {
                    this.mHandlerLock.unlock();
                }
            }

        }
    }

    /**
     * Called from each successful start. The handler and timer are built only when either is
     * missing, so starting again after a pause keeps the existing ones and does not add a second
     * timer.
     */
    private void startTimer() {
        if (this.mTimer == null || this.mTimerTask == null) {
            this.mHandlerLock.lock();

            try {
                // The handler uses the main looper, so progress and simulated info callbacks reach
                // listeners on the main thread, not on the timer thread.
                this.mHandler = new EventHandler(Looper.getMainLooper());
            } finally {
                this.mHandlerLock.unlock();
            }

            this.mTimer = new Timer();
            this.mTimerTask = new TimerTask() {
                public void run() {
                    // Ticks while paused or stopped do nothing. getDuration returns 0 in states it
                    // rejects, so duration > 0 also skips ticks made before the player is
                    // prepared.
                    if (MediaPlayerWrapper.this.mHandler != null && MediaPlayerWrapper.this.isPlaying()) {
                        int duration = MediaPlayerWrapper.this.getDuration();
                        int position = MediaPlayerWrapper.this.getCurrentPosition();
                        if (duration > 0 && position >= 0) {
                            MediaPlayerWrapper.this.simulateMediaPlayerMsg(duration, position);
                            if (MediaPlayerWrapper.this.mOnProgressChangeListener != null) {
                                MediaPlayerWrapper.this.mHandlerLock.lock();

                                try {
                                    if (MediaPlayerWrapper.this.mHandler != null) {
                                        // Duration and position travel in arg1 and arg2, so no
                                        // object is allocated for each tick.
                                        MediaPlayerWrapper.this.mHandler.obtainMessage(EventHandler.MSG_PROGRESS_CHANGE, duration, position).sendToTarget();
                                    }
                                } finally {
                                    MediaPlayerWrapper.this.mHandlerLock.unlock();
                                }
                            }

                        }
                    }
                }
            };
            // Runs at once and then every 1000 ms on the Timer's own thread.
            this.mTimer.scheduleAtFixedRate(this.mTimerTask, 0L, 1000L);
        }
    }

    /**
     * Called only from release; pause and stop leave the timer running, and its task simply finds
     * isPlaying false. Cancelling the Timer also discards any scheduled runs.
     */
    private void stopTimer() {
        if (this.mTimer != null) {
            this.mTimer.cancel();
            this.mTimer = null;
        }

        if (this.mTimerTask != null) {
            this.mTimerTask.cancel();
            this.mTimerTask = null;
        }

    }

    public final int addToGroup(int groupId) {
        PlayerLogger.w(TAG, "addToGroup not support.");
        return -1;
    }

    /**
     * Returns 1010 rather than the -1 its neighbours return; callers comparing codes should expect
     * both values.
     */
    public final int disableRender(boolean disable) {
        PlayerLogger.w(TAG, "disableRender not support. " + disable);
        return 1010;
    }

    public final int enableBufferingLogic(boolean enable) {
        PlayerLogger.w(TAG, "enableBufferingLogic not support.");
        return -1;
    }

    public final void enableUndistort(boolean enable) {
        PlayerLogger.w(TAG, "enableUndistort not support.");
    }

    public final long getCacheDuration() {
        PlayerLogger.w(TAG, "getCacheDuration not support.");
        return -1L;
    }

    /**
     * Checks the state once without the lock and then checks the player for null again under it,
     * because release can clear the player in between. It returns 0 when the call is rejected or
     * the player is released, and -1 when MediaPlayer throws any exception.
     */
    public final int getCurrentPosition() {
        int playerState = this.getPlayerState();
        if (this.mMediaPlayer != null && playerState != STATE_PREPARING && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            int position;
            try {
                if (this.mMediaPlayer == null) {
                    return 0;
                }

                position = this.mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                PlayerLogger.e(TAG, e.getMessage());
                return -1;
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return position;
        } else {
            PlayerLogger.w(TAG, "do not getCurrentPosition. state: " + this.mPlayerStateStr);
            return 0;
        }
    }

    public final long getCurrentStreamTime() {
        PlayerLogger.w(TAG, "getCurrentStreamTime not support.");
        return 0L;
    }

    public final int getDecoderMode() {
        PlayerLogger.w(TAG, "getDecoderMode");
        // Always returns the fixed value 11, whatever the source.
        return 11;
    }

    public final int getDuration() {
        int playerState = this.getPlayerState();
        // Returns 0 in IDLE, INITIALIZED, PREPARING and ERROR. Unlike getCurrentPosition, it
        // catches nothing, so an exception from MediaPlayer reaches the caller.
        if (this.mMediaPlayer != null && playerState != STATE_IDLE && playerState != STATE_INITIALIZED && playerState != STATE_PREPARING && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            int duration;
            try {
                if (this.mMediaPlayer == null) {
                    return 0;
                }

                duration = this.mMediaPlayer.getDuration();
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return duration;
        } else {
            PlayerLogger.w(TAG, "do not getDuration. state: " + this.mPlayerStateStr);
            return 0;
        }
    }

    public final long getLiveCurrentTimestamp() {
        PlayerLogger.w(TAG, "getLiveCurrentTimestamp not support.");
        return 0L;
    }

    public final Map<String, Object> getMediaInformation() {
        PlayerLogger.w(TAG, "getMediaInformation not support.");
        return null;
    }

    /**
     * The id is taken from the MediaPlayer's hashCode on first use and then reused. After release,
     * the player is null and the id has been reset to 0, so it stays 0 from then on.
     */
    public final long getPlayerId() {
        this.mMediaPlayerLock.lock();

        try {
            if (this.mMediaPlayer != null && this.mPlayerId == 0) {
                this.mPlayerId = this.mMediaPlayer.hashCode();
                PlayerLogger.d(TAG, "getPlayerId. " + this.mPlayerId);
            }
        } finally {
            this.mMediaPlayerLock.unlock();
        }

        return this.mPlayerId;
    }

    public final int getPropertyRotate() {
        return 0;
    }

    public final int getRenderMode() {
        return this.mRenderMode;
    }

    /**
     * Returns the stored volume, not a value read from MediaPlayer, so a muted player still
     * reports, for example, 0.8; it returns 0 after release.
     */
    public final float getVolume() {
        PlayerLogger.d(TAG, "getVolume. ");
        this.mMediaPlayerLock.lock();

        float volume;
        try {
            if (this.mMediaPlayer == null) {
                return 0.0F;
            }

            volume = this.mVolume;
        } finally {
            this.mMediaPlayerLock.unlock();
        }

        return volume;
    }

    public final boolean isMute() {
        PlayerLogger.d(TAG, "isMute.");
        return this.mMute;
    }

    public final boolean isPaused() {
        PlayerLogger.d(TAG, "isPaused.");
        // True only when not playing, start has succeeded at least once, and either the position
        // is positive or a first frame was seen. For example, it is false after prepare but before
        // start, and true after start and then pause at 5000 ms; playback that has completed also
        // counts.
        return !this.isPlaying() && (this.getCurrentPosition() > 0 || this.mReceiveRenderMsg) && this.mPlayedAtLeastOnce;
    }

    public final boolean isPlaying() {
        int playerState = this.getPlayerState();
        // Like getCurrentPosition, it checks the state without the lock and the player under it.
        // An IllegalStateException from MediaPlayer gives false instead of being thrown.
        if (this.mMediaPlayer != null && playerState != STATE_PREPARING && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            boolean playing;
            try {
                if (this.mMediaPlayer == null) {
                    return false;
                }

                playing = this.mMediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return false;
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return playing;
        } else {
            PlayerLogger.w(TAG, "do not isPlaying. state: " + this.mPlayerStateStr);
            return false;
        }
    }

    public final boolean isSystemMediaPlayer() {
        return true;
    }

    public final int pause() {
        PlayerLogger.d(TAG, "pause.");
        int result = 1007;
        int playerState = this.getPlayerState();
        // Because release also clears the player, this is accepted only in STARTED, PAUSED and
        // PLAYBACK_COMPLETED. The state changes to PAUSED only after MediaPlayer.pause returns; if
        // that throws, the state is unchanged and 1007 is returned.
        if (this.mMediaPlayer != null && playerState != STATE_IDLE && playerState != STATE_INITIALIZED && playerState != STATE_PREPARING && playerState != STATE_PREPARED && playerState != STATE_STOPPED && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            try {
                if (this.mMediaPlayer == null) {
                    return result;
                }

                this.mMediaPlayer.pause();
                this.setPlayerState(STATE_PAUSED);
                result = 0;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return result;
        } else {
            PlayerLogger.w(TAG, "do not pause. state: " + this.mPlayerStateStr);
            return 1007;
        }
    }

    public final int prepareAsync() {
        PlayerLogger.d(TAG, "prepareAsync.");
        int result = 1007;
        int playerState = this.getPlayerState();
        // Accepted only from INITIALIZED or STOPPED. MediaPlayer.prepareAsync runs first; only if
        // it returns are the state, the preparing flag and the callbacks set, so a throw leaves
        // everything as it was and returns 1007.
        if (this.mMediaPlayer != null && playerState != STATE_IDLE && playerState != STATE_PREPARING && playerState != STATE_PREPARED && playerState != STATE_STARTED && playerState != STATE_PAUSED && playerState != STATE_PLAYBACK_COMPLETED && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            try {
                if (this.mMediaPlayer == null) {
                    return result;
                }

                this.mMediaPlayer.prepareAsync();
                this.setPlayerState(STATE_PREPARING);
                this.mPreparing = true;
                this.initListener();
                result = 0;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return result;
        } else {
            PlayerLogger.w(TAG, "do not prepareAsync. state: " + this.mPlayerStateStr);
            return 1007;
        }
    }

    /**
     * Releases the player and sets END under the player lock, stops the timer, then clears the
     * handler under its own lock, so code that posts messages later finds null. Other fields go
     * back to their constructor values. Every forwarding method checks for a player and none
     * creates a new one, so the wrapper stays inert afterwards; the listener fields other than the
     * render listener are kept.
     */
    public final void release() {
        PlayerLogger.d(TAG, "release.");
        this.mMediaPlayerLock.lock();
        this.mSurfaceRenderListener = null;

        try {
            if (this.mMediaPlayer != null) {
                this.mMediaPlayer.release();
                this.mMediaPlayer = null;
            }

            this.setPlayerState(STATE_END);
        } finally {
            this.mMediaPlayerLock.unlock();
        }

        this.stopTimer();
        this.mHandlerLock.lock();

        try {
            if (this.mHandler != null) {
                // A null token removes all pending messages, including queued progress, position
                // polls and simulated render-starts.
                this.mHandler.removeCallbacksAndMessages(null);
                this.mHandler = null;
            }
        } finally {
            this.mHandlerLock.unlock();
        }

        this.mMute = false;
        this.mVolume = 1.0F;
        this.mPlayerId = 0;
        this.mSeekToInitValue = 0;
        this.mPlayedAtLeastOnce = false;
        this.mNotifyVideoRenderingMsg = false;
        this.mQueryPlayingPosition = false;
        this.mReceiveRenderMsg = false;
        this.mVideoBuffering = true;
        this.mRenderMode = 0;
        // Surface fields are guarded by this object's monitor, the same one setSurface and stop
        // use. The decode surface and the EGL surface are freed here too, as stop() frees them.
        synchronized(this) {
            // The decode surface and the EGL surface are released and cleared, as in stop;
            // mSurfaceTextureCheck keeps its value here.
            if (this.mSurfaceRead != null) {
                this.mSurfaceRead.release();
                this.mSurfaceRead = null;
            }

            this.mSurfaceTextCache = null;
            if (this.mSurfaceTextureEGLSurface != null) {
                this.mSurfaceTextureEGLSurface.release();
                this.mSurfaceTextureEGLSurface = null;
            }
        }

    }

    public final int seekTo(int position) {
        PlayerLogger.d(TAG, "seekTo. " + position);
        int result = 1007;
        int playerState = this.getPlayerState();
        // Accepted in PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED; in every other state 1007
        // is returned without touching the player.
        if (this.mMediaPlayer == null || playerState == STATE_IDLE || playerState == STATE_INITIALIZED || playerState == STATE_PREPARING || playerState == STATE_STOPPED || playerState == STATE_ERROR) {
            PlayerLogger.w(TAG, "do not seekTo. state: " + this.mPlayerStateStr);
            return 1007;
        } else {
            this.mMediaPlayerLock.lock();

            try {
                if (this.mMediaPlayer == null) {
                    return result;
                }

                PlayerLogger.d(TAG, "do seekTo.");
                this.mMediaPlayer.seekTo(position);
                // The state is read again after the seek; seeking from PLAYBACK_COMPLETED also
                // restarts playback, and calling start while holding the lock works because the
                // lock is reentrant.
                if (this.getPlayerState() == STATE_PLAYBACK_COMPLETED) {
                    this.start();
                }

                result = 0;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return result;
        }
    }

    public final int seekTo(int position, boolean accurate) {
        PlayerLogger.w(TAG, "seekTo(not support accurate). " + position + " " + accurate);
        // The accurate flag is only logged; the plain seek is used in every case.
        return this.seekTo(position);
    }

    public final int setDataSource(int playType, String sn, String channelId) {
        // Delegates to the full overload with no URL parameter and no options.
        return this.setDataSource(playType, sn, channelId, null, null);
    }

    public final int setDataSource(int playType, String sn, String channelId, String urlParam, Map<String, Object> options) {
        PlayerLogger.i(TAG, "setDataSource sn=" + sn + " playType=" + this.playTypeStr(playType));
        // Only PLAYTYPE_VOD and a non-empty sn are accepted; sn is passed to
        // MediaPlayer.setDataSource as the path or URL to play.
        if (playType != PLAYTYPE_VOD) {
            PlayerLogger.e(TAG, "playType != IQHVCPlayerAdvanced.PLAYTYPE_VOD");
            return 1006;
        } else if (TextUtils.isEmpty(sn)) {
            PlayerLogger.e(TAG, "sn is empty!!!");
            return 1006;
        } else {
            // A released player is rejected here, before any options are read.
            this.mMediaPlayerLock.lock();

            try {
                if (this.mMediaPlayer == null) {
                    PlayerLogger.e(TAG, "mMediaPlayer == null");
                    return 1007;
                }
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            if (options != null && !options.isEmpty()) {
                PlayerLogger.i(TAG, options.toString());
                // Only an Integer value is taken, in milliseconds; a Long or String under this key
                // is ignored.
                Object position = options.get("com.qihoo.videocloud.QHVCPlayer.position");
                if (position != null && position instanceof Integer) {
                    if (playType == PLAYTYPE_VOD) {
                        this.mSeekToInitValue = (Integer)position;
                    } else {
                        PlayerLogger.e(TAG, "set data source. option position invalid!");
                    }
                }

                Object positionAccurate = options.get("com.qihoo.videocloud.QHVCPlayer.positionAccurate");
                if (positionAccurate != null && positionAccurate instanceof Boolean) {
                    PlayerLogger.w(TAG, "seekTo accurate not support!");
                }

                Object scheduleUrl = options.get("com.qihoo.videocloud.QHVCPlayer.scheduleUrl");
                if (scheduleUrl != null && scheduleUrl instanceof String) {
                    PlayerLogger.w(TAG, "schedule not support!");
                }

                Object renderMode = options.get("com.qihoo.videocloud.QHVCPlayer.renderMode");
                if (renderMode != null && renderMode instanceof Integer) {
                    int renderModeValue = (Integer)renderMode;
                    // Values outside 0 through 2, for example 3, leave the previous render mode in
                    // place.
                    if (renderModeValue >= 0 && renderModeValue <= 2) {
                        this.mRenderMode = renderModeValue;
                    }
                }

                Object playMode = options.get("com.qihoo.videocloud.QHVCPlayer.playMode");
                if (playMode != null && playMode instanceof Integer) {
                    PlayerLogger.w(TAG, "play mode not support!");
                }

                Object mute = options.get("com.qihoo.videocloud.QHVCPlayer.mute");
                if (mute != null && mute instanceof Boolean) {
                    // The mute option is only stored here; onPrepared later applies it to the
                    // player.
                    this.mMute = (Boolean)mute;
                }

                Object streamType = options.get("com.qihoo.videocloud.QHVCPlayer.streamType");
                if (streamType != null && streamType instanceof String) {
                    PlayerLogger.w(TAG, "stream type not support!");
                }

                Object previewDuration = options.get("com.qihoo.videocloud.QHVCPlayer.previewDuration");
                if (previewDuration != null && previewDuration instanceof Integer) {
                    PlayerLogger.w(TAG, "preview duration not support!");
                }

                Object decodeMode = options.get("com.qihoo.videocloud.QHVCPlayer.decodeMode");
                if (decodeMode != null && decodeMode instanceof Integer) {
                    PlayerLogger.w(TAG, "decode mode not support!");
                }
            }

            this.mMediaPlayerLock.lock();

            try {
                int playerState = this.getPlayerState();
                // A data source can be set only from IDLE, so a second call after a success
                // returns 1007. Exceptions map to fixed codes: IOException gives 1008,
                // IllegalArgumentException 1006, SecurityException 1009, and IllegalStateException
                // 1007.
                if (this.mMediaPlayer != null && playerState == STATE_IDLE) {
                    this.mMediaPlayer.setDataSource(sn);
                    this.setPlayerState(STATE_INITIALIZED);
                    if (this.mNetHelper == null) {
                        this.mNetHelper = new NetHelper();
                    }

                    return 0;
                }

                PlayerLogger.w(TAG, "do not setDataSource. state: " + this.mPlayerStateStr);
                return 1007;
            } catch (IOException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return 1008;
            } catch (IllegalArgumentException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return 1006;
            } catch (SecurityException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return 1009;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return 1007;
            } finally {
                this.mMediaPlayerLock.unlock();
            }
        }
    }

    public final int setDataSource(int playType, String sn, String channelId, Map<String, Object> options) {
        // Delegates to the full overload without a URL parameter.
        return this.setDataSource(playType, sn, channelId, null, options);
    }

    public final int setDataSource(int playType, String[] rids, String[] sources, int defaultIndex, String channelId, String urlParam, Map<String, Object> options) {
        String message;
        // Both arrays must be non-null and the same length, and the index must be inside them; any
        // failure returns 1006. For example, three sources and defaultIndex 1 play the second
        // source.
        if (rids != null && sources != null) {
            if (rids.length != sources.length) {
                message = "rid.length != sn.length";
            } else if (defaultIndex >= 0 && defaultIndex < sources.length) {
                // The whole array is stored before the delegated call, so stop cancels tasks for
                // every source even if that call then fails.
                this.mSource = sources;
                return this.setDataSource(playType, sources[defaultIndex], channelId, urlParam, options);
            } else {
                message = "defaultIndex < 0 || defaultIndex >= sources.length";
            }
        } else {
            message = "rid or sn is null";
        }

        PlayerLogger.w(TAG, message);
        return 1006;
    }

    public final void setDisplay(ILiveCloudDisplay display) {
        PlayerLogger.d(TAG, "setDisplay.");
        // Only a QHVCTextureView whose texture is already available is used; any other display, or
        // one that is not ready, is logged and ignored.
        if (display != null && display instanceof QHVCTextureView) {
            QHVCTextureView textureView = (QHVCTextureView)display;
            if (textureView.isAvailable()) {
                this.setSurface("setDisplay", textureView.getSurfaceTexture());
            } else {
                PlayerLogger.w(TAG, "textureView not isAvailable.");
            }
        } else {
            PlayerLogger.w(TAG, "display: " + (display == null ? "" : display.toString()));
        }

    }

    public final void setFilterValues(float brightness, float contrast, float saturation) {
        PlayerLogger.w(TAG, "setFilterValues not support. " + brightness + " " + contrast + " " + saturation);
    }

    public final int setFontConfig(String config) {
        PlayerLogger.w(TAG, "setFontConfig not support.");
        return 0;
    }

    /**
     * The state is read before taking the lock. Mute is accepted in any state except PREPARING and
     * ERROR, and mMute changes only when it is accepted. Unmuting restores the stored volume, for
     * example 0.5 on both channels.
     */
    public final int setMute(boolean mute) {
        PlayerLogger.d(TAG, "setMute. " + String.valueOf(mute));
        int result = 1007;
        int playerState = this.getPlayerState();
        this.mMediaPlayerLock.lock();

        try {
            if (this.mMediaPlayer != null && playerState != STATE_PREPARING && playerState != STATE_ERROR) {
                this.mMute = mute;
                if (mute) {
                    this.mMediaPlayer.setVolume(0.0F, 0.0F);
                } else {
                    this.mMediaPlayer.setVolume(this.mVolume, this.mVolume);
                }

                result = 0;
                return result;
            }

            PlayerLogger.w(TAG, "do not setMute. state: " + this.mPlayerStateStr);
        } finally {
            this.mMediaPlayerLock.unlock();
        }

        return result;
    }

    /**
     * The listener is only logged and stored.
     */
    public final void setOnAudioPCMListener(IQHVCPlayerAdvanced.OnAudioPCMListener listener) {
        PlayerLogger.w(TAG, "setOnAudioPCMListener not support.");
        this.mOnAudioPCMListener = listener;
    }

    public final int setOnAudioVolumeListener(IQHVCPlayerAdvanced.OnAudioVolumeListener listener, long interval) {
        PlayerLogger.w(TAG, "setOnAudioVolumeListener not support.");
        return 1010;
    }

    public final void setOnBufferingEventListener(IQHVCPlayer.OnBufferingEventListener listener) {
        this.mOnBufferingEventListener = listener;
    }

    public final void setOnBufferingUpdateListener(IQHVCPlayer.OnBufferingUpdateListener listener) {
        this.mOnBufferingUpdateListener = listener;
    }

    public final void setOnCompletionListener(IQHVCPlayer.OnCompletionListener listener) {
        this.mOnCompletionListener = listener;
    }

    /**
     * Has no body; the listener is not stored.
     */
    public final void setOnCustomizeSeiMetaListener(IQHVCPlayerAdvanced.OnCustomizeSeiMetaListener listener) {
    }

    public final void setOnErrorListener(IQHVCPlayer.OnErrorListener listener) {
        this.mOnErrorListener = listener;
    }

    public final void setOnInfoListener(IQHVCPlayer.OnInfoListener listener) {
        this.mOnInfoListener = listener;
    }

    public final void setOnPacketListener(IQHVCPlayerAdvanced.OnPacketListener listener) {
        PlayerLogger.w(TAG, "setOnPacketListener not support.");
    }

    public final void setOnPlayerNetStatsListener(IQHVCPlayerAdvanced.OnPlayerNetStatsListener listener) {
        PlayerLogger.w(TAG, "setOnPlayerNetStatsListener not support.");
        this.mOnPlayerNetStatsListener = listener;
    }

    public final void setOnPreparedListener(IQHVCPlayer.OnPreparedListener listener) {
        this.mOnPreparedListener = listener;
    }

    public final void setOnProgressChangeListener(IQHVCPlayer.onProgressChangeListener listener) {
        this.mOnProgressChangeListener = listener;
    }

    public final void setOnSeekCompleteListener(IQHVCPlayer.OnSeekCompleteListener listener) {
        this.mOnSeekCompleteListener = listener;
    }

    public final void setOnSeiMetaListener(IQHVCPlayerAdvanced.OnSeiMetaListener listener) {
        PlayerLogger.w(TAG, "setOnSeiMetaListener not support.");
    }

    public final void setOnUserDefinedDataListener(IQHVCPlayerAdvanced.OnUserDefinedDataListener listener) {
        PlayerLogger.w(TAG, "setOnUserDefinedDataListener not support.");
    }

    public final void setOnVideoSizeChangedListener(IQHVCPlayer.OnVideoSizeChangedListener listener) {
        this.mOnVideoSizeChangedListener = listener;
    }

    /**
     * Playback rate cannot be changed; it returns 1010.
     */
    public final int setPlayBackRate(float rate) {
        PlayerLogger.w(TAG, "setPlayBackRate not support.");
        return 1010;
    }

    public final int setResolutionAdapt(boolean enable, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener) {
        PlayerLogger.w(TAG, "setResolutionAdapt not support.");
        return -1;
    }

    public final void setScreenOnWhilePlaying(boolean screenOn) {
        PlayerLogger.d(TAG, "setScreenOnWhilePlaying. " + String.valueOf(screenOn));
        // Forwarded directly whenever a player exists, without any state check.
        this.mMediaPlayerLock.lock();

        try {
            if (this.mMediaPlayer != null) {
                this.mMediaPlayer.setScreenOnWhilePlaying(screenOn);
            }

            return;
        } finally {
            this.mMediaPlayerLock.unlock();
        }
    }

    public final int setSubtitles(String[] subtitles, int index) {
        PlayerLogger.w(TAG, "setSubtitles not support.");
        return 0;
    }

    /**
     * Runs under the object monitor and is ignored in END or ERROR. A null texture repeated twice
     * is skipped, and a single null only detaches the EGL output. A non-null texture reattaches
     * the existing decode surface, or else creates the EGL surface once; either way the output is
     * then pointed at the texture, and the stored viewport and filter values are pushed to it.
     * MediaPlayer never draws into the view's texture directly.
     */
    public final synchronized void setSurface(String from, SurfaceTexture texture) {
        PlayerLogger.d(TAG, "synchronized void setSurface from = " + from + " texture = " + texture);
        int playerState = this.getPlayerState();
        if (playerState != STATE_END && playerState != STATE_ERROR) {
            if (this.mSurfaceTextureCheck == texture && null == texture) {
                PlayerLogger.i(TAG, "MediaPlayerWrapper mSurfaceTextureCheck == texture && texture == null. return???");
            } else {
                this.mSurfaceTextureCheck = texture;
                if (null != texture) {
                    this.mSurfaceTextCache = texture;
                    if (this.mSurfaceRead != null) {
                        this.mMediaPlayerLock.lock();

                        try {
                            if (this.mMediaPlayer != null) {
                                // This path is taken when the view's texture is replaced while the
                                // decode surface from earlier still exists, so MediaPlayer is
                                // pointed at it again.
                                this.mMediaPlayer.setSurface(this.mSurfaceRead);
                            }
                        } finally {
                            this.mMediaPlayerLock.unlock();
                        }
                    } else if (this.mSurfaceTextureEGLSurface == null) {
                        // Built only once; its own texture arrives later through
                        // onSurfaceTextureCreated, which is where MediaPlayer is first given a
                        // surface.
                        this.mSurfaceTextureEGLSurface = new SurfaceTextureEGLSurface();
                        this.mSurfaceTextureEGLSurface.init(new SurfaceTextureEGLSurface.SurfaceTextureListener() {
                            public void onFirstFrameAvailable() {
                                PlayerLogger.d(TAG, "MediaPlayerWrapper onFirstFrameAvailable");
                                // Posting the message makes the first-frame events reach the
                                // listener on the main looper, whatever thread this callback runs
                                // on.
                                MediaPlayerWrapper.this.mHandlerLock.lock();

                                try {
                                    if (MediaPlayerWrapper.this.mHandler != null) {
                                        PlayerLogger.i(TAG, "MediaPlayerWrapper first frame render");
                                        // On this path the first-frame event comes from the EGL
                                        // surface on any API level, through the same message as
                                        // the simulated path.
                                        MediaPlayerWrapper.this.mHandler.sendEmptyMessage(EventHandler.MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START);
                                    }
                                } finally {
                                    MediaPlayerWrapper.this.mHandlerLock.unlock();
                                }

                            }

                            public void onSurfaceTextureCreated(SurfaceTexture surfaceTexture) {
                                // Wraps the EGL wrapper's texture in a Surface and gives it to
                                // MediaPlayer under the player lock; setSurface reuses this
                                // Surface later.
                                MediaPlayerWrapper.this.mSurfaceRead = new Surface(surfaceTexture);
                                MediaPlayerWrapper.this.mMediaPlayerLock.lock();

                                try {
                                    if (MediaPlayerWrapper.this.mMediaPlayer != null) {
                                        MediaPlayerWrapper.this.mMediaPlayer.setSurface(MediaPlayerWrapper.this.mSurfaceRead);
                                    }
                                } finally {
                                    MediaPlayerWrapper.this.mMediaPlayerLock.unlock();
                                }

                                PlayerLogger.d(TAG, "MediaPlayerWrapper onSurfaceTextureCreated" + String.valueOf(surfaceTexture));
                            }

                            public void onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                // Releasing and clearing the Surface stops setSurface from
                                // reattaching it once its texture is gone.
                                if (MediaPlayerWrapper.this.mSurfaceRead != null) {
                                    MediaPlayerWrapper.this.mSurfaceRead.release();
                                    MediaPlayerWrapper.this.mSurfaceRead = null;
                                }

                            }
                        }, this.mSurfaceRenderListener);
                    }

                    if (this.mSurfaceTextureEGLSurface != null) {
                        // Applied on every non-null texture; the viewport values stay 0 until
                        // setSurfaceViewport has been called.
                        this.mSurfaceTextureEGLSurface.setSurface(texture);
                        this.mSurfaceTextureEGLSurface.setSurfaceViewport(this.mSurfaceX, this.mSurfaceY, this.mSurfaceWidth, this.mSurfaceHeight);
                        this.mSurfaceTextureEGLSurface.setFilterValues(this.mBrightnessValue, this.mContrastValue, this.mSaturationValue);
                    }
                } else if (this.mSurfaceTextureEGLSurface != null) {
                    // Only the output target is cleared; MediaPlayer keeps decoding into the EGL
                    // wrapper's own texture.
                    this.mSurfaceTextureEGLSurface.setSurface(null);
                }

            }
        } else {
            PlayerLogger.i(TAG, "MediaPlayerWrapper setSurface return. state == STATE_END || state == STATE_ERROR");
        }
    }

    public final void setSurfaceRenderListener(IQHVCPlayerAdvanced.SurfaceRenderListener listener) {
        PlayerLogger.w(TAG, "setSurfaceRenderListener not support.");
    }

    /**
     * The rectangle is stored even when no EGL surface exists yet, so one created later gets it
     * from setSurface; the method always returns 0.
     */
    public final int setSurfaceViewport(int x, int y, int width, int height) {
        synchronized (this) {
            PlayerLogger.w(TAG, "setSurfaceViewport. " + x + " " + y + " " + width + " " + height);
            this.mSurfaceX = x;
            this.mSurfaceY = y;
            this.mSurfaceWidth = width;
            this.mSurfaceHeight = height;
            if (this.mSurfaceTextureEGLSurface != null) {
                this.mSurfaceTextureEGLSurface.setSurfaceViewport(this.mSurfaceX, this.mSurfaceY, this.mSurfaceWidth, this.mSurfaceHeight);
            }

            return 0;
        }
    }

    public final void setUndistorType(int type, Map<Integer, Integer> params) {
        PlayerLogger.w(TAG, "setUndistorType not support.");
    }

    public final int setVolume(float volume) {
        PlayerLogger.d(TAG, "setVolume. " + String.valueOf(volume));
        this.mMediaPlayerLock.lock();

        int result;
        try {
            int playerState = this.getPlayerState();
            // Accepted in any state except ERROR, as long as a player exists; the value is stored
            // for later unmutes and applied to both channels.
            if (this.mMediaPlayer == null || playerState == STATE_ERROR) {
                PlayerLogger.w(TAG, "do not setVolume. state: " + this.mPlayerStateStr);
                result = 1007;
                return result;
            }

            this.mVolume = volume;
            this.mMediaPlayer.setVolume(volume, volume);
            result = 0;
        } finally {
            this.mMediaPlayerLock.unlock();
        }

        return result;
    }

    public final boolean snapshot(IQHVCPlayerAdvanced.QHVCSnapshotListener listener) {
        return false;
    }

    public final boolean snapshot(String path) {
        PlayerLogger.w(TAG, "snapshot not support.");
        return false;
    }

    public final int start() {
        PlayerLogger.d(TAG, "start.");
        int result = 1007;
        int playerState = this.getPlayerState();
        // Accepted in PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED. Only after
        // MediaPlayer.start returns are the state set, the played flag raised and the timer
        // started, so a throw leaves them unchanged and returns 1007.
        if (this.mMediaPlayer != null && playerState != STATE_IDLE && playerState != STATE_INITIALIZED && playerState != STATE_PREPARING && playerState != STATE_STOPPED && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            try {
                if (this.mMediaPlayer == null) {
                    return result;
                }

                this.mMediaPlayer.start();
                this.setPlayerState(STATE_STARTED);
                this.mPlayedAtLeastOnce = true;
                this.startTimer();
                result = 0;
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
            } finally {
                this.mMediaPlayerLock.unlock();
            }

            return result;
        } else {
            PlayerLogger.w(TAG, "do not start. state: " + this.mPlayerStateStr);
            return 1007;
        }
    }

    public final int startRecorder(String path, String format, RecordConfig config, IQHVCPlayerAdvanced.OnRecordListener listener) {
        PlayerLogger.w(TAG, "startRecorder not support.");
        return -1;
    }

    public final int stop() {
        // Uses flag 0; stop(int) only writes the flag to the log.
        return this.stop(0);
    }

    public final int stop(int flag) {
        PlayerLogger.d(TAG, "stop. " + flag);
        int playerState = this.getPlayerState();
        // MediaPlayer.stop runs only in PREPARED, STARTED, PAUSED, STOPPED or PLAYBACK_COMPLETED.
        // In other states the cleanup below still runs and 0 is returned; only an
        // IllegalStateException returns 1007 early and skips that cleanup.
        if (this.mMediaPlayer != null && playerState != STATE_IDLE && playerState != STATE_INITIALIZED && playerState != STATE_PREPARING && playerState != STATE_ERROR) {
            this.mMediaPlayerLock.lock();

            try {
                if (this.mMediaPlayer != null) {
                    this.mMediaPlayer.stop();
                    this.setPlayerState(STATE_STOPPED);
                }
            } catch (IllegalStateException e) {
                PlayerLogger.w(TAG, e.getMessage());
                return 1007;
            } finally {
                this.mMediaPlayerLock.unlock();
            }
        } else {
            PlayerLogger.w(TAG, "do not stop. state: " + this.mPlayerStateStr);
        }

        this.mMediaPlayerLock.lock();

        try {
            // Each stored source is cancelled by its string; this is skipped when no sources came
            // from the array overload or no data source was ever set.
            if (this.mSource != null && this.mSource.length > 0 && this.mNetHelper != null) {
                for(int index = 0; index < this.mSource.length; ++index) {
                    this.mNetHelper.cancelP2pTask(this.mSource[index]);
                }
            }
        } finally {
            this.mMediaPlayerLock.unlock();
        }

        // The decode surface and the EGL surface are freed and all texture records cleared, so
        // after a new prepareAsync the next setSurface builds a fresh EGL surface, even for a
        // repeated null.
        synchronized(this) {
            if (this.mSurfaceRead != null) {
                this.mSurfaceRead.release();
                this.mSurfaceRead = null;
            }

            this.mSurfaceTextCache = null;
            this.mSurfaceTextureCheck = null;
            if (this.mSurfaceTextureEGLSurface != null) {
                this.mSurfaceTextureEGLSurface.release();
                this.mSurfaceTextureEGLSurface = null;
            }

            return 0;
        }
    }

    public final int stopRecorder() {
        PlayerLogger.w(TAG, "stopRecorder not support.");
        return -1;
    }

    public final void switchResolution(int index, IQHVCPlayerAdvanced.QHVCSwitchResolutionListener listener) {
        PlayerLogger.w(TAG, "switchResolution not support.");
    }

    public final int switchResolutionStop(String sn) {
        PlayerLogger.w(TAG, "switchResolutionStop not support.");
        return -1;
    }

    public final int switchSubtitles(int index) {
        PlayerLogger.w(TAG, "switchSubtitles not support.");
        return 0;
    }

    public final void useSwapSurface(boolean use) {
        PlayerLogger.w(TAG, "useSwapSurface not support.");
    }

    public final int writeStream(long data, int size, long pts, int type, long dts, long duration, int flags, long extra) {
        PlayerLogger.w(TAG, "writeStream not support.");
        return -1;
    }

    /**
     * With SOURCE retention, this annotation exists only in source and has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface MediaPlayerState {
    }

    /**
     * Looks up a static cancelP2pTask(String) by reflection, once per instance. If the class or
     * method cannot be found, the Throwable is logged, the method stays null and each cancel call
     * does nothing.
     */
    class NetHelper {
        private Method mCancelP2pTaskMethod;

        public NetHelper() {
            try {
                Class<?> netClass = Class.forName("com.qihoo.videocloud.api.QHVCNet");
                this.mCancelP2pTaskMethod = netClass.getMethod("cancelP2pTask", String.class);
            } catch (Throwable e) {
                PlayerLogger.w(TAG, "ex: " + e.getMessage());
            }

        }

        public void cancelP2pTask(String source) {
            // Null or empty sources are skipped; a null target is passed to invoke because the
            // method is static.
            if (this.mCancelP2pTaskMethod != null && !TextUtils.isEmpty(source)) {
                try {
                    this.mCancelP2pTaskMethod.invoke(null, source);
                    PlayerLogger.v(TAG, "cancel p2p task: " + String.valueOf(source));
                } catch (Exception e) {
                    // failures to cancel are ignored
                }

            }
        }
    }

    /**
     * Built on the main looper by startTimer. It handles the simulated render-start, the 200 ms
     * position poll that waits for playback to move, and the progress ticks posted by the timer.
     */
    class EventHandler extends Handler {
        /**
         * Private message codes; the outer class uses them only with this handler.
         */
        private static final int MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START = 1000;
        private static final int MSG_QUERY_PLAYING_POSITION = 1001;
        private static final int MSG_PROGRESS_CHANGE = 1002;
        /**
         * Delay in milliseconds between polls.
         */
        private static final int CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY = 200;

        public EventHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            switch(message.what) {
                case MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START:
                    PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START.");
                    // Same handling as the real render-start in the info callback: one
                    // onBufferingStop if buffering is pending, then the first-frame pair only
                    // once.
                    if (MediaPlayerWrapper.this.mVideoBuffering) {
                        PlayerLogger.i(TAG, "receive MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START onBufferingStop");
                        MediaPlayerWrapper.this.mVideoBuffering = false;
                        if (MediaPlayerWrapper.this.mOnBufferingEventListener != null) {
                            MediaPlayerWrapper.this.mOnBufferingEventListener.onBufferingStop(MediaPlayerWrapper.this.getHandle());
                        }
                    }

                    if (!MediaPlayerWrapper.this.mReceiveRenderMsg) {
                        MediaPlayerWrapper.this.mReceiveRenderMsg = true;
                        if (MediaPlayerWrapper.this.mOnInfoListener != null) {
                            PlayerLogger.i(TAG, "[simulate] live first start.");
                            MediaPlayerWrapper.this.mOnInfoListener.onInfo(MediaPlayerWrapper.this.getHandle(), 2001, 20001);
                            PlayerLogger.i(TAG, "[simulate] device render first frame.");
                            MediaPlayerWrapper.this.mOnInfoListener.onInfo(MediaPlayerWrapper.this.getHandle(), 2012, 20001);
                        }
                    }
                    break;
                case MSG_QUERY_PLAYING_POSITION:
                    PlayerLogger.i(TAG, "query playing position.(for notify MEDIA_INFO_VIDEO_RENDERING_START)");
                    // Stops once render-start has been signalled. While playing, a positive
                    // position ends the poll by posting render-start; otherwise it checks again
                    // after 200 ms. For example, position 0, then 180 at the next check, posts the
                    // message.
                    if (!MediaPlayerWrapper.this.mNotifyVideoRenderingMsg) {
                        if (MediaPlayerWrapper.this.isPlaying()) {
                            int duration = MediaPlayerWrapper.this.getDuration();
                            int position = MediaPlayerWrapper.this.getCurrentPosition();
                            if (duration > 0 && position > 0) {
                                MediaPlayerWrapper.this.mNotifyVideoRenderingMsg = true;
                                MediaPlayerWrapper.this.mHandlerLock.lock();

                                try {
                                    if (MediaPlayerWrapper.this.mHandler != null) {
                                        PlayerLogger.i(TAG, "duration: " + duration + " position: " + position);
                                        MediaPlayerWrapper.this.mHandler.sendEmptyMessage(MSG_SIMULATE__MEDIA_INFO_VIDEO_RENDERING_START);
                                    }
                                } finally {
                                    MediaPlayerWrapper.this.mHandlerLock.unlock();
                                }
                            } else {
                                MediaPlayerWrapper.this.mHandlerLock.lock();

                                try {
                                    if (MediaPlayerWrapper.this.mHandler != null) {
                                        MediaPlayerWrapper.this.mHandler.sendEmptyMessageDelayed(MSG_QUERY_PLAYING_POSITION, CONSTANT_MSG_QUERY_PLAYING_POSITION_DELAY);
                                    }
                                } finally {
                                    MediaPlayerWrapper.this.mHandlerLock.unlock();
                                }
                            }
                        } else {
                            // Polling ends when playback is not running, and removing pending
                            // query messages stops it repeating.
                            MediaPlayerWrapper.this.mHandlerLock.lock();

                            try {
                                if (MediaPlayerWrapper.this.mHandler != null) {
                                    MediaPlayerWrapper.this.mHandler.removeMessages(MSG_QUERY_PLAYING_POSITION);
                                }
                            } finally {
                                MediaPlayerWrapper.this.mHandlerLock.unlock();
                            }
                        }
                    }
                    break;
                case MSG_PROGRESS_CHANGE:
                    // Duration and position come from the timer tick through arg1 and arg2; they
                    // are passed on with the handle on the main thread.
                    int duration = message.arg1;
                    int position = message.arg2;
                    PlayerLogger.d(TAG, "onProgressChange. state: " + MediaPlayerWrapper.this.mPlayerStateStr + " duration : " + duration + " position : " + position);
                    // The listener is checked again here because it may have been replaced or
                    // cleared after the tick was posted.
                    if (MediaPlayerWrapper.this.mOnProgressChangeListener != null) {
                        MediaPlayerWrapper.this.mOnProgressChangeListener.onProgressChange(MediaPlayerWrapper.this.getHandle(), duration, position);
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
