/*
 * Collects playback statistics through stat and uses them in needSwitchResolution to decide
 * whether the player should move to the next source. Cache-size reports, buffering events and
 * seeks all update one shared counter, cacheNotFullCount. Position reports and the source array
 * feed the validity checks. When checkVer is true, a switch is suggested only if a next source
 * exists, playback is more than 10000 ms from the end, the network is connected, the cache counts
 * as decreasing, and over 5000 ms have passed since mLastSwitchTick.
 */
package com.qihoo.livecloud.resolution;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.livecloud.tools.NetUtil;
import com.qihoo.livecloud.utils.PlayerLogger;

import java.util.Arrays;

public class PlayMonitor {
    private static final String TAG = "LiveCloudPlayer-playMonitor";

    public static final int STAT_CACHE_SIZE = 0;
    public static final int STAT_PLAY_POSITION = 1;
    public static final int STAT_DATA_SOURCE = 2;
    public static final int STAT_PLAYER_SWITCH_RESULT = 3;
    public static final int STAT_PLAYER_BUFFERING = 4;
    public static final int STAT_SET_RESOLUTION_ADAPT = 5;
    public static final int STAT_SEEK = 6;

    private static final long DURATION_TO_END = 10000;
    private static final long VIDEO_DURATION = 0;

    private final int maxCacheSize = 30000;
    private final int maxCheckCacheSize = 10000;

    private int currentCacheSize;
    private int lastCacheSize;
    private int cacheNotFullCount = 0;
    private int bufferingCount = 0;
    private boolean isFirstBuffering = true;
    private long firstBufferingStartTick = 0;
    private long firstBufferingUseTime = 0;
    private volatile boolean isSeek = false;

    String[] src;
    int srcIdx;
    private int duration;
    private int playPos;

    private long mLastSwitchTick = 0;

    private static final int CACHE_NOT_FULL_COUNT_MAX = 3;

    public PlayMonitor() {}

    private boolean isCacheDecrease() {
        // The counter reaches 3 either through slow cache reports or by being forced by buffering,
        // and the cache must also be under 10000. Example: counter 3 with cache 8000 gives true,
        // while counter 3 with cache 12000 gives false.
        return cacheNotFullCount >= CACHE_NOT_FULL_COUNT_MAX && currentCacheSize < maxCheckCacheSize;
    }

    private boolean isPlayPosValid() {
        // Position and duration must be nonzero, and playback must be more than 10000 from the
        // end. Example: duration 60000 with position 45000 passes, but position 52000 fails. A
        // zero position also fails, so no switch happens before the first position report or after
        // resetStat.
        return playPos != 0 && duration != 0 && duration > VIDEO_DURATION && playPos + DURATION_TO_END < duration;
    }

    // Valid when the next source after the current index exists and is not empty.
    private boolean isSourceValid() {
        int index = srcIdx + 1;
        return src != null && index >= 0 && index < src.length && !TextUtils.isEmpty(src[index]);
    }

    public boolean needSwitchResolution(Context context, boolean checkVer) {
        PlayerLogger.v(TAG, "check need switch resolution!");
        if (!checkVer) {
            // Without checkVer, only connectivity is checked and the collected statistics are
            // ignored.
            return context != null && NetUtil.isConnected(context);
        }

        String msg = "";
        boolean isSourceValid = isSourceValid();
        boolean isPlayPosValid = isPlayPosValid();
        boolean isCacheDecrease = isCacheDecrease();
        // The checks run in order: source, then position, then network. The first failure sets the
        // log message, and the cache test is reached only when all three pass.
        if (!isSourceValid) {
            msg = "source invalid. index: " + srcIdx + " sources: " + Arrays.toString(src);
        } else if (!isPlayPosValid) {
            msg = "duration: " + duration + " position: " + playPos;
        } else {
            if (context == null || !NetUtil.isConnected(context)) {
                msg = "network not connected!";
            } else {
                if (isCacheDecrease) {
                    // This local shadows the duration field and holds the time elapsed since the
                    // last switch. While mLastSwitchTick is 0, the elapsed value is the full
                    // wall-clock time, so the 5000 ms gate passes.
                    long duration = System.currentTimeMillis() - mLastSwitchTick;
                    if (duration > 5000) {
                        return true;
                    } else {
                        PlayerLogger.d(TAG, "between last switch: " + duration);
                    }
                }

                return false;
            }
        }

        PlayerLogger.d(TAG, msg);
        return false;
    }

    /**
     * The buffering fields, sources and mLastSwitchTick are left untouched, so bufferingCount
     * keeps growing across switches.
     */
    public void resetStat() {
        PlayerLogger.d(TAG, "reset stat.");
        lastCacheSize = 0;
        currentCacheSize = 0;
        cacheNotFullCount = 0;
        duration = 0;
        playPos = 0;
    }

    public void stat(int type, int arg1, int arg2, Object obj) {
        PlayerLogger.v(TAG,
                "stat. what: " + type + " arg1: " + arg1 + " arg2: " + arg2 + " obj: " + (obj == null ? "" : obj));
        switch (type) {
            case STAT_CACHE_SIZE:
                lastCacheSize = currentCacheSize;
                currentCacheSize = arg1;
                if (currentCacheSize >= maxCheckCacheSize) {
                    cacheNotFullCount = 0;
                } else {
                    // The counter grows when the cache shrinks or gains under 1000. Example: going
                    // from 4000 to 4500 increments it, while going from 4000 to 6000 does not.
                    if (currentCacheSize < lastCacheSize || currentCacheSize - lastCacheSize < 1000) {
                        ++cacheNotFullCount;
                    }

                    String msg = "max_cache: " + maxCacheSize +
                            " last_cache:" + lastCacheSize +
                            " current_cache: " + currentCacheSize +
                            " count: " + cacheNotFullCount;
                    PlayerLogger.d(TAG, msg);
                }
                break;
            case STAT_PLAY_POSITION:
                duration = arg1;
                playPos = arg2;
                break;
            case STAT_DATA_SOURCE:
                // Any other obj is ignored, and the previous sources and index are kept.
                if (obj != null && obj instanceof String[]) {
                    src = (String[]) obj;
                    srcIdx = arg1;
                }
                break;
            case STAT_PLAYER_SWITCH_RESULT:
                resetStat();
                // The time is recorded after the reset, which starts the 5000 ms interval before
                // another switch.
                mLastSwitchTick = System.currentTimeMillis();
                break;
            case STAT_PLAYER_BUFFERING:
                if (arg1 == 0) {
                    // The start tick is recorded even when the seek filter below then skips this
                    // buffering.
                    if (isFirstBuffering) {
                        firstBufferingStartTick = System.currentTimeMillis();
                        PlayerLogger.d(TAG, "first buffering tick: " + firstBufferingStartTick);
                    }

                    // The first buffering start after a seek is not counted, and the flag is
                    // cleared.
                    if (isSeek) {
                        isSeek = false;
                        PlayerLogger.d(TAG, "seek effect. filter this buffering.");
                        break;
                    }

                    bufferingCount++;
                    // The first counted buffering changes nothing. The second forces the counter
                    // to its limit only if the first buffering took over 100 ms, and the third and
                    // later ones always force it.
                    if (bufferingCount > 1) {
                        if (bufferingCount == 2) {
                            if (firstBufferingUseTime > 100) {
                                cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            }

                            PlayerLogger.d(TAG,
                                    "set cache count max. because first buffering use time: " + firstBufferingUseTime);
                        } else {
                            cacheNotFullCount = CACHE_NOT_FULL_COUNT_MAX;
                            PlayerLogger.d(TAG, "set cache count max. because buffering count: " + bufferingCount);
                        }
                    }
                } else if (arg1 == 1 && isFirstBuffering) {
                    firstBufferingUseTime = System.currentTimeMillis() - firstBufferingStartTick;
                    isFirstBuffering = false;
                    PlayerLogger.d(TAG, "first buffering use: " + firstBufferingUseTime);
                }
                break;
            case STAT_SET_RESOLUTION_ADAPT:
                // Clearing the tick lets the next check pass the 5000 ms gate at once.
                mLastSwitchTick = 0;
                break;
            case STAT_SEEK:
                // A seek restarts the cache counting and marks the next buffering to be skipped.
                cacheNotFullCount = 0;
                isSeek = true;
                break;
            default:
                break;
        }
    }
}
