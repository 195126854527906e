package lannotec;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * [ActivityLifecycleRegistry] maintains the registry for all [ViewStateTracker] instances. This allows event
 * dispatching for indexed events (activity, fragment) to be delivered to all individual [ViewStateTracker] instances
 * that are associated.
 */
public final class ActivityLifecycleRegistry implements Application.ActivityLifecycleCallbacks {
    /**
     * The single registry instance. The constructor is private, and the fragment callback classes
     * reach the static dispatch method through this field.
     */
    public static final ActivityLifecycleRegistry INSTANCE = new ActivityLifecycleRegistry();
    /**
     * Guards activityStates, fragmentStates and lifecycleSets, since SparseArray has no locking of
     * its own. The set creators used by register run while this lock is held.
     */
    private static final Object lock = new Object();

    /**
     * [SparseArray] of [ViewStateTracker.ActionEvent] values. Index is the activity instance identifier.
     */
    private static final SparseArray<ViewStateTracker.ActionEvent> activityStates = new SparseArray<>();

    /**
     * [SparseArray] of [ViewStateTracker.ViewEvent] values. Index is the fragment instance identifier.
     */
    private static final SparseArray<ViewStateTracker.ViewEvent> fragmentStates = new SparseArray<>();

    /**
     * [SparseArray] for [Set] instances.  Index is the related activity/fragment instance identifier, or "0" if the
     * [ViewStateTracker] is not tied to any fragment/activity events rather just view attach events.
     */
    private static final SparseArray<Set<ViewStateTracker>> lifecycleSets = new SparseArray<>();

    /**
     * A single shared instance is registered with every activity's support manager, so
     * UnregisterSupportCallback can later remove that same object.
     */
    private static final SupportFragmentCallbacks fragmentCallbacks =
            new SupportFragmentCallbacks();

    /**
     * Framework FragmentManager.registerFragmentLifecycleCallbacks exists only from API 26 (O).
     * Below that this field is null and framework fragments are not tracked.
     */
    private static final FrameworkFragmentCallbacks frameworkFragmentCallbacks =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    new FrameworkFragmentCallbacks() : null;

    private ActivityLifecycleRegistry() {
    }

    /**
     * Obtain the current set of lifecycles for a given relation identifier. A "copy" of the backing store will be
     * returned.
     *
     * @param identifier The relation identifier.
     * @return The set of all [ViewStateTracker] instances at the time this method is called.
     */
    private static List<ViewStateTracker> getLifecycles(int identifier) {
        // The copy is taken under the lock so that callers iterate without holding it. Trackers
        // may therefore register or unregister while a dispatch runs. Returns null, not an empty
        // list, when no tracker uses the identifier.
        synchronized (lock) {
            Set<ViewStateTracker> set = lifecycleSets.get(identifier);
            return set != null ? new ArrayList<>(set) : null;
        }
    }

    /**
     * Dispatch an action event to all lifecycles associated with the given relation identifier.
     *
     * @param identifier The relation identifier.
     * @param action     The action event.
     */
    private static void dispatchActivityState(int identifier, ViewStateTracker.ActionEvent action) {
        // TAP is stored as the absence of an entry. onActivityDestroyed dispatches TAP, which
        // removes the activity's entry, so destroyed activities leave nothing behind. register
        // reads a missing entry as TAP.
        synchronized (lock) { // Save the last activity state
            if (Intrinsics.areEqual(action,
                    ViewStateTracker.ActionEvent.TapAction.TAP)) {
                activityStates.remove(identifier);
            } else {
                activityStates.put(identifier, action);
            }
        }
        // Trackers are called outside the lock, so a slow tracker does not hold up other threads
        // that use the registry.
        List<ViewStateTracker> list = getLifecycles(identifier);
        if (list != null) {
            for (ViewStateTracker lifecycle : list) {
                ViewStateTracker.dispatchAction(lifecycle, action);
            }
        }
    }

    /**
     * Dispatch the given event to all lifecycle associated with a given relation identifier.
     *
     * @param identifier The relation identifier.
     * @param event      The event.
     */
    public static void dispatchFragmentState(int identifier, ViewStateTracker.ViewEvent event) {
        // DRAW is stored as absence in the same way. onFragmentDetached dispatches DRAW, which
        // clears the fragment's entry, and register falls back to DRAW when no entry exists.
        synchronized (lock) { // Save the last fragment state
            if (Intrinsics.areEqual(event,
                    ViewStateTracker.ViewEvent.DrawEvent.DRAW)) {
                fragmentStates.remove(identifier);
            } else {
                fragmentStates.put(identifier, event);
            }
        }
        List<ViewStateTracker> list = getLifecycles(identifier);
        if (list != null) {
            for (ViewStateTracker lifecycle : list) {
                ViewStateTracker.dispatchEvent(lifecycle, event);
            }
        }
    }

    /**
     * Register the given lifecycle within the registry. Internally the system will automatically listen for view attach
     * events (if valid), fragment events, and activity events, which are to be used and processed.
     *
     * @param lifecycle The lifecycle to register.
     * @return `true` The lifecycle was valid and added to the registry, and is now active.
     * `false` The lifecycle was invalid, so registration was ignored.
     */
    public static boolean register(ViewStateTracker lifecycle) {
        // A tracker is accepted when activityId is non-zero, when its view is still reachable, or
        // when fragmentId is non-zero. Otherwise nothing is stored and false is returned.
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        boolean valid = lifecycle.activityId != 0;
        if (!valid) {
            WeakReference<View> viewRef = lifecycle.viewRef;
            valid = viewRef != null && viewRef.get() != null;
            if (!valid) {
                valid = lifecycle.fragmentId != 0;
            }
        }
        if (valid) {
            synchronized (lock) {
                // A tracker with neither identifier goes under key 0 and follows only view attach
                // events.
                if (lifecycle.activityId == 0 && lifecycle.fragmentId == 0) {
                    Set<ViewStateTracker> record = lifecycleSets.get(0);
                    if (record == null) {
                        // The factory stores the new set at key 0 itself, so this relies on the
                        // lock taken above.
                        record = (Set<ViewStateTracker>) LifecycleSetFactory.INSTANCE.invoke();
                    }
                    record.add(lifecycle);
                } else {

                    // activityId keys the activity state and set, and fragmentId keys the fragment
                    // state and set. A tracker with both is added to both sets and receives both
                    // kinds of event.
                    if (lifecycle.activityId != 0) {
                        int identifier = lifecycle.activityId;
                        Set<ViewStateTracker> record = lifecycleSets.get(identifier);
                        if (record == null) {
                            // The creator puts the new set into lifecycleSets before returning it.
                            // It runs only inside the synchronized block.
                            final class ViewSetCreator extends Lambda implements Function0 {

                                ViewSetCreator() {
                                    super(0);
                                }

                                @Override
                                public final Object invoke() {
                                    Set<ViewStateTracker> set = new HashSet();
                                    ActivityLifecycleRegistry.getLifecycleSets()
                                            .put(identifier, set);
                                    return set;
                                }
                            }

                            record = (Set<ViewStateTracker>) new ViewSetCreator().invoke();
                        }
                        record.add(lifecycle);
                    }

                    if (lifecycle.fragmentId != 0) {
                        int identifier = lifecycle.fragmentId;
                        Set<ViewStateTracker> record = lifecycleSets.get(identifier);
                        if (record == null) {
                            final class PageSetCreator extends Lambda implements Function0 {

                                PageSetCreator() {
                                    super(0);
                                }

                                @Override
                                public final Object invoke() {
                                    Set<ViewStateTracker> set = new HashSet();
                                    ActivityLifecycleRegistry.getLifecycleSets()
                                            .put(identifier, set);
                                    return set;
                                }
                            }

                            record = (Set<ViewStateTracker>) new PageSetCreator().invoke();
                        }
                        record.add(lifecycle);
                    }
                }
            }
            // The tracker is marked listening before its attach listener is added and before its
            // initial state is computed.
            lifecycle.listening = true;

            WeakReference<View> ref = lifecycle.viewRef;
            View view = ref != null ? ref.get() : null;

            if (view != null) {
                lifecycle.attachListener = new ViewAttachListener(lifecycle);
                // The listener is kept on the tracker so that unregister can remove this same
                // instance.
                view.addOnAttachStateChangeListener(lifecycle.attachListener);
            }

            // The initial event is chosen from three sources in order: view attachment, fragment
            // state, then activity state. Starting from IDLE and HIDE, each source replaces the
            // choice when computeState gives a mask >= the mask chosen so far. On equal masks the
            // later source wins.
            ViewStateTracker.ViewState effectiveState = ViewStateTracker.ViewState.IdleState.IDLE;
            ViewStateTracker.EventMask effectiveEvent = ViewStateTracker.AttachEvent.HideEvent.HIDE;

            ref = lifecycle.viewRef;
            view = ref != null ? ref.get() : null;

            if (view != null) {
                boolean attached;
                // View.isAttachedToWindow exists only from API 19. Before that, a non-null window
                // token shows the view is attached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    attached = view.isAttachedToWindow();
                } else {
                    attached = view.getWindowToken() != null;
                }

                ViewStateTracker.AttachEvent viewEvent;
                if (attached) {
                    lifecycle.applyAttachEvent(ViewStateTracker.AttachEvent.ShowEvent.SHOW, true);
                    viewEvent = ViewStateTracker.AttachEvent.ShowEvent.SHOW;
                } else {
                    lifecycle.applyAttachEvent(ViewStateTracker.AttachEvent.HideEvent.HIDE, true);
                    viewEvent = ViewStateTracker.AttachEvent.HideEvent.HIDE;
                }

                ViewStateTracker.ViewState candidateState = lifecycle.computeState();
                if (candidateState.mask >= effectiveState.mask) {
                    effectiveEvent = viewEvent;
                    effectiveState = candidateState;
                }
            }

            if (lifecycle.fragmentId != 0) {
                ViewStateTracker.ViewEvent page;
                // No saved entry means the fragment's last event was DRAW or that none has
                // arrived, so DRAW is applied.
                ViewStateTracker.ViewEvent savedEvent = getFragmentState(lifecycle.fragmentId);
                if (savedEvent != null) {
                    lifecycle.applyEvent(savedEvent, true);
                    if (savedEvent != null) {
                        page = savedEvent;
                    } else {
                        lifecycle.applyEvent(ViewStateTracker.ViewEvent.DrawEvent.DRAW, true);
                        page = ViewStateTracker.ViewEvent.DrawEvent.DRAW;
                    }
                } else {
                    lifecycle.applyEvent(ViewStateTracker.ViewEvent.DrawEvent.DRAW, true);
                    page = ViewStateTracker.ViewEvent.DrawEvent.DRAW;
                }

                ViewStateTracker.ViewState current = lifecycle.computeState();
                if (current.mask >= effectiveState.mask) {
                    effectiveEvent = page;
                    effectiveState = current;
                }
            }

            if (lifecycle.activityId != 0) {
                ViewStateTracker.ActionEvent activity;
                // A missing activity entry is treated as TAP, matching how dispatchActivityState
                // stores TAP.
                ViewStateTracker.ActionEvent savedAction = getActivityState(lifecycle.activityId);
                if (savedAction != null) {
                    lifecycle.applyAction(savedAction, true);
                    if (savedAction != null) {
                        activity = savedAction;
                    } else {
                        lifecycle.applyAction(ViewStateTracker.ActionEvent.TapAction.TAP, true);
                        activity = ViewStateTracker.ActionEvent.TapAction.TAP;
                    }
                } else {
                    lifecycle.applyAction(ViewStateTracker.ActionEvent.TapAction.TAP, true);
                    activity = ViewStateTracker.ActionEvent.TapAction.TAP;
                }

                ViewStateTracker.ViewState current = lifecycle.computeState();
                // effectiveState is not updated here because no later source compares against it.
                if (current.mask >= effectiveState.mask) {
                    effectiveEvent = activity;
                }
            }

            // Only the single chosen event is passed to updateState.
            lifecycle.updateState(effectiveEvent, true);
            return true;
        }
        return false;
    }

    /**
     * Get the action state for an instance identifier.
     *
     * @param identifier The instance identifier.
     * @return The [ViewStateTracker.ActionEvent] that is the current state for the relation.
     */
    private static ViewStateTracker.ActionEvent getActivityState(int identifier) {
        synchronized (lock) {
            return activityStates.get(identifier);
        }
    }

    /**
     * Unregister the given lifecycle from the registry. This causes the lifecycle to be deactivated, removing any
     * active event dispatching that may have taken place.
     *
     * @param lifecycle The lifecycle to unregister.
     */
    public static void unregister(ViewStateTracker lifecycle) {
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        synchronized (lock) {
            // Unregister removes the tracker from the same keys register used. A set is dropped
            // once empty, so lifecycleSets holds only keys that still have trackers.
            if (lifecycle.activityId == 0 && lifecycle.fragmentId == 0) {
                Set<ViewStateTracker> set = lifecycleSets.get(0);
                if (set != null) {
                    set.remove(lifecycle);
                    if (set.isEmpty()) {
                        lifecycleSets.remove(0);
                    }
                }
            } else {
                if (lifecycle.activityId != 0) {
                    int identifier = lifecycle.activityId;
                    Set<ViewStateTracker> set = lifecycleSets.get(identifier);
                    if (set != null) {
                        set.remove(lifecycle);
                        if (set.isEmpty()) {
                            lifecycleSets.remove(identifier);
                        }
                    }
                }

                if (lifecycle.fragmentId != 0) {
                    int identifier = lifecycle.fragmentId;
                    Set<ViewStateTracker> set = lifecycleSets.get(identifier);
                    if (set != null) {
                        set.remove(lifecycle);
                        if (set.isEmpty()) {
                            lifecycleSets.remove(identifier);
                        }
                    }
                }
            }

            // The attach listener is removed while the view is still reachable. The tracker's
            // view reference, listener and listening flag are then cleared.
            WeakReference<View> ref = lifecycle.viewRef;
            View view = ref != null ? ref.get() : null;

            if (view != null) {
                view.removeOnAttachStateChangeListener(lifecycle.attachListener);
            }
            lifecycle.viewRef = null;
            lifecycle.attachListener = null;
            lifecycle.listening = false;

        }
    }

    /**
     * Get the fragment state for an instance identifier.
     *
     * @param identifier The instance identifier.
     * @return The [ViewStateTracker.ViewEvent] that is the current state for the relation.
     */
    private static ViewStateTracker.ViewEvent getFragmentState(int identifier) {
        synchronized (lock) {
            return fragmentStates.get(identifier);
        }
    }

    /**
     * @return The lifecycle callbacks to use for a Support Fragment Manager to track support fragments.
     */
    public static SupportFragmentCallbacks getFragmentCallbacks() {
        return fragmentCallbacks;
    }

    /**
     * Null below API 26.
     */
    public static FrameworkFragmentCallbacks getFrameworkFragmentCallbacks() {
        return frameworkFragmentCallbacks;
    }

    /**
     * The set creators call this while register holds the lock.
     */
    public static SparseArray<Set<ViewStateTracker>> getLifecycleSets() {
        return lifecycleSets;
    }

    /**
     * Activity callbacks map to action events as follows: created PRESS, started RELEASE, resumed
     * MOVE, paused SCROLL, stopped FLING, destroyed TAP.
     */
    @Override
    public final void onActivityCreated(Activity activity,
                                        Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Activities are keyed by System.identityHashCode, not by equals or hashCode. Fragments
        // use the same scheme for fragmentId keys.
        dispatchActivityState(System.identityHashCode(activity),
                ViewStateTracker.ActionEvent.PressAction.PRESS);

        if (activity instanceof FragmentActivity) {
            FragmentManager supportManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // true registers recursively, so nested child fragments are reported as well. A
            // FragmentActivity takes only the support path.
            supportManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, true);
        } else if (frameworkFragmentCallbacks != null) {
            // The API 26 check is repeated here, where the framework call is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.FragmentManager frameworkManager = activity.getFragmentManager();
                frameworkManager.registerFragmentLifecycleCallbacks(frameworkFragmentCallbacks, true);
            }
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // TAP clears the stored state for this activity.
        dispatchActivityState(System.identityHashCode(activity),
                ViewStateTracker.ActionEvent.TapAction.TAP);

        if (activity instanceof FragmentActivity) {
            // The cast inside UnregisterSupportCallback holds because that task is submitted only
            // for FragmentActivity instances.
            BusyTasks.INSTANCE.submit(new UnregisterSupportCallback(activity));
        } else if (frameworkFragmentCallbacks != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BusyTasks.INSTANCE.submit(new UnregisterFrameworkCallback(activity));
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        dispatchActivityState(System.identityHashCode(activity),
                ViewStateTracker.ActionEvent.ScrollAction.SCROLL);
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        dispatchActivityState(System.identityHashCode(activity),
                ViewStateTracker.ActionEvent.MoveAction.MOVE);
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving instance state dispatches no event.
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        dispatchActivityState(System.identityHashCode(activity),
                ViewStateTracker.ActionEvent.ReleaseAction.RELEASE);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        dispatchActivityState(System.identityHashCode(activity),
                ViewStateTracker.ActionEvent.FlingAction.FLING);
    }
}
