/*
 * Collects tasks that must wait for the native tools library and runs them in one batch when
 * runAll is called after a load. Adding and running share the instance monitor, so another thread
 * that adds during runAll blocks until the batch is cleared, and its task joins the next batch.
 */
package com.qihoo.livecloud.tools;

import java.util.ArrayList;
import java.util.List;

public class RunnableManager {
    static final String TAG = "RunnableManager";

    private List<Runnable> mRunnables = new ArrayList<Runnable>();

    private static RunnableManager instance;

    public static synchronized RunnableManager getInstance() {
        if (instance == null) {
            instance = new RunnableManager();
        }
        return instance;
    }

    public synchronized void addRunnable(Runnable run) {
        mRunnables.add(run);
    }
    
    public synchronized void runAll() {
    	Logger.i(TAG,"RunnableManager runnable run all");
        // A task that throws is logged and the rest still run; every task runs once.
        for (Runnable run : mRunnables) {
            try {
                run.run();
            } catch (Throwable t) {
                Logger.e(TAG, "runnable failed: " + t);
            }
        }
        // Clearing after the loop means each added task runs at most once.
        mRunnables.clear();
    }
}
