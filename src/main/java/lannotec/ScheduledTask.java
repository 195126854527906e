package lannotec;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScheduledTask {
    public static final Marker MARKER = new Marker((byte) 0);
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    private static final AtomicInteger workerCount = new AtomicInteger(0);
    private int state;
    final int serial;
    Runnable action;
    final BusyCommand<?, ?, ?> busyCommand;
    private final Collection<Callable<?>> callables;
    final long delayMillis;
    final boolean forceExecution;
    final boolean blocking;
    final boolean cancelAfter;
    final TaskType taskType;
    private final boolean executionSafe;
    final int payload;
    final int priority;
    final int synTaskLimit;
    final LifecycleRecord lifecycleRecord;
    final String command;
    private final Listener<Integer, Unit> stateListener;
    int id;

    private ScheduledTask(Builder builder) {
        // Tasks start in state 1, so transit2state(1) or lower always returns false.
        this.state = 1;
        this.serial = builder.serial;
        this.action = builder.action;
        this.busyCommand = builder.busyCommand;
        this.callables = (Collection<Callable<?>>) (Collection) builder.callables;
        this.delayMillis = builder.delayMillis;
        this.forceExecution = builder.forceExecution;
        this.blocking = builder.blocking;
        this.cancelAfter = builder.cancelAfter;
        this.taskType = builder.taskType;
        this.executionSafe = builder.executionSafe;
        this.payload = builder.payload;
        this.priority = builder.priority;
        this.synTaskLimit = builder.synTaskLimit;
        this.lifecycleRecord = builder.lifecycleRecord;
        this.command = builder.command;
        this.stateListener = (Listener<Integer, Unit>) builder.stateListener;
        this.id = builder.id;
        // An id of 0 means none was given; the counter hands out 1, 2, 3 and so on.
        if(this.id == 0) {
            this.id = ScheduledTask.idCounter.incrementAndGet();
        }
        if(this.id == 0) {
            this.id = ScheduledTask.idCounter.incrementAndGet();
        }
    }

    /**
     * The byte argument is ignored and only selects this public constructor over the private one.
     */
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
    public final boolean transit2state(int i) {
        // The check and the write share the lock so two threads cannot both move the task to the
        // same state.
        synchronized(this) {
            if(i <= this.state) {
                return false;
            }

            this.state = i;
        }
        LifecycleRecord record = this.lifecycleRecord;
        if(record != null) {
            // Entering state 2 wraps the record's current listener so the dispatcher hears its
            // events; state 7 stops monitoring the record.
            if(i == 2) {
                TriConsumer previous = record.eventListener;
                record.eventListener = new ListenerChain(previous, this, i);
                ViewMonitor.register(record);
            }else if(i == 7) {
                ViewMonitor.unregister(record);
            }
        }
        // The listener fires only if no later transition has moved the state past i since the lock
        // was released.
        if (i == this.state) {
            Listener<Integer, Unit> listener = this.stateListener;
            if(listener != null) {
                listener.invoke(i);
            }
            return true;
        } else {
            return false;
        }
    }

    public final boolean allowLimit() {
        // Any nonzero payload, negative included, enables limiting.
        return this.payload != 0;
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

    public static final class Priority {
        public static final int LEVEL_1;
        public static final int LEVEL_2;
        public static final int LEVEL_3;
        public static final int LEVEL_4;
        public static final int LEVEL_5;
        private static final int[] VALUES;

        static {
            LEVEL_1 = 1;
            LEVEL_2 = 2;
            LEVEL_3 = 3;
            LEVEL_4 = 4;
            LEVEL_5 = 5;
            VALUES = new int[]{1, 2, 3, 4, 5};
        }

        public static int[] values(){
            // A copy, so callers cannot change the shared table.
            return (int[]) VALUES.clone();
        }

        protected Priority() {
        }
    }

    public static final class Builder {
        int serial;
        Runnable action;
        BusyCommand<?, ?, ?> busyCommand;
        Collection<? extends Callable<?>> callables;
        long delayMillis;
        boolean forceExecution;
        boolean blocking;
        boolean cancelAfter;
        int payload;
        int id;
        LifecycleRecord lifecycleRecord;
        String command;
        Listener<? super Integer, Unit> stateListener;
        TaskType taskType;
        boolean executionSafe;
        int priority;
        int synTaskLimit;

        public Builder() {
            // setTaskType clears executionSafe; a builder left with the default LIGHT type keeps
            // it true.
            this.taskType = TaskType.LIGHT;
            this.executionSafe = true;
            this.priority = Priority.LEVEL_1;
            // Integer.MAX_VALUE leaves the limit effectively unbounded.
            this.synTaskLimit = Integer.MAX_VALUE;
        }

        private Builder setRunnable(Runnable runnable) {
            NullChecks.checkParameterNotNull(runnable, "runnable");
            this.action = runnable;
            // Setting a runnable clears the other kinds of work, so a builder holds only one.
            this.busyCommand = null;
            this.callables = null;
            return this;
        }

        public final Builder setTaskType(TaskType taskType) {
            NullChecks.checkParameterNotNull(taskType, "taskType");
            this.executionSafe = false;
            this.taskType = taskType;
            return this;
        }

        public final Builder setCallback(Function0<Unit> r) {
            NullChecks.checkParameterNotNull(r, "r");
            return this.setRunnable(new TaskAdapter(r));
        }

        public final Builder setTimeUnit(TimeUnit timeUnit) {
            NullChecks.checkParameterNotNull(timeUnit, "timeUnit");
            return this;
        }

        public final ScheduledTask build() {
            return new ScheduledTask(this, (byte) 0);
        }
    }

    public static final class Marker {
        private Marker() {
        }

        /**
         * The byte only tells this public constructor apart from the private one.
         */
        public Marker(byte marker) {
            this();
        }
    }

}
