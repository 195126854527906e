/*
 * A sink for native log lines, each tagged with its module and level.
 */
package com.qihoo.livecloud.tools;

/**
 * Receives each line the native log writes.
 */
public interface LogPrintCallBack {
    void logPrint(int module, int logLevel, String logContent);
}
