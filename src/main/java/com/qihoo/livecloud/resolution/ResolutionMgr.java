/*
 * Manages a second player that opens a new stream URL in the background while the current one
 * keeps playing, so the caller can switch resolution. switchResolution builds a config for the new
 * stream, opens and starts the player, and arms a one-shot timer. The player's first video-ready
 * message and the timer race for a shared run flag under a lock, and only the winner reports to
 * the OnSwitchListener. The winner either hands over a muted, paused player with its position or
 * reports a timeout. Errors, bad input and failed opens close the player through
 * resetValueWithClosePlayer. Callers can read progress through getSwitchStatus and
 * getSecondPlayer.
 */
package com.qihoo.livecloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.LiveCloudPlayer;
import com.qihoo.livecloud.config.PlayerSettings;
import com.qihoo.livecloud.play.PlayerControl;
import com.qihoo.livecloud.play.callback.PlayerCallback;
import com.qihoo.livecloud.tools.LiveCloudConfig;
import com.qihoo.livecloud.tools.Logger;
import com.qihoo.livecloud.tools.MD5;
import com.qihoo.livecloud.tools.Stats;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one background switch at a time: the second-player fields are overwritten by each
 * switchResolution call and cleared by resetValue.
 */
public class ResolutionMgr {
    private static final String TAG = "LiveCloudPlayer-ResolutionMgr";
    private Context mContext;
    /**
     * Listener for the current switch; resetValue sets it to null, so callbacks after a reset are
     * not delivered.
     */
    private OnSwitchListener mListener;
    private String mUrl;
    /**
     * Start position passed to openHls, so the second player opens near the point the current
     * player has reached.
     */
    private int mSeekTo;

    /**
     * Logs the readable name from STATUS_STR when the value is a valid index (0 to 9), otherwise
     * the raw number; the check uses mStatus, which was just set to status, so both are the same
     * value.
     */
    public synchronized void updateStatus(int status) {
        mStatus = status;
        PlayerLogger.d(TAG, (mStatus >= 0 && mStatus < STATUS_STR.length) ? STATUS_STR[status] : String.valueOf(status));
    }

    public synchronized boolean isUnStart() {
        return (mStatus == SwitchStatus.INVALID);
    }

    public static final int HANCLE_SWITCH_DELAY = 1000 * 5;
    public static final int REAL_SWITCH_TIME_DIFF = 1000 * 2;
    /**
     * Indexed by SwitchStatus values, so the order here must match the constants 0 to 9 declared
     * in SwitchStatus.
     */
    private static final String[] STATUS_STR = {
            "switch-invalid",
            "switch-prepare",
            "switch-playerCreated",
            "switch-playerOpening",
            "switch-playerOpened",
            "switch-waitingSwitch",
            "switch-switching",
            "switch-switchSuccess",
            "switch-switchFailed",
            "switch-release",
    };

    // for switch resolution
    private PlayerControl mSecondPlayerCtrl;
    private LiveCloudConfig mSecondPlayerConfig;
    /**
     * Native handle returned by openHls; 0 means no second player is open.
     */
    private long mSecondPlayerId;
    /**
     * Playback position reported by the video-ready message, where the second player was paused.
     */
    private int mSecondPausePosition;
    /**
     * Makes sure only the first video-ready message is handled; later ones are ignored until
     * resetValue clears it.
     */
    private volatile boolean mIsReceiveVideoIsReady = false;
    private volatile int mStatus = SwitchStatus.INVALID;
    /**
     * Never reset by resetValue, so sid suffixes keep rising across switches made by the same
     * instance.
     */
    private int mSwitchCount = 0;
    /**
     * Records how the second player was handed over (NOT_OPEN, OPEN_LIVE_TIMEOUT or
     * VIDEO_IS_READY) and is reported through getSecondPlayer.
     */
    private volatile int mPrepareStatus;

    /**
     * Builds a fresh config for the new stream, copying cid, uid, ver, bid, mid and net from the
     * current one and setting sn to the new URL.
     */
    private LiveCloudConfig getConfig(LiveCloudConfig cloudConfig, String sidPrefix, int resolution, String newUrl) {
        PlayerLogger.d(TAG, "getSecondPlayerConfig");
        LiveCloudConfig secondPlayerConfig = new LiveCloudConfig();

        secondPlayerConfig.setCid(cloudConfig.getCid());
        secondPlayerConfig.setUid(cloudConfig.getUid());
        secondPlayerConfig.setVer(cloudConfig.getVer());
        secondPlayerConfig.setBid(cloudConfig.getBid());
        String sid = cloudConfig.getSid();
        // With an existing sid the new sid is derived, for example prefix "abc" on the first
        // switch gives "abc__switch_1"; without one, an MD5 of the current time plus a random int
        // is used.
        if (sid != null) {
            sid = sidPrefix + "__switch_" + (++mSwitchCount);
        } else {
            sid = MD5.encryptMD5(String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
        }
        secondPlayerConfig.setSid(sid);

        secondPlayerConfig.setMid(cloudConfig.getMid());
        secondPlayerConfig.setNet(cloudConfig.getNet());
        secondPlayerConfig.setSn(newUrl);

        // The sign is the MD5 of "channel__" + cid + "sn__" + new URL + a key string, and one
        // specific cid value selects a different key.
        String signCid = cloudConfig.getCid();
        String signTs = String.valueOf(System.currentTimeMillis() / 1000);
        String signSign;
        if (signCid != null && signCid.equals("live_yingshi")) {
            signSign = MD5.encryptMD5("channel__" + secondPlayerConfig.getCid() + "sn__" + secondPlayerConfig.getSn() + "SIGN_KEY_YINGSHI_PLACEHOLDER");
        } else {
            signSign = MD5.encryptMD5("channel__" + secondPlayerConfig.getCid() + "sn__" + secondPlayerConfig.getSn() + "SIGN_KEY_DEFAULT_PLACEHOLDER");
        }
        secondPlayerConfig.setSign(signSign);
        // The timestamp is in whole seconds, for example 1700000000123 ms becomes "1700000000".
        secondPlayerConfig.setTs(signTs);
        return secondPlayerConfig;
    }

    /**
     * Values for mRunFlag: INVALID means no one has claimed the switch yet, TIMER_RUN means the
     * timeout path won, and OTHER means the video-ready path won.
     */
    private static final int RUN_FLAG_INVALID = 0;
    private static final int RUN_FLAG_TIMER_RUN = 1;
    private static final int RUN_FLAG_OTHER = 2;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * The run flag is reset before startLive, so the new timer and the first video-ready can
     * compete for it.
     */
    private void initTimer(long switchTimeDiff) {
        // Reuses an existing Timer and schedules a task only if none is pending, so a second call
        // before unInitTimer does not add another timeout.
        if (mTimer == null) {
            PlayerLogger.d(TAG, "initTimer. for open player");
            mTimer = new Timer();
        }

        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                public void run() {
                    openPlayerTimeout();
                }
            };

            // default 6s delay
            long realDelaySwitch = 1000 * 6;

            // Worked values: 4000 gives 3000, 6500 gives 5500, 500 gives -500 and is clamped to 0,
            // while 7000 or more, or 0 and below, keep the 6000 default.
            if (switchTimeDiff > 0 && (switchTimeDiff - 1000 * 6) < 1000) {
                realDelaySwitch = switchTimeDiff - 1000;
                if (realDelaySwitch < 0) {
                    realDelaySwitch = 0;
                }
            }

            Logger.i(TAG, "switch param delay: " + switchTimeDiff + " real delay: " + realDelaySwitch);
            mTimer.schedule(mTimerTask, realDelaySwitch);
        }
    }

    /**
     * Runs on the Timer thread when the second player has not sent video-ready in time.
     */
    private void openPlayerTimeout() {
        PlayerLogger.d(TAG, "timer run. open player timeout! ");

        // Double-checked claim: the unlocked read skips the lock once someone has won, and the
        // locked re-check makes sure only one of the timer and the video-ready handler moves the
        // flag from INVALID.
        if (mRunFlag == RUN_FLAG_INVALID) {
            lock.lock();
            try {
                if (mRunFlag == RUN_FLAG_INVALID) {
                    mRunFlag = RUN_FLAG_TIMER_RUN;
                }
            } finally {
                lock.unlock();
            }
        }

        // Also true on the force path, where switchResolution sets TIMER_RUN directly, although no
        // timer is scheduled there.
        if (RUN_FLAG_TIMER_RUN == mRunFlag) {
            PlayerLogger.d(TAG, "run");
            // In adaptive mode a timeout is a failure: the listener gets error -2 and the second
            // player is closed.
            if (mIsResolutionAdapt) {
                if (mListener != null) {
                    mListener.onError(-2, "playerId: " + mSecondPlayerId + " open timeout!");
                }
                resetValueWithClosePlayer();
            } else {
                // Otherwise the still-opening player is not closed; it is handed to the listener
                // via openLiveTimeout with prepare status OPEN_LIVE_TIMEOUT, and it is then up to
                // the listener to use or close it.
                if (mListener != null) {
                    mPrepareStatus = PrepareStatus.OPEN_LIVE_TIMEOUT;
                    PlayerLogger.e(TAG, "open live timeout. playerId: " + mSecondPlayerId + " prepare status: " + mPrepareStatus + " url: " + mUrl);
                    mListener.openLiveTimeout(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mUrl);
                }
            }
        } else {
            PlayerLogger.d(TAG, "not run");
        }
    }

    /**
     * Cancels the pending task and the Timer thread and clears both, so a later initTimer creates
     * new ones; any exception is only logged.
     */
    private void unInitTimer() {
        try {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }

            if (mTimer != null) {
                PlayerLogger.d(TAG, "unInitTimer. for open player");
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, e.getMessage());
        }
    }

    /**
     * Chooses how openPlayerTimeout reacts: close with an error when true, hand the player over
     * when false.
     */
    private volatile boolean mIsResolutionAdapt = false;

    /**
     * Opens the new URL in a second player and starts the race between video-ready and the
     * timeout; on every failure the listener gets error code -2 and the player is closed.
     */
    public void switchResolution(Context context,
                                 LiveCloudPlayer playerManager,
                                 LiveCloudConfig cloudConfig,
                                 String sidPrefix,
                                 PlayerSettings settings,
                                 int resolution,
                                 String newUrl,
                                 int switchPosition,
                                 OnSwitchListener listener,
                                 boolean isResolutionAdapt,
                                 long switchTimeDiff) {

        if (Logger.LOG_ENABLE) {
            Logger.i(TAG, "switch resolution. switch position: " + switchPosition + " newUrl: " + newUrl + " " + Thread.currentThread().getName());
        }

        // Status moves to PREPARE before validation, so the invalid-input path below is not
        // stopped by the INVALID guard in resetValueWithClosePlayer.
        updateStatus(SwitchStatus.PREPARE);
        // The listener argument is used here because mListener is not set yet, and
        // resetValueWithClosePlayer would clear it anyway.
        if (context == null || cloudConfig == null || TextUtils.isEmpty(newUrl)) {
            PlayerLogger.e(TAG, "switch resolution input param invalid!");
            resetValueWithClosePlayer();
            if (listener != null) {
                listener.onError(-2, "input param invalid");
            }
            return;
        }

        mContext = context;
        mUrl = newUrl;
        mSeekTo = switchPosition;
        mListener = listener;
        mIsResolutionAdapt = isResolutionAdapt;

        mSecondPlayerCtrl = new PlayerControl();
        PlayerLogger.d(TAG, "switch resolution. create player: " + mSecondPlayerCtrl);
        // The resolution argument is passed along, but getConfig builds the config only from
        // cloudConfig, sidPrefix and newUrl.
        mSecondPlayerConfig = getConfig(cloudConfig, sidPrefix, resolution, newUrl);
        mSecondPlayerCtrl.setUid(mSecondPlayerConfig.getUid());

        mSecondPlayerCtrl.setCid(mSecondPlayerConfig.getCid());
        mSecondPlayerCtrl.setSN(mSecondPlayerConfig.getSn());
        mSecondPlayerCtrl.setSid(mSecondPlayerConfig.getSid());

        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("module", "player");
            headers.put("sdk_ver", LiveCloudPlayer.getVersion());
            headers.put("so_ver", LiveCloudPlayer.getNativeVersion());

            // Starts a stats session keyed by the new sid, tagged with module, SDK version and
            // native library version headers.
            Stats.sessionStart(mSecondPlayerConfig.getSid(),
                    mSecondPlayerConfig.getUid(),
                    mSecondPlayerConfig.getCid(),
                    mSecondPlayerConfig.getNet(),
                    mSecondPlayerConfig.getSn(),
                    headers);

            // A handle of 0 means the open failed; any non-zero value identifies the player in
            // callbacks and in the PlayerControl setup that follows.
            long jpHandle = mSecondPlayerCtrl.openHls(newUrl, 1, mSeekTo, true, 0);
            if (jpHandle != 0) {
                PlayerLogger.d(TAG, "open hls handle=" + jpHandle + " seekto=" + mSeekTo);
                updateStatus(SwitchStatus.PLAYER_CREATED);

                // The callback is set only after the player is registered and configured, and
                // startLive runs after that, so messages can reach secondPlayerCallback.
                playerManager.setPlayerControlConfig(mSecondPlayerCtrl, mSecondPlayerConfig, jpHandle);
                mSecondPlayerId = jpHandle;
                mSecondPlayerCtrl.playerSetting(settings);
                mSecondPlayerCtrl.setCallback(secondPlayerCallback);

                PlayerLogger.d(TAG, "second player startLive.");
                // A force switch is set through setForceSwitch before this call; resetValue clears
                // it, so it applies to one switch only.
                if (!mIsForce) {
                    mRunFlag = RUN_FLAG_INVALID;
                    mSecondPlayerCtrl.startLive(null);
                    updateStatus(SwitchStatus.PLAYER_OPENING);
                    initTimer(switchTimeDiff);
                } else {
                    // Force path: the player is never started and no timer is armed; setting
                    // TIMER_RUN keeps the video-ready handler from claiming the switch, and the
                    // listener gets the player at once with prepare status NOT_OPEN.
                    mRunFlag = RUN_FLAG_TIMER_RUN;
                    updateStatus(SwitchStatus.PLAYER_OPENING);
                    if (mListener != null) {
                        mPrepareStatus = PrepareStatus.NOT_OPEN;
                        PlayerLogger.e(TAG, "force switch. playerId: " + jpHandle + " prepare status: " + mPrepareStatus + " url: " + newUrl);
                        mListener.openLiveTimeout(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mUrl);
                    }
                }
            } else {
                // openHls failed: the listener is told first, then the state is reset; no player
                // handle was stored.
                PlayerLogger.e(TAG, "openHls failed.");
                if (listener != null) {
                    listener.onError(-2, "openHls failed.");
                }
                resetValueWithClosePlayer();
            }
        } catch (Exception e) {
            // Any exception thrown while opening or setting up the player ends the switch the same
            // way as a failed open.
            PlayerLogger.e(TAG, "exception: " + e.getMessage());
            if (listener != null) {
                listener.onError(-2, e.getMessage());
            }
            resetValueWithClosePlayer();
        }
    }

    private boolean mBufferingUpdate = false;
    /**
     * Wall-clock time when buffering started, used to log how long buffering lasted.
     */
    private long mBufferingStartTick = 0;
    /**
     * Handles native messages from the second player, arriving on the thread that delivers them;
     * only audio-ready, video-ready, a set of error codes and buffering updates are acted on.
     */
    private PlayerCallback secondPlayerCallback = new PlayerCallback() {
        @Override
        public void onPlayerMsg(long handle, int command, long para1, long para2, int user) {
            PlayerLogger.v(TAG, "[handle]: " + handle + " command=" + command + " para1=" + para1 + " para2=" + para2 + " user=" + user);
            switch (command) {
                // audio is ready
                case -992:
                    PlayerLogger.v(TAG, "[handle]: " + handle + " JPLAYER_MSG_AUDIO_IS_READY.");
                    // The second player is muted as soon as audio is ready, so it stays silent
                    // while the current player is still playing.
                    if (mSecondPlayerCtrl != null) {
                        mSecondPlayerCtrl.setMute(true);
                    }
                    break;
                // video is ready
                case -999:
                    PlayerLogger.v(TAG, "[handle]: " + handle + " JPLAYER_MSG_VIDEO_IS_READY. para1: " + para1);
                    // Only the first video-ready after a reset is handled; the flag is cleared
                    // again by resetValue.
                    if (!mIsReceiveVideoIsReady) {
                        mIsReceiveVideoIsReady = true;

                        // Same double-checked claim as in openPlayerTimeout; whichever side sets
                        // the flag first wins, and the other does nothing.
                        if (mRunFlag == RUN_FLAG_INVALID) {
                            lock.lock();
                            try {
                                if (mRunFlag == RUN_FLAG_INVALID) {
                                    mRunFlag = RUN_FLAG_OTHER;
                                }
                            } finally {
                                lock.unlock();
                            }
                        }

                        // The timer is cancelled first, so openPlayerTimeout cannot also report
                        // this switch.
                        if (RUN_FLAG_OTHER == mRunFlag) {
                            unInitTimer();
                            PlayerLogger.v(TAG, "JPLAYER_MSG_VIDEO_IS_READY run");
                            // para1 carries the position at which the video became ready; it is
                            // stored and passed to onPlayerOpened.
                            mSecondPausePosition = (int)para1;
                            mSecondPlayerCtrl.setMute(true);
                            // Pausing here holds the second player at that position until the
                            // listener takes it over.
                            mSecondPlayerCtrl.pause(-1);
                            updateStatus(SwitchStatus.PLAYER_OPENED);
                            if (mListener != null) {
                                mPrepareStatus = PrepareStatus.VIDEO_IS_READY;
                                PlayerLogger.e(TAG, "second player opened. playerId: " + mSecondPlayerId + " prepare status: " + mPrepareStatus + " url: " + mUrl);
                                mListener.onPlayerOpened(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mSecondPausePosition, mUrl);
                            }
                        } else {
                            PlayerLogger.v(TAG, "JPLAYER_MSG_VIDEO_IS_READY not run");
                        }
                    }
                    break;
                // error messages: report and close the second player
                case -1001:
                // Each of these codes ends the switch: the listener gets error -2 with the raw
                // message values, then the player is closed.
                case -1000:
                case -989:
                case -987:
                case -975:
                case -931:
                case -930:
                case -800:
                    PlayerLogger.d(TAG, "[handle]: " + handle + " command: " + command + " para1: " + para1 + " para2: " + para2 + " user: " + user);
                    if (mListener != null) {
                        mListener.onError(-2, "handle: " + handle + " command: " + command + " para1: " + para1 + " para2: " + para2 + " user: " + user);
                    }

                    // If this message arrives while the player is being closed, the status is
                    // already RELEASE, so this call returns at once.
                    resetValueWithClosePlayer();
                    break;
                // buffering update
                case -996:
                    replayStatusUpdate(handle, command, para1, para2, user);
                    break;
            }
        }

        @Override
        public long onPacketCallBack(long handle, long nAVMediaType, long userData) {
            // Returns userData unchanged.
            return userData;
        }

        @Override
        public void onCustomizeSeiMeta(long handle, byte[] sei, byte[] extra) {

        }

        @Override
        public void onSeiMeta(long handle, long lELScore, byte[] pSEIData, int nSEILen) {

        }

        @Override
        public void onUserDefineData(long handle, byte[] userdata, int userDataLen) {

        }

        @Override
        public void onMessage(long handle, int message, int arg1, int arg2,
                              int delay, long pts_diff, long duration) {
        }

        @Override
        public void onUpdateStatus(long combine_handle, int mask,
                                   int download_speed, int fps,
                                   int bitrate1, int bitrate2, int drop_frames,
                                   int duration, int resolution_width,
                                   int resolution_height) {

        }

        @Override
        public void onUpdateGPPlayState(long type, long value_one,
                                        long value_two, long value_three) {

        }

        // Tracks buffering of the second player for logging only: user 1 means buffering is on,
        // and user 0 means it has stopped.
        private void replayStatusUpdate(long handle, int command, long para1, long para2, int user) {
            // The first user-1 message marks the start and records the tick, and later ones log
            // progress.
            if (user == 1 && mBufferingUpdate) {
                int progress = 0;
                // Progress is para1 as a percentage of para2, for example 30 of 120 gives 25; it
                // stays 0 unless both values are positive.
                if (para2 > 0 && para1 > 0) {
                    progress = (int)(para1 * 100 / para2);
                }
                // Values above 100 are logged as 100, for example 150 of 100.
                PlayerLogger.d(TAG, "[second player] buffering progress: " + (progress <= 100 ? progress : 100));
            } else if (user == 1) {
                mBufferingUpdate = true;
                PlayerLogger.d(TAG, "[handle]: " + handle + " onBufferingUpdate Buffer.START");
                mBufferingStartTick = System.currentTimeMillis();

            }
            // A stop is logged only if a start was seen, along with the milliseconds since that
            // start.
            if (user == 0 && mBufferingUpdate) {
                mBufferingUpdate = false;
                PlayerLogger.d(TAG, "[handle]: " + handle + " onBufferingUpdate Buffer.STOP use tick: " + (System.currentTimeMillis() - mBufferingStartTick));
            }
        }
    };

    /**
     * Clears the switch state without closing the player; callers that own an open player go
     * through resetValueWithClosePlayer, which closes it first.
     */
    public void resetValue() {
        PlayerLogger.d(TAG, "reset flag.");

        // The timer is cancelled before the fields are cleared, so a pending timeout cannot fire
        // with a half-reset state.
        unInitTimer();

        mListener = null;
        mSecondPlayerCtrl = null;
        mSecondPlayerConfig = null;

        mSecondPlayerId = 0;

        mIsReceiveVideoIsReady = false;
        mContext = null;
        mSecondPausePosition = 0;
        // Setting INVALID makes later resetValueWithClosePlayer calls no-ops until the next
        // switchResolution.
        updateStatus(SwitchStatus.INVALID);
        mRunFlag = RUN_FLAG_INVALID;
        // Clearing mIsForce means setForceSwitch must be called again before each forced switch.
        mIsForce = false;
    }

    public synchronized void resetValueWithClosePlayer() {
        // Makes repeat or re-entrant calls no-ops; RELEASE is set before closing, so an error
        // message arriving during close returns here. resetValue then moves the status back to
        // INVALID. The lock makes a second caller on another thread wait and then return here.
        if (mStatus == SwitchStatus.INVALID || mStatus == SwitchStatus.RELEASE) {
            return;
        }

        PlayerLogger.d(TAG, "reset value with close player.");

        // Closing uses the PlayerControl object as its monitor, and the field is re-checked inside
        // the block.
        updateStatus(SwitchStatus.RELEASE);
        if (mSecondPlayerCtrl != null) {
          synchronized (mSecondPlayerCtrl) {
            if (mSecondPlayerCtrl != null) { // again
              PlayerLogger.d(TAG, "release resource. player close: " + mSecondPlayerCtrl);
              mSecondPlayerCtrl.close(0);
            }
            mSecondPlayerCtrl = null;
          }
        }
        // resetValue then cancels the timer and clears the remaining fields, ending in status
        // INVALID.
        resetValue();
    }

    /**
     * Used only to decide the winner of the run flag between the Timer thread and the player
     * message thread.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Set to INVALID before startLive on the normal path and to TIMER_RUN on the force path.
     */
    private volatile int mRunFlag = RUN_FLAG_INVALID;
    private boolean mIsForce = false;

    public synchronized void setForceSwitch(boolean isForce) {
        mIsForce = isForce;
        PlayerLogger.d(TAG, "set switch force: " + isForce);
    }

    public synchronized boolean isForceSwitch() {
        PlayerLogger.d(TAG, "get switch force: " + mIsForce);
        return mIsForce;
    }

    /**
     * The way the second player was handed over, stored in mPrepareStatus.
     */
    public static interface PrepareStatus {
        int NOT_OPEN = 0;
        int OPEN_LIVE_TIMEOUT = 1;
        int VIDEO_IS_READY = 2;
    }


    /**
     * Values match the indices of STATUS_STR; within this class only INVALID, PREPARE,
     * PLAYER_CREATED, PLAYER_OPENING, PLAYER_OPENED and RELEASE are set, and the rest can be set
     * through the public updateStatus.
     */
    public static interface SwitchStatus {
        int INVALID = 0;

        int PREPARE = 1;

        int PLAYER_CREATED = 2;

        int PLAYER_OPENING = 3;

        int PLAYER_OPENED = 4;

        int WAITING_SWITCH = 5;

        int SWITCHING = 6;

        int SWITCH_SUCCESS = 7;

        int SWITCH_FAILED = 8;

        int RELEASE = 9;
    }

    /**
     * Snapshot of the second player's handle, control, config, pause position, URL and prepare
     * status, as returned by getSecondPlayer.
     */
    public static class SecondPlayerInfo {
        public long playerId;
        public PlayerControl control;
        public LiveCloudConfig config;
        public int position;
        public String url;
        public int prepareStatus;

        public SecondPlayerInfo(long id, PlayerControl control, LiveCloudConfig config, int position, String url, int prepareStatus) {
            this.playerId = id;
            this.control = control;
            this.config = config;
            this.position = position;
            this.url = url;
            this.prepareStatus = prepareStatus;
        }
    }

    /**
     * Reads the fields without locking, so the snapshot may mix values if a switch or reset runs
     * at the same time; after a reset the id is 0 and the control and config are null.
     */
    public SecondPlayerInfo getSecondPlayer() {
        return new SecondPlayerInfo(mSecondPlayerId, mSecondPlayerCtrl, mSecondPlayerConfig, mSecondPausePosition, mUrl, mPrepareStatus);
    }

    public synchronized int getSwitchStatus() {
        return mStatus;
    }

    /**
     * Results of a switch: onError always gets code -2 from this class, onPlayerOpened passes the
     * paused player and its position, and openLiveTimeout passes a player that is not yet ready or
     * not started.
     */
    public static interface OnSwitchListener {
        void onError(int code, String msg);

        void onPlayerOpened(long jpHandle, PlayerControl jpPlayer, LiveCloudConfig cloudConfig, int seekTo, String newUrl);

        void openLiveTimeout(long playerId, PlayerControl secondPlayer, LiveCloudConfig secondPlayerConfig, String newUrl);
    };

}
