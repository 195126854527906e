/*
 * Broadcasts network type changes to listeners registered under string keys. The map holds weak
 * references, so a listener stays registered only while its owner keeps it reachable, and
 * notifyNetChange prunes cleared entries as it goes.
 */
package lannotec;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetChangeDispatcher {
    private static final ConcurrentHashMap<String, WeakReference<NetChangeListener>> listeners = new ConcurrentHashMap<>();

    public static void unregister(String type) {
        if (type != null)
            listeners.remove(type);
    }

    public static void register(String type, NetChangeListener listener) {
        if (!TextUtils.isEmpty(type)) {
            // A second register with the same key replaces the first listener; null or empty keys
            // are ignored.
            listeners.put(type, new WeakReference<NetChangeListener>(listener));
        }
    }

    public static void notifyNetChange(String netType) {
        Iterator<Map.Entry<String, WeakReference<NetChangeListener>>> iterator = listeners.entrySet().iterator();
        while (iterator.hasNext()) {
            WeakReference<NetChangeListener> ref = iterator.next().getValue();
            if (ref != null) {
                NetChangeListener listener = ref.get();
                if (listener != null) {
                    listener.onNetChange(netType);
                } else {
                    // ConcurrentHashMap iterators allow this removal during iteration.
                    iterator.remove();
                }
            }
        }
    }
}
