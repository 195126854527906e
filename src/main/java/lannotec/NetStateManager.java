/*
 * Eagerly created holder whose public fields other code sets and reads directly, so the receiver
 * and its context live for the whole process.
 */
package lannotec;

import android.content.Context;

import com.qh.mse.video_common.netmanager.NetStateReceiver;

/**
 * Holds the one network receiver the pages share, and the context it is registered on.
 */
public final class NetStateManager {
    private static final NetStateManager instance = new NetStateManager();

    /**
     * Stays null until something assigns it; NetworkUtils then falls back to the plug-in's
     * Application.
     */
    public Context context;
    public NetStateReceiver netStateReceiver;

    public static NetStateManager getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
