/*
 * A process-wide singleton that shares one connectivity receiver among all listeners. Registration
 * and removal are synchronized on the monitor, and the receiver copies the list under the same
 * lock. Listeners are therefore called outside the lock and may register or unregister from inside
 * their callback. Each broadcast gives every listener the same NetworkInfo, null when nothing is
 * active or no manager is found, plus NetUtil's type name.
 */
package com.qihoo.livecloud.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qihoo.livecloud.tools.NetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity broadcasts for the SDK and tells each listener the active network and its
 * type name (NetUtil's names). The receiver is registered with the first listener and removed with
 * the last.
 */
public class NetworkStateMonitor {
    private static NetworkStateMonitor instance;

    private final List<NetworkChangeListener> listeners = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            String typeName = NetUtil.getNetworkTypeName(context);
            List<NetworkChangeListener> copy;
            synchronized (NetworkStateMonitor.this) {
                copy = new ArrayList<>(listeners);
            }
            for (NetworkChangeListener listener : copy) {
                listener.onNetworkChange(info, typeName);
            }
        }
    };

    /**
     * Created lazily on first call; synchronized so that two threads get the same instance.
     */
    public static synchronized NetworkStateMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkStateMonitor();
        }
        return instance;
    }

    public synchronized void registerNetworkChangeListener(Context context, NetworkChangeListener listener) {
        // Null arguments and a listener already present are ignored, so adding twice does not give
        // two calls per broadcast.
        if (context == null || listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        if (listeners.size() == 1) {
            // The application context is used for both register and unregister, so listeners may
            // pass different contexts, such as two activities, without the pair mismatching.
            context.getApplicationContext().registerReceiver(receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public synchronized void unRegisterNetworkChangeListener(Context context, NetworkChangeListener listener) {
        // remove returns false for a listener that is not present, so the receiver is unregistered
        // only when a real removal empties the list.
        if (context == null || !listeners.remove(listener)) {
            return;
        }
        if (listeners.isEmpty()) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChange(NetworkInfo networkInfo, String networkTypeName);
    }
}
