/*
 * Schedules callbacks on a shared background executor and tracks each ScheduledTask by serial
 * through the numbered states. scheduleTask rejects reused tasks, registers the task and applies
 * its group's rule. It then either sends the task to a delay handler thread or calls execute.
 * execute wraps the work in a BusyFutureTask, and throttle limits how many members of a
 * SERIAL_BATCH group run at once, queuing the rest per group. The Throttle callback marks a task
 * running and, in leave, unregisters it and starts the next queued member. Shared SparseArrays
 * each have their own ReentrantLock.
 */
package lannotec

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.SparseArray
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

// Task states as passed to transitionTo()/returned by getState():
// 1 new, 2 accepted, 3 ready, 4 dispatched, 5 running, 6 canceled, 7 finished.
object BusyTasks {

    /**
     * Monitor for dispatchState's ACTIVE branch, so two threads do not pull the same dispatched
     * task out of the executor at the same time.
     */
    private val lock = Any()
    private const val TAG = "Busy"

    /**
     * Returned by getMainThreadName and used by BusyThreadFactory as the name of its ThreadGroup.
     */
    private var name = "Busy"
    /**
     * Registry of live tasks keyed by serial: scheduleTask stores a task and leave removes it, so
     * a lookup miss after scheduling means leave has already run for it.
     */
    private val tasks = SparseArray<ScheduledTask>()
    private val tasksLock = ReentrantLock()
    /**
     * Group id to serials registered by checkDependencies; a set is removed once it empties, so a
     * non-null entry always has at least one member.
     */
    private val pendingGroups = SparseArray<MutableSet<Int>>()
    private val pendingGroupsLock = ReentrantLock()
    /**
     * Group id to serials that hold one of the group's thread slots; throttle fills it, and leave
     * or dispatchState's ACTIVE branch empties it.
     */
    private val runningGroups = SparseArray<MutableSet<Int>>()
    private val runningGroupsLock = ReentrantLock()
    /**
     * Group id to SERIAL_BATCH work waiting for a free slot; a queue is dropped from the array as
     * soon as it empties.
     */
    private val queues = SparseArray<PriorityBlockingQueue<BusyFutureTask<*>>>()
    private val queuesLock = ReentrantLock()
    /**
     * Created on first use with its own HandlerThread named Busy-Delay; each message carries the
     * task as obj, which lets cancelTask remove it by that token.
     */
    private val mDelayHandler: Handler by lazy {
        val thread = HandlerThread("$TAG-Delay")
        thread.start()
        object : Handler(thread.looper) {
            override fun handleMessage(msg: Message) {
                val task = msg.obj as ScheduledTask
                // The task is resubmitted only if it is still registered and accepts state 3, so a
                // task canceled while waiting is not run.
                if (getTask(task.serial) != null && task.transitionTo(3)) {
                    submit(task)
                }
            }
        }
    }

    /**
     * Installed as the executor's listener; cancelTask and checkDependencies also call leave
     * directly for tasks that never start.
     */
    private val callback: Throttle = object : Throttle {

        // Returns true when the task must not run now.
        override fun tryEnter(taskId: Int): Boolean {
            // A serial with no registered task falls through to return false, so the run goes
            // ahead.
            getTask(taskId)?.run {
                val machine = stateMachine
                // A task tied to a view state machine is held back unless that machine is IDLE.
                if (machine != null && machine.state != ViewStateTracker.ViewState.IdleState.IDLE) {
                    return true
                }
                // A refused move to state 5 also blocks the run.
                if (!transitionTo(5)) {
                    return true
                }
            }
            return false
        }

        override fun leave(taskId: Int) {
            // takeTask makes this a no-op for a serial already removed, so a second leave for the
            // same task does nothing.
            removeTask(taskId)?.apply {
                transitionTo(7)
                // Pending membership is dropped first, so later arrivals in the group no longer
                // see this task in checkDependencies.
                cancelPending(groupId, serial)

                if (hasGroup()) {
                    removeRunningTask(groupId, serial)
                    // The slot is freed before polling, so throttle counts one fewer running
                    // member and can start the head of the group's queue; removeQueued then drops
                    // this task's own future if it is still queued.
                    runNextQueued(this)
                    removeQueued(this)
                }
            }
        }
    }

    private val executor: BusyExecutor

    init {
        val processors = Runtime.getRuntime().availableProcessors()
        // With 4 processors this passes 4 and 16; with 1 processor it passes 1 and 8, because the
        // second value is never below 8.
        executor = BusyExecutor(processors, Math.max(8, 4 * processors), TimeUnit.SECONDS, BusyThreadFactory())
        executor.listener = callback
    }

    /**
     * Reapplies the task's view state through dispatchState, so a task held at 3 or 4 can resume
     * once its machine is IDLE; unregistered serials are ignored.
     */
    fun refreshTask(taskId: Int) {
        findTask(taskId)?.let {
            dispatchState(it)
        }
    }

    /**
     * Goes straight to execute and skips the registration, validity and group checks that
     * scheduleTask applies.
     */
    fun submit(task: ScheduledTask) {
        execute(task)
    }

    /**
     * Both lambda and Runnable overloads return the serial of a new MAIN task with no owner,
     * usable with getTask or refreshTask.
     */
    fun submit(runnable: Runnable): Int = submitRunnable(runnable)

    fun submit(action: () -> Unit): Int = submitCallable(action)

    fun getMainThreadName(): String {
        return name
    }

    fun cancelPending(groupId: Int, taskId: Int): Boolean {
        return removePendingFromGroup(groupId, taskId)
    }

    /**
     * Looper.myLooper() is null on a thread without a looper, so such a thread reports false.
     */
    fun isMainThread(): Boolean {
        return Looper.getMainLooper() == Looper.myLooper()
    }

    fun submitRunnable(runnable: Runnable): Int {
        return scheduleCallable { runnable.run() }
    }

    fun submitCallable(callable: () -> Unit): Int {
        return scheduleCallable(callable)
    }

    fun getTask(taskId: Int): ScheduledTask? {
        return findTask(taskId)
    }

    /**
     * pollQueue has already removed the head, and runNext sends it through throttle again before
     * it starts.
     */
    fun runNextQueued(task: ScheduledTask) {
        if (task.hasGroup()) {
            pollQueue(task.groupId)?.apply {
                runNext(this)
            }
        }
    }

    fun removeTask(taskId: Int): ScheduledTask? {
        return takeTask(taskId)
    }

    private fun addToPendingGroup(groupId: Int, taskId: Int) {
        pendingGroupsLock.lock()
        try {
            val group = pendingGroups.get(groupId) ?: HashSet<Int>().also {
                pendingGroups.put(groupId, it)
            }
            group.add(taskId)
        } finally {
            pendingGroupsLock.unlock()
        }
    }

    fun removeQueued(task: ScheduledTask): Boolean {
        return removeQueuedTask(task)
    }

    private fun scheduleCallable(callable: () -> Unit): Int {
        return scheduleTask(ScheduledTask.Builder()
                .setCallback(callable)
                .setTimeUnit(TimeUnit.MILLISECONDS)
                .setOwner(null)
                .setTaskType(ScheduledTask.TaskType.MAIN)
                .build())
    }

    private fun scheduleTask(task: ScheduledTask): Int {
        // A task whose state is not 1 is closed and its serial returned without storing it; a task
        // with neither runnable nor owner throws instead.
        if (handleInvalid(task)) return task.serial
        storeTask(task.serial, task)
        // true means the group rule dropped the task; it has already been moved to 6 and passed to
        // leave.
        if (checkDependencies(task)) return task.serial
        // A refused move to state 2 leaves the task registered but never started.
        var removed = task.transitionTo(2)
        if (!removed) return task.serial
        if (task.timeoutNanos > 0) {
            val timeoutMessage = mDelayHandler.obtainMessage(0, task)
            // The delay is truncated to whole milliseconds: 1,500,000 ns waits 1 ms, and anything
            // under 1,000,000 ns is sent with no delay but still goes through the handler thread.
            mDelayHandler.sendMessageDelayed(timeoutMessage, TimeUnit.NANOSECONDS.toMillis(task.timeoutNanos))
        } else {
            removed = task.transitionTo(3)
            if (removed) {
                execute(task)
            }
        }
        return task.serial
    }

    private fun cancelTask(taskId: Int) {
        val task = findTask(taskId) ?: return

        // Messages from scheduleTask carry the task as obj, so this drops a delayed start that has
        // not fired yet.
        mDelayHandler.removeCallbacksAndMessages(task);

        // An owner's future is canceled with interruption and removed from the executor; without
        // an owner, only a runnable already wrapped as a BusyFutureTask is handled this way.
        task.owner?.apply {
            cancelled.set(true)
            future.cancel(true)
            executor.remove(future)
        } ?: task.runnable?.apply {
            if (this is BusyFutureTask<*>) {
                this.cancel(true)
                executor.remove(this)
            }
        }

        // apply returns the state read before the move to 6, not the result of the transition, and
        // the task's monitor is held for both steps.
        val state = synchronized(task) {
            task.getState().apply {
                task.transitionTo(6)
            }
        }
        // States 1 to 4 mean tryEnter never marked the task running, so leave is called here to
        // unregister it and free its group slot and queue entry.
        if (state < 5) {
            callback.leave(taskId)
        }
    }

    private fun removePendingFromGroup(groupId: Int, taskId: Int): Boolean {
        pendingGroupsLock.lock()
        return try {
            pendingGroups.get(groupId)?.let {
                val removed = it.remove(taskId)
                if (it.isEmpty()) {
                    pendingGroups.remove(groupId)
                }
                removed
            } ?: false
        } finally {
            pendingGroupsLock.unlock()
        }
    }

    fun removeRunningTask(groupId: Int, taskId: Int): Boolean {
        return removeRunningFromGroup(groupId, taskId)
    }

    private fun removeRunningFromGroup(groupId: Int, taskId: Int): Boolean {
        runningGroupsLock.lock()
        try {
            val group = runningGroups.get(groupId)
            return if (group != null) {
                val removed = group.remove(taskId)
                if (group.isEmpty()) {
                    runningGroups.remove(groupId)
                }
                removed
            } else {
                false
            }
        } finally {
            runningGroupsLock.unlock()
        }
    }

    private fun handleInvalid(task: ScheduledTask): Boolean {
        if (task.runnable == null && task.owner == null) {
            task.transitionTo(6)
            task.transitionTo(7)
            throw NullPointerException("task.runnable() == null && task.taskRunnable() == null")
        }
        // Any state other than 1 means the task was already submitted or closed; it is moved to 6
        // and then 7 and is not scheduled again.
        if (task.getState() != 1) {
            task.transitionTo(6)
            task.transitionTo(7)
            return true
        }
        return false
    }

    private fun findTask(taskId: Int): ScheduledTask? {
        tasksLock.lock()
        try {
            return tasks[taskId]
        } finally {
            tasksLock.unlock()
        }
    }

    private fun storeTask(taskId: Int, task: ScheduledTask) {
        tasksLock.lock()
        try {
            tasks.put(taskId, task)
        } finally {
            tasksLock.unlock()
        }
    }

    private fun takeTask(taskId: Int): ScheduledTask? {
        tasksLock.lock()
        try {
            val task = tasks.get(taskId)
            if (task != null) {
                tasks.remove(taskId)
            }
            return task
        } finally {
            tasksLock.unlock()
        }
    }

    private fun checkDependencies(task: ScheduledTask): Boolean {
        if (task.hasGroup()) {
            // The priority is used one-based to index the mapping.
            val res = TaskTypeMap.mapping[task.priority - 1]
            when (res) {
                // Drop the new task when its group already has members.
                1 -> {
                    val pending = getGroupMembers(task.groupId)
                    // Empty sets are removed, so non-null means at least one earlier member of the
                    // group is still registered.
                    if (pending != null) {
                        task.transitionTo(6)
                        // leave finds the stored task, moves it to 7 and unregisters it; the task
                        // is not in the pending set yet at this point.
                        callback.leave(task.serial)
                        return true
                    }
                }
                // Drop the new task while a member of its group has not started.
                2 -> {
                    val pending = getGroupMembers(task.groupId)
                    if (!pending.isNullOrEmpty()) {
                        pending.forEach {
                            val pendingTask = findTask(it)
                            // A state below 5 means the member has not started running.
                            if (pendingTask != null && pendingTask.getState() < 5) {
                                task.transitionTo(6)
                                callback.leave(task.serial)
                                return true
                            }
                        }
                    }
                }
                // Cancel the members of the group that have not started, taking a dispatched one
                // back out of the executor.
                3 -> {
                    val pending = getGroupMembers(task.groupId)
                    if (!pending.isNullOrEmpty()) {
                        pending.forEach {
                            val pendingTask = findTask(it)
                            if (pendingTask != null && pendingTask.getState() < 5) {
                                // cancelTask calls leave, which removes the member from the
                                // pending set; the loop walks the copy from getGroupMembers, so
                                // that removal does not disturb it.
                                cancelTask(pendingTask.serial)
                            }
                        }
                    }
                }
                else -> {
                }
            }
            // Each task that passes its rule joins the pending set, including under rule 3 or an
            // unmatched value, and later arrivals in the group check against it.
            addToPendingGroup(task.groupId, task.serial)
        }
        return false
    }

    private fun getGroupMembers(groupId: Int): List<Int>? {
        pendingGroupsLock.lock()
        return try {
            pendingGroups.get(groupId)?.let {
                // A copy is returned so callers can iterate while other threads add or remove
                // members.
                ArrayList(it)
            }
        } finally {
            pendingGroupsLock.unlock()
        }
    }

    private fun execute(task: ScheduledTask) {
        val stateMachine = task.stateMachine
        // A task whose machine is not IDLE goes to dispatchState instead, which may hold it, pull
        // it back or cancel it.
        if (stateMachine != null && stateMachine.state != ViewStateTracker.ViewState.IdleState.IDLE) {
            return dispatchState(task)
        }
        var runnable = task.owner?.future ?: (task.runnable
                ?: throw NullPointerException("task.runnable() == null && task.taskRunnable() == null"))
        // A plain runnable is wrapped once and written back to task.runnable, so cancelTask,
        // enqueueQueued and removeQueuedTask later find the BusyFutureTask.
        val futureTask = if (runnable is BusyFutureTask<*>) {
            runnable
        } else {
            BusyFutureTask<Unit>(runnable).also {
                task.runnable = it
            }
        }
        prepareRunnable(futureTask, task)
        // Setup runs before the move to 4, so a task refused here is prepared but never handed to
        // the executor.
        if (!task.transitionTo(4)) {
            return
        }
        runNext(task)
    }

    private fun prepareRunnable(futureTask: BusyFutureTask<*>, task: ScheduledTask) {
        val delay = task.delay

        // urgent wins over repeating; the task's delay is used only when neither is set.
        when {
            task.urgent -> {
                futureTask.markUrgent()
            }
            task.repeating -> {
                futureTask.markRepeating()
            }
            else -> {
                futureTask.setDelay(delay.toLong())
            }
        }

        futureTask.cancelOnShutdown = task.cancelOnShutdown
        futureTask.setTaskType(task.taskType)
        futureTask.setSerial(task.serial)
        futureTask.tag = task.tag
    }

    private fun countRunning(groupId: Int): Int {
        runningGroupsLock.lock()
        try {
            return runningGroups.get(groupId)?.size ?: 0
        } finally {
            runningGroupsLock.unlock()
        }
    }

    private fun runNext(task: ScheduledTask) {
        // throttle may return a different task of the same group, the head of its queue, or null
        // when all slots are taken.
        val runnableTask = throttle(task) ?: return
        // Owned tasks are passed to execute; otherwise only a BusyFutureTask runnable is
        // submitted.
        runnableTask.owner?.apply {
            executor.execute(this)
        } ?: runnableTask.runnable?.let {
            if (it is BusyFutureTask<*>) {
                executor.submit(it)
            }
        }
    }

    private fun pollQueue(groupId: Int): ScheduledTask? {
        queuesLock.lock()
        try {
            val queue = queues.get(groupId) ?: return null
            val polled = queue.poll()
            if (queue.isEmpty()) {
                queues.remove(groupId)
            }
            // The polled future is matched to its task by serial; if that task is no longer
            // registered, the entry is discarded and null returned.
            return polled?.run {
                findTask(serial)
            }
        } finally {
            queuesLock.unlock()
        }
    }

    private fun enqueueQueued(task: ScheduledTask) {
        queuesLock.lock()
        try {
            val queue = queues.get(task.groupId) ?: PriorityBlockingQueue<BusyFutureTask<*>>().also {
                queues.put(task.groupId, it)
            }
            val runnableTask = task.owner?.future ?: (task.runnable
                    as? BusyFutureTask<*>)
            ?: throw NullPointerException("task.runnable() == null && task.taskRunnable() == null")
            // The contains check stops a task that passes through throttle twice from being queued
            // twice.
            if (!queue.contains(runnableTask)) {
                queue.add(runnableTask)
            }
        } finally {
            queuesLock.unlock()
        }
    }

    private fun peekQueue(groupId: Int): ScheduledTask? {
        queuesLock.lock()
        try {
            val queue = queues.get(groupId) ?: return null
            val result = queue.peek() ?: return null
            return findTask(result.serial)
        } finally {
            queuesLock.unlock()
        }
    }

    private fun removeQueuedTask(task: ScheduledTask): Boolean {
        // Only SERIAL_BATCH tasks that have a group are ever queued by throttle, so other tasks
        // return false without touching the queues.
        if (task.hasGroup() && task.priority == ScheduledTask.Priority.SERIAL_BATCH) {
            queuesLock.lock()
            try {
                val queue = queues.get(task.groupId) ?: return false
                val runnableTask = task.owner?.future ?: (task.runnable as? BusyFutureTask<*>)
                val result = queue.remove(runnableTask)
                if (queue.isEmpty()) {
                    queues.remove(task.groupId)
                }
                return result
            } finally {
                queuesLock.unlock()
            }
        }
        return false
    }

    private fun throttle(task: ScheduledTask): ScheduledTask? {
        // Tasks of other kinds skip slot counting and are returned unchanged.
        if (task.hasGroup() && task.priority == ScheduledTask.Priority.SERIAL_BATCH) {
            var result: ScheduledTask? = null
            // queuesLock is reentrant, so the nested peekQueue, enqueueQueued and pollQueue calls
            // take it again on the same thread.
            queuesLock.lock()
            try {
                val lastQueued = peekQueue(task.groupId)
                if (lastQueued != null) {
                    // When others are already waiting, the new task joins the queue and only the
                    // head may start. For example, with threadCount 2, one running member and a
                    // queued head, the head is polled and started while the new task waits.
                    enqueueQueued(task)
                    var queued = peekQueue(task.groupId)
                    if (queued != null && countRunning(queued.groupId) < queued.threadCount) {
                        queued = pollQueue(queued.groupId)
                    } else {
                        queued = null
                    }
                    result = queued
                } else {
                    // With an empty queue the task starts at once unless the group already runs
                    // threadCount members; with 2 running and threadCount 2 it is queued.
                    if (countRunning(task.groupId) >= task.threadCount) {
                        enqueueQueued(task)
                        result = null
                    } else {
                        result = task
                    }
                }
                if (result != null) {
                    // The started task claims its slot while queuesLock is still held, so a
                    // concurrent throttle call counts it.
                    runningGroupsLock.lock()
                    try {
                        var running = runningGroups.get(result.groupId)
                        if (running == null) {
                            running = HashSet()
                            runningGroups.put(result.groupId, running)
                        }
                        running.add(result.serial)
                    } finally {
                        runningGroupsLock.unlock()
                    }

                }
            } finally {
                queuesLock.unlock()
            }
            return result
        }
        return task
    }

    /**
     * IDLE resumes a task held at 3 or 4. ACTIVE pulls a dispatched task out of the executor and
     * the queue, and frees its group slot, but leaves it at 4, so a later IDLE refresh runs it.
     * FOCUSED cancels it.
     */
    private fun dispatchState(task: ScheduledTask) {
        // When IDLE, states other than 3 and 4 are left alone.
        if (task.stateMachine?.state == ViewStateTracker.ViewState.IdleState.IDLE) {
            when (task.getState()) {
                3 -> {
                    execute(task)
                }
                4 -> {
                    runNext(task)
                }
            }
        } else if (task.stateMachine?.state == ViewStateTracker.ViewState.ActiveState.ACTIVE) {
            synchronized(lock) {
                if (task.getState() == 4) {
                    // The task is looked up again, so one that leave has already unregistered is
                    // not touched.
                    val pendingTask = findTask(task.serial)
                    if (pendingTask != null) {
                        pendingTask.owner?.future?.apply {
                            executor.remove(this)
                        } ?: pendingTask.runnable?.apply {
                            if (this is BusyFutureTask<*>) {
                                executor.remove(this)
                            }
                        }
                        removeQueuedTask(task)
                        // The slot is freed without calling runNextQueued, so queued members wait
                        // for a later leave before they start.
                        removeRunningTask(task.groupId, task.serial)
                    }
                }
            }
        } else if (task.stateMachine?.state == ViewStateTracker.ViewState.FocusedState.FOCUSED) {
            cancelTask(task.serial)
        }
    }

    class BusyThreadFactory : ThreadFactory {

        companion object {
            /**
             * Shared by all factory instances, so each factory gets its own number in the thread
             * names it creates.
             */
            private val threadCounter = AtomicInteger(1)
        }

        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)
        private val namePrefix: String

        init {
            val name = BusyTasks.getMainThreadName()
            group = ThreadGroup(name)
            group.isDaemon = false
            group.maxPriority = Process.THREAD_PRIORITY_BACKGROUND
            // The first factory names its threads Busy-1-1, Busy-1-2 and so on, and the second
            // starts at Busy-2-1.
            namePrefix = BusyTasks.TAG + "-" + threadCounter.getAndIncrement() + "-"
        }

        override fun newThread(runnable: Runnable): Thread {
            val threadNumber = threadNumber.getAndIncrement()
            val threadWorker = BusyThreadWorker(group, runnable, namePrefix + threadNumber)
            threadWorker.threadNumber = threadNumber
            // Each thread is made non-daemon with normal Java priority whatever it inherits; the
            // lower Android priority is set inside run instead.
            if (threadWorker.isDaemon) {
                threadWorker.isDaemon = false
            }
            if (threadWorker.priority != Thread.NORM_PRIORITY) {
                threadWorker.priority = Thread.NORM_PRIORITY
            }
            return threadWorker
        }

        private class BusyThreadWorker(group: ThreadGroup, runnable: Runnable, name: String) :
                BusyThread(group, runnable, name) {

            override fun run() {
                // Set at the start of run because Process.setThreadPriority applies to the calling
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                super.run()
            }
        }
    }

    /**
     * The stack size argument 0 asks for the platform default.
     */
    open class BusyThread(group: ThreadGroup, runnable: Runnable, name: String) : Thread(group, runnable, name, 0) {

        /**
         * Set by the factory to the number used in the thread's name.
         */
        var threadNumber: Int = 0
        var taskType: ScheduledTask.TaskType? = null
        @JvmField var inAfterExecute: Boolean = false
        var waiter: PriorityTaskQueue.Waiter? = null
    }
}
