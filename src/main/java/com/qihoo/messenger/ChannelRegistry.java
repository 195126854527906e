/*
 * The whole contract is two calls: set takes a binder and reports a boolean, and get hands one
 * back.
 */
package com.qihoo.messenger;

import android.os.IBinder;

/**
 * Where a server publishes its binder and a client finds it.
 */
public interface ChannelRegistry {
    IBinder get();

    boolean set(IBinder binder);
}
