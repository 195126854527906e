/*
 * Checks how a view-state tracker holds back scheduled tasks and how it follows lifecycle events.
 * A task whose tracker is tied to a stopped activity stays queued, runs once the activity resumes,
 * and is dropped without running when the activity is destroyed. The trackers change state on
 * activity, fragment and view-attach events once registered, and on direct actions even without
 * registration. Tasks reach BusyTasks through its private scheduling method by reflection. The
 * main looper is idled by hand, so posted work runs only where the assertions expect it.
 */
package lannotec;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LifecycleGatingTest {
    /**
     * The three tracker states, which the assertions compare by identity.
     */
    private static final ViewStateTracker.ViewState IDLE = ViewStateTracker.ViewState.IdleState.IDLE;
    private static final ViewStateTracker.ViewState ACTIVE = ViewStateTracker.ViewState.ActiveState.ACTIVE;
    private static final ViewStateTracker.ViewState FOCUSED = ViewStateTracker.ViewState.FocusedState.FOCUSED;

    @Test
    public void trackedTaskWaitsWhileStoppedRunsOnResumeAndIsCancelledOnDestroy() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The activity is stopped before the task is scheduled, and the assertions below expect
        // its tracker to read ACTIVE and the task not to run.
        controller.pause().stop();
        AtomicInteger runs = new AtomicInteger();
        ScheduledTask first = trackedTask(controller.get(), runs);
        int id = schedule(first);
        // Runs everything posted to the main looper, so a task that was free to run would have run
        // by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runs.get());
        assertSame(ACTIVE, first.stateMachine.state);
        assertSame(first, BusyTasks.INSTANCE.getTask(id));

        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        // After running, the task reads state 7 and its id no longer finds it.
        assertEquals(7, first.getState());
        assertNull(BusyTasks.INSTANCE.getTask(id));

        controller.pause().stop();
        ScheduledTask second = trackedTask(controller.get(), runs);
        int secondId = schedule(second);
        // Destroyed while the second task is held: it never runs, its tracker ends in FOCUSED, and
        // it is removed with the same state 7 as a task that ran.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        assertSame(FOCUSED, second.stateMachine.state);
        assertEquals(7, second.getState());
        assertNull(BusyTasks.INSTANCE.getTask(secondId));
    }

    @Test
    public void serialTaskPulledBackWhileStoppedRunsOnResume() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        AtomicInteger runs = new AtomicInteger();
        ScheduledTask.Builder builder = trackedBuilder(controller.get(), runs);
        // A serial group with one thread. The task is scheduled while the activity is resumed and
        // stopped before the looper reaches it, so it is pulled back and must still run later,
        // which needs its group slot to be free.
        builder.groupId = 41;
        builder.priority = ScheduledTask.Priority.SERIAL_BATCH;
        builder.threadCount = 1;
        schedule(builder.build());
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, runs.get());
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("its group slot was freed when it was pulled back", 1, runs.get());
    }

    private static ScheduledTask trackedTask(FragmentActivity activity, AtomicInteger runs) {
        return trackedBuilder(activity, runs).build();
    }

    /**
     * Ties a fresh tracker to the activity by identity hash code, as the fragment test does for a
     * fragment, and puts it on a counting builder whose runs the assertions read.
     */
    private static ScheduledTask.Builder trackedBuilder(FragmentActivity activity, AtomicInteger runs) {
        ViewStateTracker tracker = new ViewStateTracker();
        tracker.activityId = System.identityHashCode(activity);
        ScheduledTask.Builder builder = BusyTasksTest.counting(runs);
        builder.stateMachine = tracker;
        return builder;
    }

    /** No public call registers a built task, so the test reaches BusyTasks' own scheduling. */
    static int schedule(ScheduledTask task) throws Exception {
        // getDeclaredMethod finds the private method and setAccessible allows the call. An
        // exception the method throws comes back wrapped in InvocationTargetException, and the
        // returned id comes back boxed.
        Method scheduleTask = BusyTasks.class.getDeclaredMethod("scheduleTask", ScheduledTask.class);
        scheduleTask.setAccessible(true);
        return (Integer) scheduleTask.invoke(BusyTasks.INSTANCE, task);
    }

    @Test
    public void fragmentEventsDriveTheirTracker() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment fragment = new Fragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        ViewStateTracker tracker = new ViewStateTracker();
        tracker.fragmentId = System.identityHashCode(fragment);
        List<ViewStateTracker.ViewState> changes = record(tracker);
        // Registration succeeds once an id is set, and the tracker starts in IDLE.
        assertTrue(ActivityLifecycleRegistry.register(tracker));
        assertSame(IDLE, tracker.state);

        // Stop moves the tracker to ACTIVE and resume moves it back to IDLE. Removing the fragment
        // ends it in FOCUSED, reports that last change and stops listening.
        controller.pause().stop();
        assertSame(ACTIVE, tracker.state);
        controller.start().resume();
        assertSame(IDLE, tracker.state);
        controller.get().getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        assertSame(FOCUSED, tracker.state);
        assertEquals(FOCUSED, changes.get(changes.size() - 1));
        assertFalse(tracker.listening);
    }

    @Test
    public void trackerStateRules() {
        ViewStateTracker tracker = new ViewStateTracker();
        // A tracker with none of its ids set cannot be registered.
        assertFalse(ActivityLifecycleRegistry.register(tracker));
        tracker.activityId = 1;
        List<ViewStateTracker.ViewState> changes = record(tracker);
        // Actions change state without registration: MOVE keeps IDLE, FLING moves to ACTIVE,
        // SCROLL keeps ACTIVE and TAP ends in FOCUSED.
        tracker.applyAction(ViewStateTracker.ActionEvent.MoveAction.MOVE, false);
        assertSame(IDLE, tracker.state);
        tracker.applyAction(ViewStateTracker.ActionEvent.FlingAction.FLING, false);
        assertSame(ACTIVE, tracker.state);
        tracker.applyAction(ViewStateTracker.ActionEvent.ScrollAction.SCROLL, false);
        assertSame(ACTIVE, tracker.state);
        tracker.applyAction(ViewStateTracker.ActionEvent.TapAction.TAP, false);
        assertSame(FOCUSED, tracker.state);
        assertTrue("not listening, so nothing is reported", changes.isEmpty());
    }

    @Test
    public void viewTrackerFollowsAttachAndStopsAfterUnregister() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        View view = new View(activity);
        parent.addView(view);
        ViewStateTracker tracker = new ViewStateTracker();
        // The view is held weakly, so the tracker does not keep it alive.
        tracker.viewRef = new WeakReference<>(view);
        List<ViewStateTracker.ViewState> changes = record(tracker);
        assertTrue(ActivityLifecycleRegistry.register(tracker));
        assertSame(IDLE, tracker.state);

        // Detaching the view moves the tracker to ACTIVE. After unregister, attaching it again
        // changes neither the state nor the list of reported changes.
        parent.removeView(view);
        assertSame(ACTIVE, tracker.state);
        ActivityLifecycleRegistry.unregister(tracker);
        assertFalse(tracker.listening);
        int reported = changes.size();
        parent.addView(view);
        assertSame(ACTIVE, tracker.state);
        assertEquals(reported, changes.size());
    }

    private static List<ViewStateTracker.ViewState> record(ViewStateTracker tracker) {
        final List<ViewStateTracker.ViewState> changes = new ArrayList<>();
        // Keeps only the new state of each reported change, in the order reported.
        tracker.onStateChanged = new Function3<ViewStateTracker.EventMask, ViewStateTracker.ViewState, ViewStateTracker.ViewState, Unit>() {
            @Override
            public Unit invoke(ViewStateTracker.EventMask event, ViewStateTracker.ViewState oldState, ViewStateTracker.ViewState newState) {
                changes.add(newState);
                return Unit.INSTANCE;
            }
        };
        return changes;
    }
}
