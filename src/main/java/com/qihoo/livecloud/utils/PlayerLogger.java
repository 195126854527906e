/*
 * Each level method passes tag and message unchanged to the Logger method of the same level;
 * nothing is filtered, prefixed or buffered here.
 */
package com.qihoo.livecloud.utils;

import com.qihoo.livecloud.tools.Logger;

/**
 * The player's log, written through Logger and so gated by the same switch.
 */
public class PlayerLogger {
    public static void v(String tag, String msg) {
        Logger.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Logger.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Logger.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Logger.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Logger.e(tag, msg);
    }
}
