/*
 * Turns framework fragment lifecycle callbacks into ViewEvent values and hands each one to
 * ActivityLifecycleRegistry.dispatchFragmentState, keyed by the fragment's identity hash.
 * ActivityLifecycleRegistry creates one shared instance, and only on Android O and later. It
 * registers that instance recursively on each non-support activity's fragment manager in
 * onActivityCreated, and removes it through UnregisterFrameworkCallback after the activity is
 * destroyed. The registry keeps the latest event per fragment key, so a tracker registered later
 * starts from that saved event instead of the DRAW default.
 */
package lannotec;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Framework fragment lifecycle callbacks. Each fragment callback is translated to an event, and that event is
 * dispatched through [ActivityLifecycleRegistry] based on the fragment identity hashcode.
 */
public final class FrameworkFragmentCallbacks
        extends FragmentManager.FragmentLifecycleCallbacks {

    /**
     * Package-private, so outside lannotec the only instance is the one ActivityLifecycleRegistry
     * exposes; the same object is registered in onActivityCreated and later unregistered.
     */
    FrameworkFragmentCallbacks() {
    }



    /**
     * Every callback dispatches under System.identityHashCode(f), the key trackers use as
     * fragmentId. The pairing is: created PAUSE, attached RESUME, activity created START, view
     * created STOP, started DESTROY, resumed ATTACHED, paused DETACHED, stopped FOCUS, view
     * destroyed BLUR, destroyed LAYOUT, detached DRAW. SupportFragmentCallbacks uses the same
     * pairing, so trackers see the same events for either fragment type.
     */
    @Override
    public final void onFragmentActivityCreated(FragmentManager fm, Fragment f,
                                                Bundle savedInstanceState) {
        // Fails fast on a null fragment; System.identityHashCode(null) would give key 0, the key
        // the registry reserves for trackers bound to no activity or fragment.
        Intrinsics.checkNotNullParameter(f, "f");
        // The same fragment object yields the same key on every callback, whatever its equals or
        // hashCode do, so all of one fragment's events reach the trackers whose fragmentId matches
        // it.
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.StartEvent.START);
    }

    @Override
    public final void onFragmentAttached(FragmentManager fm, Fragment f,
                                         Context context) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.ResumeEvent.RESUME);
    }

    @Override
    public final void onFragmentCreated(FragmentManager fm, Fragment f,
                                        Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.PauseEvent.PAUSE);
    }

    @Override
    public final void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        // LAYOUT is kept as this fragment's saved state until onFragmentDetached clears it.
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.LayoutEvent.LAYOUT);
    }

    @Override
    public final void onFragmentDetached(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        // DRAW is the one event the registry does not store: dispatchFragmentState removes the
        // saved entry instead. After detach, a newly registered tracker for this key falls back to
        // the DRAW default, just like a key that was never seen.
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.DrawEvent.DRAW);
    }

    @Override
    public final void onFragmentPaused(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.DetachedEvent.DETACHED);
    }

    @Override
    public final void onFragmentResumed(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.AttachedEvent.ATTACHED);
    }

    @Override
    public final void onFragmentSaveInstanceState(FragmentManager fm, Fragment f,
                                                  Bundle outState) {
        Intrinsics.checkNotNullParameter(f, "f");
        // Only the null check and the superclass call run here, so saving state neither changes
        // the stored fragment state nor reaches any tracker.
        super.onFragmentSaveInstanceState(fm, f, outState);
    }

    @Override
    public final void onFragmentStarted(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.DestroyEvent.DESTROY);
    }

    @Override
    public final void onFragmentStopped(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.FocusEvent.FOCUS);
    }

    @Override
    public final void onFragmentViewCreated(FragmentManager fm, Fragment f, View v,
                                            Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.StopEvent.STOP);
    }

    @Override
    public final void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
        Intrinsics.checkNotNullParameter(f, "f");
        ActivityLifecycleRegistry.INSTANCE.dispatchFragmentState(
                System.identityHashCode(f),
                ViewStateTracker.ViewEvent.BlurEvent.BLUR);
    }
}
