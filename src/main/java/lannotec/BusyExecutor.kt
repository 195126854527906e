/*
 * Runs each BusyFutureTask in one of three places, chosen by its kind: a background HandlerThread
 * for logic tasks, the main looper for main tasks, and a WorkerExecutor pool fed by a
 * PriorityTaskQueue for all others. The two looper paths each keep a PriorityBlockingQueue guarded
 * by its own lock, and a message with what 0 makes the handler poll and run a single task. After
 * that task, the matching done-method posts another message while work remains. When a listener is
 * set, it is asked through tryEnter before a task runs and told through leave afterwards, keyed by
 * the task's serial.
 */
package lannotec

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import java.util.concurrent.BlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * threadCount sets the pool's maximum size and the heavy limit, while limit sets the light and
 * medium limits.
 */
class BusyExecutor(
    threadCount: Int,
    limit: Int,
    unit: TimeUnit,
    threadFactory: ThreadFactory
) {

    /**
     * Per-type limits handed to the pool queue through getLimit. They are assigned in init, which
     * runs before the queue can call getLimit.
     */
    private val lightLimit: Int
    private val mediumLimit: Int
    private val heavyLimit: Int

    var listener: Throttle? = null

    /**
     * Releases the listener's hold for a finished task. It does nothing when no listener is set.
     */
    private fun notifyState(taskId: Int) {
        if (listener != null) {
            listener!!.leave(taskId)
        }
    }

    /**
     * A task is refused exactly when tryEnter returns true.
     */
    private fun isRefused(taskId: Int): Boolean {
        // Without a listener every task may run.
        return listener?.tryEnter(taskId) ?: false
    }

    /**
     * Links the pool's hooks to the listener, so that each pooled task is checked before it runs
     * and released after it runs.
     */
    internal inner class BusyPool(
        private val corePoolSize: Int,
        private val tu: TimeUnit,
        private val threadFactory: ThreadFactory,
        maxPoolSize: Int,
        keepAliveTime: TimeUnit,
        queue: BlockingQueue<Runnable>,
        threadFactory1: ThreadFactory
    ) : WorkerExecutor(maxPoolSize, keepAliveTime, queue, threadFactory1) {

        private val keepAlive = (5 * 8).toLong()

        override fun afterExecute(r: Runnable) {
            // The cast requires every Runnable given to the pool to be a BusyFutureTask; any other
            // Runnable throws ClassCastException here.
            notifyState((r as BusyFutureTask<*>).serial)
        }

        override fun isTaskRefused(t: Thread, r: Runnable): Boolean {
            return isRefused((r as BusyFutureTask<*>).serial)
        }
    }

    /**
     * Shared queue for pooled tasks. The adapter maps each task type to an index and to a limit.
     */
    private val queue = PriorityTaskQueue<BusyFutureTask<*>>(object : PriorityTaskQueue.QueueAdapter() {
        // HEAVY maps to 2 and MEDIUM to 1. LIGHT and any other type map to 0.
        override fun getIndex(taskType: ScheduledTask.TaskType): Int {
            return when (taskType) {
                ScheduledTask.TaskType.HEAVY -> 2
                ScheduledTask.TaskType.MEDIUM -> 1
                else -> 0
            }
        }

        // Types other than the three named ones fall back to the light limit.
        override fun getLimit(taskType: ScheduledTask.TaskType): Int {
            return when (taskType) {
                ScheduledTask.TaskType.LIGHT -> lightLimit
                ScheduledTask.TaskType.MEDIUM -> mediumLimit
                ScheduledTask.TaskType.HEAVY -> heavyLimit
                else -> lightLimit
            }
        }
    })

    private val pool: WorkerExecutor


    private val mainLock = Any()
    private val logicLock = Any()

    /**
     * These flags are true only while a handler is inside handleMessage.
     */
    private val logicBusy = AtomicBoolean(false)
    private val mainBusy = AtomicBoolean(false)

    private val logicQueue: BlockingQueue<Runnable>
    private val mainQueue: BlockingQueue<Runnable>

    /**
     * The handler is created lazily, under the same lock that submit and onMainTaskDone hold, so
     * it is built only once.
     */
    private val mainHandlerLazy = lazy(mainLock) {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                var r: Runnable?
                var refused: Boolean
                mainBusy.set(true)
                // Each message takes at most one task. A message that finds the queue empty does
                // nothing.
                r = mainQueue.poll()
                refused = false
                if (r != null) {
                    refused = isMainTaskRefused(r)
                    if (!refused) {
                        try {
                            // The interrupt flag is cleared before and after run, so an interrupt
                            // raised during one task does not carry over to the next task on the
                            // same looper thread.
                            Thread.interrupted()
                            r.run()
                        } catch (e: Throwable) {
                            Thread.interrupted()
                            onMainTaskDone(r)
                            mainBusy.set(false)
                            throw e
                        }
                        Thread.interrupted()
                        onMainTaskDone(r)
                    }
                }
                mainBusy.set(false)
            }
        }
    }

    private val logicHandlerLazy = lazy(logicLock) {
        // The background thread starts on first use and is never quit here.
        val handlerThread = HandlerThread("Busy-Logic", Process.THREAD_PRIORITY_BACKGROUND)
        handlerThread.start()
        object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                var r: Runnable?
                var refused: Boolean
                logicBusy.set(true)
                r = logicQueue.poll()
                refused = false
                if (r != null) {
                    refused = isLogicTaskRefused(r)
                    if (!refused) {
                        try {
                            Thread.interrupted()
                            r.run()
                        } catch (e: Throwable) {
                            Thread.interrupted()
                            onLogicTaskDone(r)
                            logicBusy.set(false)
                            throw e
                        }
                        Thread.interrupted()
                        onLogicTaskDone(r)
                    }
                }
                logicBusy.set(false)
            }
        }
    }

    private val mMainHandler: Handler by mainHandlerLazy
    private val mLogicHandler: Handler by logicHandlerLazy

    init {
        logicQueue = PriorityBlockingQueue()
        mainQueue = PriorityBlockingQueue()
        // The pool's maximum size is a quarter of threadCount, with a floor of 2. For example,
        // threadCount 10 gives max(2, 2) = 2.
        pool = BusyPool(
            threadCount,
            unit,
            threadFactory,
            Math.max(2, threadCount / 4),
            unit,
            queue as BlockingQueue<Runnable>,
            threadFactory
        )

        // Worked example with threadCount 10 and limit 8: heavy is max(2, 8) = 8, light is 8, and
        // medium is (8 * 0.5).toInt() = 4.
        heavyLimit = Math.max(2, threadCount - 2)
        this.lightLimit = limit
        mediumLimit = (limit * 0.5).toInt()
    }

    private fun isMainTaskRefused(r: Runnable): Boolean {
        return isRefused((r as BusyFutureTask<*>).serial)
    }

    private fun isLogicTaskRefused(r: Runnable): Boolean {
        return isRefused((r as BusyFutureTask<*>).serial)
    }

    private fun onMainTaskDone(r: Runnable) {
        notifyState((r as BusyFutureTask<*>).serial)
        synchronized(mainLock) {
            // When the queue is empty, pending wake-ups are dropped. Otherwise a single wake-up is
            // posted if none is pending, so the next task runs in a later message.
            if (mainQueue.isEmpty()) {
                mMainHandler.removeMessages(0)
            } else if (!mMainHandler.hasMessages(0)) {
                mMainHandler.sendMessage(mMainHandler.obtainMessage(0, null))
            }
        }
    }

    private fun onLogicTaskDone(r: Runnable) {
        notifyState((r as BusyFutureTask<*>).serial)
        synchronized(logicLock) {
            if (logicQueue.isEmpty()) {
                mLogicHandler.removeMessages(0)
            } else if (!mLogicHandler.hasMessages(0)) {
                mLogicHandler.sendMessage(mLogicHandler.obtainMessage(0, null))
            }
        }
    }

    /**
     * Runs the command synchronously when called on the main thread. From any other thread, it
     * resubmits itself through BusyTasks.submitCallable. On the main-thread path, the listener is
     * released by command.state, not by a serial.
     */
    fun execute(command: BusyCommand<*, *, *>) {
        if (BusyTasks.isMainThread()) {
            // The command's own future runs here and its value is kept; a cancelled one has none.
            command.future.run()
            if (!command.future.isCancelled) command.result = command.future.get()
            notifyState(command.state)
        } else {
            BusyTasks.submitCallable {
                execute(command)
            }
        }

    }

    /**
     * Every branch returns true. Each looper add posts its own message, so several messages can be
     * pending at the same time.
     */
    fun submit(command: BusyFutureTask<*>): Boolean {
        if (command.isLogicTask()) {
            synchronized(logicLock) {
                logicQueue.add(command)
                mLogicHandler.sendMessage(mLogicHandler.obtainMessage(0, null))
            }
            return true
        } else if (command.isMainTask()) {
            synchronized(mainLock) {
                mainQueue.add(command)
                mMainHandler.sendMessage(mMainHandler.obtainMessage(0, null))
            }
            return true
        } else {
            // Tasks that are neither logic nor main tasks go to the pool. The pool checks them
            // with isTaskRefused and releases them in afterExecute.
            pool.execute(command)
            return true
        }
    }

    /**
     * A logic or main task that is not found in its own queue is then looked for in the pool.
     */
    fun remove(task: Runnable): Boolean {
        var removed = false
        val futureTask = task as BusyFutureTask<*>
        if (futureTask.isLogicTask()) {
            removed = logicQueue.remove(task)
            if (removed)
                return removed
        } else if (futureTask.isMainTask()) {
            removed = mainQueue.remove(task)
            if (removed)
                return removed
        }
        removed = pool.remove(task)
        return removed
    }

    companion object
}
