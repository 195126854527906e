/*
 * Removes the shared support fragment callbacks from a destroyed activity's support fragment
 * manager. onActivityDestroyed submits one to BusyTasks only when the activity is a
 * FragmentActivity, which is what lets the cast in invoke succeed.
 */
package lannotec;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

final class UnregisterSupportCallback extends Lambda implements Function0 {

    final Activity activity;

    UnregisterSupportCallback(Activity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        FragmentManager.FragmentLifecycleCallbacks callbacks = ActivityLifecycleRegistry.getFragmentCallbacks();
        fragmentManager.unregisterFragmentLifecycleCallbacks(callbacks);
        return Unit.INSTANCE;
    }
}
