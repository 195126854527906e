/*
 * Runs a Runnable on the Android main thread: synchronously if the caller is already on it,
 * otherwise by posting it to a main-looper Handler. A null Runnable is ignored.
 */
package com.qihoo.livecloud.tools;

import android.os.Handler;
import android.os.Looper;

public class GPThreadTools {
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());


    private static long getCurThreadId() {
        return Thread.currentThread().getId();
    }

    public static void runOnUiThread(Runnable r){
        if (r == null){
            return;
        }

        if (getCurThreadId() == Looper.getMainLooper().getThread().getId()){
            r.run();
            return;
        }

        uiHandler.post(r);
    }
}
