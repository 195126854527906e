/*
 * A running install's cancel check and progress sink, which PluginDownloadHelper.copy polls.
 */
package com.qihoo.livecloud.plugin.core;

/**
 * Lets a running install see whether it was cancelled and report its progress (0-100).
 */
public interface PluginRunningListener {
    boolean isCancelled();

    void onProgress(int progress);
}
