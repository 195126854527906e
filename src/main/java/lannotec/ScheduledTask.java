/*
 * Holds one unit of work and its settings, built only through Builder, and tracks its progress as
 * an integer state that can only rise. transitionTo changes the state under the task's monitor.
 * Then, outside the lock, it hooks the task into its ViewStateTracker on state 2 by wrapping the
 * tracker's listener in a ListenerChain and registering the tracker, and it unregisters the
 * tracker on state 7. Last, it tells the stateListener, unless the state was overtaken in the
 * meantime. A task built without a serial takes a fresh one from a process-wide counter.
 */
package lannotec;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class ScheduledTask {
    public static final Marker MARKER = new Marker((byte) 0);
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private static final AtomicInteger workerCount = new AtomicInteger(0);
    /**
     * Guarded by this object's monitor. It is read through getState and written only in
     * transitionTo, so it never decreases.
     */
    private int state;
    final int delay;
    Runnable runnable;
    final BusyCommand<?, ?, ?> owner;
    private final Collection<Callable<?>> callables;
    final long timeoutNanos;
    final boolean urgent;
    final boolean repeating;
    final boolean cancelOnShutdown;
    final TaskType taskType;
    /**
     * True unless setTaskType was called on the builder, whatever type was passed.
     */
    private final boolean executionSafe;
    final int groupId;
    final int priority;
    final int threadCount;
    final ViewStateTracker stateMachine;
    final String tag;
    private final Function1<Integer, Unit> stateListener;
    /**
     * Not final because the constructor may replace a zero from the builder with a counter value.
     * ListenerChain passes it to BusyTasks.refreshTask.
     */
    int serial;

    private ScheduledTask(Builder builder) {
        // Tasks start in state 1, so transitionTo(1) or lower always returns false.
        this.state = 1;
        this.delay = builder.delay;
        this.runnable = builder.runnable;
        this.owner = builder.owner;
        // Unchecked cast of the builder's wildcard collection. It holds null when the work was set
        // through setCallback.
        this.callables = (Collection<Callable<?>>) (Collection) builder.callables;
        this.timeoutNanos = builder.timeoutNanos;
        this.urgent = builder.urgent;
        this.repeating = builder.repeating;
        this.cancelOnShutdown = builder.cancelOnShutdown;
        this.taskType = builder.taskType;
        this.executionSafe = builder.executionSafe;
        this.groupId = builder.groupId;
        this.priority = builder.priority;
        this.threadCount = builder.threadCount;
        this.stateMachine = builder.stateMachine;
        this.tag = builder.tag;
        this.stateListener = (Function1<Integer, Unit>) builder.stateListener;
        this.serial = builder.serial;
        // A serial of 0 means none was given; the counter hands out 1, 2, 3 and so on.
        if(this.serial == 0) {
            this.serial = ScheduledTask.idCounter.incrementAndGet();
        }
        if(this.serial == 0) {
            this.serial = ScheduledTask.idCounter.incrementAndGet();
        }
    }

    public ScheduledTask(Builder builder, byte defaultConstructorMarker) {
        this(builder);
    }

    public final int getState() {
        synchronized(this) {
            return this.state;
        }
    }

    /**
     * Moves the task forward to the given state; states never go back.
     */
    public final boolean transitionTo(int newState) {
        // The compare and the write share one lock, so two racing calls cannot both win. With
        // state 1, racing calls for 3 and 2 leave 3, and the call for 2 either returns false here
        // or is overtaken below.
        synchronized(this) {
            if(newState <= this.state) {
                return false;
            }

            this.state = newState;
        }
        // The tracker work runs after the lock is released, so listener and registry calls never
        // run while this task's monitor is held.
        ViewStateTracker record = this.stateMachine;
        if(record != null) {
            // Example: a fresh task in state 1 given transitionTo(2) wraps the tracker's current
            // onStateChanged, which may be null, so later events refresh this task's serial before
            // reaching it.
            if(newState == 2) {
                Function3 previous = record.onStateChanged;
                record.onStateChanged = new ListenerChain(previous, this, newState);
                ActivityLifecycleRegistry.register(record);
            }else if(newState == 7) {
                ActivityLifecycleRegistry.unregister(record);
            }
        }
        // The listener fires only if no later transition has moved the state past newState since
        // the lock was released. The state is read under the lock.
        if (newState == getState()) {
            Function1<Integer, Unit> listener = this.stateListener;
            if(listener != null) {
                listener.invoke(newState);
            }
            return true;
        } else {
            return false;
        }
    }

    public final boolean hasGroup() {
        // Any nonzero group id, negative included, puts the task in a group.
        return this.groupId != 0;
    }

    public enum TaskType {
        LIGHT,
        MEDIUM,
        HEAVY,
        LOGIC,
        MAIN;

        private TaskType() {
        }
    }

    /**
     * Level constants run from 1 to 5, and SERIAL_BATCH has the same value as LEVEL_5, so the two
     * cannot be told apart.
     */
    public static final class Priority {
        public static final int LEVEL_1;
        public static final int LEVEL_2;
        public static final int LEVEL_3;
        public static final int LEVEL_4;
        public static final int LEVEL_5;
        /** Grouped tasks of this level run at most threadCount at a time; the rest wait in a queue. */
        public static final int SERIAL_BATCH;
        private static final int[] VALUES;

        static {
            LEVEL_1 = 1;
            LEVEL_2 = 2;
            LEVEL_3 = 3;
            LEVEL_4 = 4;
            LEVEL_5 = 5;
            SERIAL_BATCH = LEVEL_5;
            VALUES = new int[]{1, 2, 3, 4, 5};
        }

        public static int[] values(){
            // Returns a copy, so callers cannot alter the shared array.
            return VALUES.clone();
        }

        protected Priority() {
        }
    }

    public static final class Builder {
        int delay;
        Runnable runnable;
        BusyCommand<?, ?, ?> owner;
        Collection<? extends Callable<?>> callables;
        long timeoutNanos;
        boolean urgent;
        boolean repeating;
        boolean cancelOnShutdown;
        int groupId;
        int serial;
        ViewStateTracker stateMachine;
        String tag;
        Function1<? super Integer, Unit> stateListener;
        TaskType taskType;
        boolean executionSafe;
        int priority;
        int threadCount;

        /**
         * Fields not set here keep Java's zero defaults, so a serial of 0 makes the task take a
         * counter value.
         */
        public Builder() {
            this.taskType = TaskType.LIGHT;
            this.executionSafe = true;
            this.priority = Priority.LEVEL_1;
            this.threadCount = Integer.MAX_VALUE;
        }

        /**
         * Clears owner and callables, so setCallback must come before setOwner or the owner is
         * lost.
         */
        private Builder setRunnable(Runnable runnable) {
            Intrinsics.checkNotNullParameter(runnable, "runnable");
            this.runnable = runnable;
            this.owner = null;
            this.callables = null;
            return this;
        }

        public final Builder setTaskType(TaskType taskType) {
            Intrinsics.checkNotNullParameter(taskType, "taskType");
            this.executionSafe = false;
            this.taskType = taskType;
            return this;
        }

        public final Builder setCallback(Function0<Unit> r) {
            Intrinsics.checkNotNullParameter(r, "r");
            return this.setRunnable(new TaskAdapter(r));
        }

        public final Builder setOwner(BusyCommand<?, ?, ?> owner) {
            this.owner = owner;
            return this;
        }

        public final Builder setTimeUnit(TimeUnit timeUnit) {
            Intrinsics.checkNotNullParameter(timeUnit, "timeUnit");
            return this;
        }

        /**
         * Each call builds a new task from the builder's current values.
         */
        public final ScheduledTask build() {
            return new ScheduledTask(this, (byte) 0);
        }
    }

    public static final class Marker {
        private Marker() {
        }

        public Marker(byte marker) {
            this();
        }
    }

}
