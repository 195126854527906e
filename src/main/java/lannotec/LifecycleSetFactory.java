/*
 * Creates the HashSet for trackers tied to no activity or fragment and stores it under key 0.
 * ActivityLifecycleRegistry.register calls it, while holding its lock, when that set is absent.
 */
package lannotec;

import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LifecycleSetFactory extends Lambda implements Function0 {

    public static final LifecycleSetFactory INSTANCE = new LifecycleSetFactory();

    LifecycleSetFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        Set<ViewStateTracker> set = new HashSet();
        ActivityLifecycleRegistry.getLifecycleSets().put(0, (Set) set);
        return set;
    }
}
