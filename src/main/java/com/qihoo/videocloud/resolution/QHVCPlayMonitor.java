/*
 * Decides whether a player should move to the next entry in its source list, using statistics the
 * player reports. Callers push events through stat(): cache sizes, duration and position, the
 * source array and current index, buffering start and end, seeks, playback rate and switch
 * results, which update counters on this object. needSwitchResolution() reads those counters and,
 * when a state check is asked for, proposes a switch only after repeated low-cache reports, away
 * from the end of playback and more than three seconds after the last reset. After a switch the
 * caller reports STAT_PLAYER_SWITCH_RESULT, which clears the counters and restarts that
 * three-second wait.
 */
package com.qihoo.videocloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.utils.PlayerLogger;

public class QHVCPlayMonitor {
    private static final String TAG = "QHVCPlayMonitor";
    private int lastCacheSize;
    private int currentCacheSize;
    private final int maxCacheSize = 30000;
    private final int maxCheckCacheSize = 10000;
    private int cacheNotFullCount = 0;
    private int bufferingCount = 0;
    private boolean isFirstBuffering = true;
    private long firstBufferingStartTick = 0;
    private long firstBufferingUseTime = 0;
    private int duration;
    private int playPos;
    private static final long VIDEO_DURATION = 00 * 60 * 1000;
    private static final int CACHE_CHECK_THRESHOLD = 10 * 1000;
    private static final int CACHE_NOT_FULL_COUNT_MAX = 3;
    private static final long DURATION_TO_END = 10000;
    private volatile boolean isSeek = false;
    private volatile long mLastSwitchTick = 0;
    private float mPlayBackRate = 1.0f;
    /**
     * Scales the 10000 growth threshold by the playback rate, treating rates below 1 as 1 and
     * capping at 25000: rate 0.5 gives 10000, rate 2.0 gives 20000, rate 3.0 gives 30000 clipped
     * to 25000.
     */
    private int getCheckCacheThresholdValue() {
        float clippedFactor = mPlayBackRate < 1.0f ? 1.0f : mPlayBackRate;
        int value = (int) (CACHE_CHECK_THRESHOLD * clippedFactor);
        if (value > 25 * 1000) {
            value = 25 * 1000;
        }
        return value;
    }

    /**
     * True once at least three low-cache reports have been counted and the latest cache is still
     * below 10000.
     */
    private boolean isCacheDecrease() {
        return cacheNotFullCount >= CACHE_NOT_FULL_COUNT_MAX && currentCacheSize < maxCheckCacheSize;
    }


    /**
     * Playback must have started and be more than 10000 before the end: duration 60000 with
     * position 50000 fails because 60000 is not below 60000.
     */
    private boolean isPlayPosValid() {
        PlayerLogger.d(TAG, "duration: " + duration + " position: " + playPos);
        return playPos != 0 && duration != 0 && duration > 0 && playPos + DURATION_TO_END < duration;
    }

    /**
     * Checks the entry after the current one, so it is false until STAT_DATA_SOURCE supplies an
     * array, and false when the current index is the last one.
     */
    private boolean isSourceValid() {
        int newSrcIdx = srcIdx + 1;
        return src != null && newSrcIdx >= 0 && newSrcIdx < src.length && !TextUtils.isEmpty(src[newSrcIdx]);
    }

    /**
     * With needStateCheck false, a connected network alone returns true; ignoreVideoDiscrete skips
     * the cache, position and timing checks but still requires a usable next source.
     */
    public boolean needSwitchResolution(Context context, boolean needStateCheck, boolean ignoreVideoDiscrete) {
        if (context != null && NetUtil.isConnected(context)) {
            if (needStateCheck) {
                if (!isSourceValid()) {
                    //如果源不可用，则不必检测状态，等待下一轮检测
                    return false;
                }
                if (ignoreVideoDiscrete) {
                    return true;
                }
                if (!isPlayPosValid() || !isCacheDecrease()) {
                    return false;
                }
                // mLastSwitchTick is set to now by resetStat and to 0 by
                // STAT_SET_RESOLUTION_ADAPT, so after the latter this wait always passes.
                long tick = System.currentTimeMillis() - mLastSwitchTick;
                PlayerLogger.d(TAG, "between prev switch: " + tick);
                if (tick <= 3000) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaves bufferingCount and the first-buffering fields untouched, so the buffering history
     * carries across switches.
     */
    public void resetStat() {
        PlayerLogger.d(TAG, "reset stat.");
        lastCacheSize = 0;
        currentCacheSize = 0;
        cacheNotFullCount = 0;
        duration = 0;
        playPos = 0;
        mLastSwitchTick = System.currentTimeMillis();
    }

    public static final int STAT_CACHE_SIZE = 0;
    public static final int STAT_PLAY_POSITION = 1;
    public static final int STAT_DATA_SOURCE = 2;
    public static final int STAT_PLAYER_SWITCH_RESULT = 3;
    public static final int STAT_PLAYER_BUFFERING = 4;
    public static final int STAT_SET_RESOLUTION_ADAPT = 5;
    public static final int STAT_SEEK = 6;
    public static final int STAT_PLAYABCK_RATE = 7;

    public void stat(int key, int value1, int value2, Object ext) {
        PlayerLogger.v(TAG, "stat. what: " + key + " arg1: " + value1 + " arg2: " + value2 + " obj: " + (ext == null ? "" : ext));
        switch (key) {
            // Flags the seek so the next buffering start is not counted as a stall.
            case STAT_SEEK:
                cacheNotFullCount = 0;
                isSeek = true;
                break;
            case STAT_PLAYABCK_RATE:
                if (ext instanceof Float) {
                    mPlayBackRate = (float) ext;
                } else {
                    PlayerLogger.e(TAG, "STAT_SWITCH_MULTIPLE_FACTOR param error. " + ext);
                }
                break;
            case STAT_PLAYER_SWITCH_RESULT:
                resetStat();
                break;
            case STAT_PLAY_POSITION:
                duration = value1;
                playPos = value2;
                break;
            case STAT_CACHE_SIZE:
                // Below 10000, a report counts as not full when the cache shrank or grew by less
                // than the threshold: last 4000, current 9000, threshold 10000 gives growth 5000,
                // so the count rises; at 10000 or more the count is cleared.
                lastCacheSize = currentCacheSize;
                currentCacheSize = value1;
                if (currentCacheSize < maxCheckCacheSize) {
                    if (currentCacheSize < lastCacheSize || (currentCacheSize - lastCacheSize) < getCheckCacheThresholdValue()) {
                        cacheNotFullCount++;
                    }
                    PlayerLogger.d(TAG, "max_cache: " + maxCacheSize + " last_cache:" + lastCacheSize + " current_cache: " + currentCacheSize + " count: " + cacheNotFullCount);
                } else {
                    cacheNotFullCount = 0;
                }
                break;
            case STAT_DATA_SOURCE:
                if (ext != null && ext instanceof String[]) {
                    src = (String[]) ext;
                    srcIdx = value1;
                }
                break;
            case STAT_PLAYER_BUFFERING:
                if (value1 == 0) {
                    // The first start time is recorded before the seek filter, so even a
                    // seek-induced first buffering is timed.
                    if (isFirstBuffering) {
                        firstBufferingStartTick = System.currentTimeMillis();
                        PlayerLogger.d(TAG, "first buffering tick: " + firstBufferingStartTick);
                    }
                    if (isSeek) {
                        isSeek = false;
                        PlayerLogger.d(TAG, "seek effect. filter this buffering.");
                        return;
                    }
                    // A second stall forces the count to its maximum only if the first buffering
                    // took over 100 ms; a third or later stall always does.
                    bufferingCount++;
                    if (bufferingCount > 1) {
                        if (bufferingCount == 2) {
                            if (firstBufferingUseTime > 100) {
                                cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            }
                            PlayerLogger.d(TAG, "set cache count max. because first buffering use time: " + firstBufferingUseTime);
                        } else {
                            cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            PlayerLogger.d(TAG, "set cache count max. because buffering count: " + bufferingCount);
                        }
                    }
                } else if (value1 == 1) {
                    // Measures the first buffering once; later ends leave the value unchanged.
                    if (isFirstBuffering) {
                        firstBufferingUseTime = System.currentTimeMillis() - firstBufferingStartTick;
                        isFirstBuffering = false;
                        PlayerLogger.d(TAG, "first buffering use: " + firstBufferingUseTime);
                    }
                }
                break;
            case STAT_SET_RESOLUTION_ADAPT:
                // Zeroing the tick removes the three-second wait before the next switch.
                mLastSwitchTick = 0;
                break;
        }
    }

    /**
     * Set only by STAT_DATA_SOURCE; srcIdx is the index currently playing.
     */
    int srcIdx;
    String[] src;
}
