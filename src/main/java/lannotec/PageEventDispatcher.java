/*
 * Keeps two static registries of weakly held listeners: page lifecycle listeners in a keyed
 * concurrent map and scroll listeners in a plain list. notifyPause, notifyResume and
 * notifyPageScroll walk the map, call each live listener and remove entries whose listener was
 * collected, while notifyScrollListeners walks the list. Callers must hold strong references to
 * their listeners, or the callbacks stop without notice.
 */
package lannotec;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PageEventDispatcher {
    private static final ConcurrentHashMap<String, WeakReference<PageLifecycleListener>> pageListeners = new ConcurrentHashMap<>();
    /**
     * Unkeyed and append-only, so a listener added twice is notified twice.
     */
    private static final List<WeakReference<PageScrollListener>> scrollListeners = new ArrayList<>();

    public static void notifyPause() {
        // Iteration order follows the map's hashing, not registration order, and cleared entries
        // are removed through the iterator.
        Iterator<Map.Entry<String, WeakReference<PageLifecycleListener>>> iterator = pageListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            WeakReference<PageLifecycleListener> ref = iterator.next().getValue();
            if (ref != null) {
                PageLifecycleListener listener = ref.get();
                if (listener != null) {
                    listener.onPause();
                } else {
                    iterator.remove();
                }
            }
        }
    }

    public static void notifyPageScroll(int pagerPosition, int viewPosition) {
        Iterator<Map.Entry<String, WeakReference<PageLifecycleListener>>> iterator = pageListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            WeakReference<PageLifecycleListener> ref = iterator.next().getValue();
            if (ref != null) {
                PageLifecycleListener listener = ref.get();
                if (listener != null) {
                    listener.onPageScroll(pagerPosition, viewPosition);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    public static void addScrollListener(PageScrollListener listener) {
        scrollListeners.add(new WeakReference(listener));
    }

    public static void registerPageListener(String key, PageLifecycleListener listener) {
        if (!TextUtils.isEmpty(key)) {
            // Replaces any listener already stored under the key; null or empty keys are ignored.
            pageListeners.put(key, new WeakReference<>(listener));
        }
    }

    /**
     * Zero-pads each position to eight digits: parentPos 3 and pos 12 give "0000000300000012", so
     * distinct non-negative pairs below 100,000,000 give distinct keys.
     */
    public static String formatPageKey(int parentPos, int pos) {
        return String.format("%08d%08d", parentPos, pos);
    }

    public static void notifyResume() {
        Iterator<Map.Entry<String, WeakReference<PageLifecycleListener>>> iterator = pageListeners.entrySet().iterator();
        while (iterator.hasNext()) {
            WeakReference<PageLifecycleListener> ref = iterator.next().getValue();
            if (ref != null) {
                PageLifecycleListener listener = ref.get();
                if (listener != null) {
                    listener.onResume();
                } else {
                    iterator.remove();
                }
            }
        }
    }

    public static void notifyScrollListeners(int pagerPosition, int viewPosition) {
        for (int i = 0; i < scrollListeners.size(); i++) {
            WeakReference<PageScrollListener> ref = scrollListeners.get(i);
            if (ref == null) {
                continue;
            }
            PageScrollListener listener = ref.get();
            // Cleared references are skipped but stay in the list.
            if (listener != null) {
                listener.onScroll(pagerPosition, viewPosition);
            }
        }
    }
}
