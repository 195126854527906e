/*
 * Wraps a ViewStateTracker listener so that each event first refreshes the task's entry in
 * BusyTasks by its serial and then reaches the wrapped listener unchanged. ScheduledTask installs
 * one when a task enters state 2.
 */
package lannotec;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Reports lifecycle events of a task to the dispatcher, then passes them on
 * to the listener that was installed before.
 */
final class ListenerChain extends Lambda implements Function3 {
    final Function3 next;
    final ScheduledTask task;
    final int state;

    ListenerChain(Function3 next, ScheduledTask task, int state) {
        super(3);
        this.next = next;
        this.task = task;
        this.state = state;
    }

    @Override
    public final Object invoke(Object data1, Object data2, Object data3) {
        ViewStateTracker.EventMask event = (ViewStateTracker.EventMask) data1;
        ViewStateTracker.ViewState oldState = (ViewStateTracker.ViewState) data2;
        ViewStateTracker.ViewState newState = (ViewStateTracker.ViewState) data3;

        // A null argument throws here, before any refresh, so the wrapped listener is not reached.
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(oldState, "oldState");
        Intrinsics.checkNotNullParameter(newState, "newState");
        BusyTasks.INSTANCE.refreshTask(this.task.serial);
        Function3 next = this.next;
        // A null next ends the chain, and the wrapper still returns Unit.
        if (next != null) {
            next.invoke(event, oldState, newState);
        }
        return Unit.INSTANCE;
    }
}
