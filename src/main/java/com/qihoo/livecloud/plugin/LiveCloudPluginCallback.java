/*
 * Callbacks through which an install or update task reports its start, progress, cancellation and
 * end for a named plug-in.
 */
package com.qihoo.livecloud.plugin;

import android.content.Context;

/**
 * Progress of an install or update task, named by plug-in.
 */
public interface LiveCloudPluginCallback {
    void onStart(Context context, String plugin);

    void onProgress(Context context, String plugin, int progress);

    void onCancel(Context context, String plugin);

    void onComplete(Context context, String plugin, boolean background, int result);
}
