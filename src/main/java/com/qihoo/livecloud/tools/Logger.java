/*
 * A switchable facade over android.util.Log. Every method checks the static LOG_ENABLE flag first,
 * so nothing reaches logcat until enable() is called. The format variants build their message only
 * when logging is on.
 */
package com.qihoo.livecloud.tools;

import android.util.Log;

/**
 * The SDK's log: every line goes to logcat only while LOG_ENABLE is set (QHVCSdk switches it with
 * the config's write-logs flag).
 */
public class Logger {
    /**
     * Public, static and not volatile: any code may flip it, and a change made on one thread may
     * show late on another.
     */
    public static boolean LOG_ENABLE = false;

    public static void enable() {
        LOG_ENABLE = true;
    }

    public static void disable() {
        LOG_ENABLE = false;
    }

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        if (LOG_ENABLE) Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (LOG_ENABLE) Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String format, Object... args) {
        // The format is applied only when logging is on, so disabled calls cost nothing. A bad
        // format string still throws when it is enabled.
        if (LOG_ENABLE) Log.d(tag, String.format(format, args));
    }

    public static void i(String tag, String msg) {
        if (LOG_ENABLE) Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String format, Object... args) {
        if (LOG_ENABLE) Log.i(tag, String.format(format, args));
    }

    public static void w(String tag, String msg) {
        if (LOG_ENABLE) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (LOG_ENABLE) Log.e(tag, String.valueOf(msg));
    }

    /**
     * An info line that also names the native module it belongs to.
     */
    public static void iif(int moduleId, String tag, String msg) {
        // For example, iif(3, "T", "x") logs "[3] x" at info level.
        i(tag, "[" + moduleId + "] " + msg);
    }
}
