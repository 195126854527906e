package com.qihoo.livecloud.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds tasks that must wait until the tools native library is loaded; runAll runs them and then
 * drops them.
 */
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
        // If a task throws, the remaining tasks are skipped and the list is kept, so every task
        // runs again on the next runAll.
        try{
            for (Runnable run : mRunnables) {
                run.run();
            }
            mRunnables.clear();
        } catch (Throwable t) {
        }
    }
}
