package lannotec;

import kotlin.Unit;

/**
 * Reports lifecycle events of a task to the dispatcher, then passes them on
 * to the listener that was installed before.
 */
final class ListenerChain extends ArityBase implements TriConsumer {
    final TriConsumer next;
    final ScheduledTask task;
    final int state;

    ListenerChain(TriConsumer next, ScheduledTask task, int state) {
        // Three is the number of arguments invoke takes.
        super(3);
        this.next = next;
        this.task = task;
        this.state = state;
    }

    @Override
    public final Object invoke(Object data1, Object data2, Object data3) {
        // The arguments must have these types; anything else fails here with a ClassCastException.
        ViewStateTracker.EventMask event = (ViewStateTracker.EventMask) data1;
        ViewStateTracker.ViewState oldState = (ViewStateTracker.ViewState) data2;
        ViewStateTracker.ViewState newState = (ViewStateTracker.ViewState) data3;

        NullChecks.checkParameterNotNull(event, "event");
        NullChecks.checkParameterNotNull(oldState, "oldState");
        NullChecks.checkParameterNotNull(newState, "newState");
        // The dispatcher is told first; a null next ends the chain.
        BusyTasks.INSTANCE.refreshTask(this.task.serial);
        TriConsumer next = this.next;
        if (next != null) {
            next.invoke(event, oldState, newState);
        }
        return Unit.INSTANCE;
    }
}
