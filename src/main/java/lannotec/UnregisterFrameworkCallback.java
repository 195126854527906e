/*
 * Removes the shared framework fragment callbacks from a destroyed activity's fragment manager.
 * ActivityLifecycleRegistry.onActivityDestroyed submits one to BusyTasks only on Android O and
 * later, after dispatching TAP for that activity.
 */
package lannotec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.app.Activity;
import android.app.FragmentManager;

final class UnregisterFrameworkCallback extends Lambda implements Function0 {

    final Activity activity;

    UnregisterFrameworkCallback(Activity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentManager.FragmentLifecycleCallbacks callbacks = ActivityLifecycleRegistry.getFrameworkFragmentCallbacks();
        fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks);
        return Unit.INSTANCE;
    }
}
