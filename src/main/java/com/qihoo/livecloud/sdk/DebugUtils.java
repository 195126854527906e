/*
 * A mutable holder for the SDK's debug switches: whether logs are written, plus per-module native
 * log levels. Setters return this so calls chain, for example new
 * DebugUtils().setWriteLogs(true).setPlayerLogLevel(2). The values are read back through the
 * getters, and toString prints them all for logging.
 */
package com.qihoo.livecloud.sdk;

/**
 * Debug settings of the SDK: whether logs are written, and the native modules' log levels.
 */
public class DebugUtils {
    /**
     * All the switches start at Java defaults: false and 0.
     */
    private boolean writeLogs;
    private int keyLogLevel;
    private int transportLogLevel;
    private int playerLogLevel;

    public DebugUtils setWriteLogs(boolean writeLogs) {
        this.writeLogs = writeLogs;
        return this;
    }

    public DebugUtils setPlayerLogLevel(int playerLogLevel) {
        this.playerLogLevel = playerLogLevel;
        return this;
    }

    public DebugUtils setTransportLogLevel(int transportLogLevel) {
        this.transportLogLevel = transportLogLevel;
        return this;
    }

    public boolean isWriteLogs() {
        return writeLogs;
    }

    public int getKeyLogLevel() {
        return keyLogLevel;
    }

    public int getTransportLogLevel() {
        return transportLogLevel;
    }

    public int getPlayerLogLevel() {
        return playerLogLevel;
    }

    /**
     * Lists every field, which makes the whole settings visible in one log line.
     */
    @Override
    public String toString() {
        return "DebugUtils{writeLogs=" + writeLogs + ", keyLogLevel=" + keyLogLevel
                + ", transportLogLevel=" + transportLogLevel + ", playerLogLevel=" + playerLogLevel + '}';
    }
}
