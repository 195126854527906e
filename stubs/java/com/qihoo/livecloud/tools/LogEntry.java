package com.qihoo.livecloud.tools;

import android.content.Context;

/**
 * STAND-IN for the native file log of the SDK (libtranscore), which cannot be had here. It keeps
 * the levels it is given and, like the native log, echoes each of its own actions as a line to
 * the callback set by logSetLogCb. Nothing is written to a file and nothing throws.
 */
public class LogEntry {
    private static final int TRANSPORT_ID = 1;
    private static final int PLAYER_ID = 2;
    private static final int LEVEL_INFO = 2;

    private static LogPrintCallBack sCallback;
    private static int sKeyLogLevel;

    public static int logGetTransportId() {
        return TRANSPORT_ID;
    }

    public static int logGetPlayerId() {
        return PLAYER_ID;
    }

    public static void setKeyLogLevel(int level) {
        sKeyLogLevel = level;
    }

    public static void logStart(Context context) {
        echo(0, "log start, key level " + sKeyLogLevel);
    }

    public static void userLogStart() {
        echo(0, "user log start");
    }

    public static void logSetLogLevel(int moduleId, int level) {
        echo(moduleId, "module " + moduleId + " log level " + level);
    }

    public static void logSetLogCb(LogPrintCallBack callback) {
        sCallback = callback;
    }

    private static void echo(int moduleId, String line) {
        LogPrintCallBack callback = sCallback;
        if (callback != null) {
            callback.logPrint(moduleId, LEVEL_INFO, line);
        }
    }
}
