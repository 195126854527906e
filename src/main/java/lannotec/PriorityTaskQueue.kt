package lannotec

import android.util.SparseArray
import lannotec.BusyTasks.BusyThread
import lannotec.ScheduledTask.TaskType
import java.util.AbstractQueue
import java.util.NoSuchElementException
import java.util.concurrent.BlockingQueue
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A priority queue that supports capacity tracking based on task type.
 *
 * @param adapter an adapter that maps task types to queue indices and capacity limits
 */
class PriorityTaskQueue<E : BusyFutureTask<*>>(
    private val adapter: QueueAdapter
) : AbstractQueue<E>(), BlockingQueue<E> {

    /**
     * Index 0..2 comes from adapter.getIndex; enqueue rejects any other index, so the adapter must
     * map every task type into this range.
     */
    private val queues = List(3) { PriorityBlockingQueue<E>() }
    // Worker threads waiting for a task, ordered by thread number.
    private val waiters = PriorityBlockingQueue<Waiter>()
    // Waiters that have been signalled but have not woken up yet.
    private val signaledWaiters = SparseArray<Waiter>()
    private val lock = ReentrantLock()

    /**
     * Tasks of each type currently held by worker threads: incremented when a thread takes a task
     * and decremented when that thread next calls take or timed poll.
     */
    private val lightCount = AtomicInteger(0)
    private val mediumCount = AtomicInteger(0)
    private val heavyCount = AtomicInteger(0)

    override fun offer(e: E): Boolean = enqueue(e)

    override fun offer(e: E, timeout: Long, unit: TimeUnit?): Boolean = enqueue(e)

    /**
     * Enqueues a new task and wakes a waiting worker if its type has capacity.
     *
     * @param task the task to enqueue
     * @return true always
     */
    private fun enqueue(task: E): Boolean {
        lock.withLock {
            val index = adapter.getIndex(task.taskType)
            // Throws IllegalStateException before the task is stored.
            if (index !in 0 until 3) error("index $index out of 0..2")
            queues[index].offer(task)

            // A waiter is only woken if the new task's type is under its limit and the enqueuing
            // thread is not a BusyThread inside afterExecute. Otherwise the task stays queued until
            // some waiter wakes for another reason.
            if (hasCapacity(task.taskType)
                && (Thread.currentThread() as? BusyThread)?.inAfterExecute != true
            ) {
                // Waiters are ordered by thread number, so the lowest-numbered waiting thread is
                // woken. It is kept in signaledWaiters until it wakes, so canAccept does not count
                // it as idle.
                waiters.poll()?.let {
                    signaledWaiters.put(it.threadNumber, it)
                    it.condition.signal()
                }
            }
            // Never rejects a task, which matches remainingCapacity returning Int.MAX_VALUE.
            return true
        }
    }

    override fun peek(): E? = peekBest()

    override fun poll(): E? = pollSafely()

    override fun poll(timeout: Long, unit: TimeUnit): E? = pollTimed(timeout, unit)

    @Throws(InterruptedException::class)
    override fun put(e: E) {
        enqueue(e)
    }

    @Throws(InterruptedException::class)
    override fun take(): E? = takeBlocking()

    private fun takeBlocking(): E? {
        // Threads that are not BusyThread get null at once and never wait.
        val thread = Thread.currentThread() as? BusyThread ?: return null

        var task: E? = null
        lock.lockInterruptibly()
        try {
            // Releases the type slot of this thread's previous task before choosing the next one,
            // so each thread holds at most one counted task.
            thread.taskType?.let { old ->
                decrementCount(old)
                thread.taskType = null
            }
            val waiter = waiterFor(thread)
            // Re-checks after every wake-up, because another thread may have taken the task,
            // capacity may have filled, or the wake-up may be spurious.
            while (pollBest().also { task = it } == null) {
                waiters.put(waiter)
                try {
                    waiter.condition.await()
                } finally {
                    // Cleared on every wake-up, whether or not this waiter was signalled, and
                    // when the wait is interrupted.
                    waiters.remove(waiter)
                    signaledWaiters.remove(waiter.threadNumber)
                }
            }
            // The type stays counted against its limit until this thread asks for another task.
            task?.let {
                incrementCount(it.taskType)
                thread.taskType = it.taskType
            }
        } finally {
            lock.unlock()
        }
        return task
    }

    override fun remainingCapacity(): Int = Integer.MAX_VALUE

    override fun remove(element: E): Boolean = removeElement(element)

    private fun removeElement(element: E): Boolean = lock.withLock {
        queues.find { it.remove(element) } != null
    }

    override val size: Int
        get() = totalSize()

    /**
     * Returns the total number of tasks across all task types.
     *
     * @return total task count
     */
    private fun totalSize(): Int {
        var total = 0
        lock.withLock {
            queues.forEach { queue ->
                total += queue.size
            }
        }
        return total
    }

    override fun drainTo(c: MutableCollection<in E>): Int {
        return drainTo(c, Int.MAX_VALUE)
    }

    override fun drainTo(c: MutableCollection<in E>, maxElements: Int): Int {
        if (c === this) throw IllegalArgumentException()
        if (maxElements <= 0) return 0
        lock.withLock {
            var transferred = 0
            // totalSize locks again; ReentrantLock lets the holding thread re-enter.
            val total = totalSize()
            val toDrain = minOf(total, maxElements)
            while (transferred < toDrain) {
                @Suppress("UNCHECKED_CAST")
                // Types at their limit are drained too, from the first queue that still holds any.
                c.add((pollBest() ?: queues.first { it.isNotEmpty() }.poll()) as E)
                transferred++
            }
            return transferred
        }
    }

    override fun contains(element: E): Boolean = containsElement(element)

    private fun containsElement(element: E): Boolean = lock.withLock {
        queues.find { it.contains(element) } != null
    }

    override fun clear() {
        lock.withLock {
            queues.forEach(PriorityBlockingQueue<E>::clear)
        }
    }

    override fun iterator(): MutableIterator<E> {
        // Copies the queues as they are now, in queue index order rather than priority order.
        // Later changes are not seen by the iterator.
        val snapshot = ArrayList<Any?>(size).apply {
            queues.forEach { addAll(it) }
        }.toTypedArray()
        return SnapshotIterator(snapshot)
    }

    private inner class SnapshotIterator(
        private val items: Array<Any?>
    ) : MutableIterator<E> {
        private var index = 0
        private var lastReturned = -1

        override fun hasNext(): Boolean = index < items.size

        override fun next(): E {
            if (index >= items.size) throw NoSuchElementException()
            lastReturned = index
            @Suppress("UNCHECKED_CAST")
            return items[index++] as E
        }

        override fun remove() {
            if (lastReturned < 0) throw IllegalStateException()
            // Removes the element from the live queue; the snapshot itself is unchanged.
            removeFromIterator(this@PriorityTaskQueue, items[lastReturned])
            lastReturned = -1
        }
    }

    override fun toArray(): Array<Any?> {
        val result = ArrayList<Any?>(size).apply {
            queues.forEach { addAll(it) }
        }
        return result.toTypedArray()
    }

    override fun toString(): String {
        return StringBuffer().apply {
            queues.forEach { append(it.toString()) }
        }.toString()
    }

    /**
     * Checks whether a task type has available capacity given its current running count.
     *
     * @param type the task type
     * @return true if more tasks of this type can be accepted
     */
    private fun hasCapacity(type: TaskType): Boolean {
        return counterFor(type).get() < adapter.getLimit(type)
    }

    fun canAccept(currentCount: Int, type: TaskType): Boolean {
        lock.withLock {
            // True only when no worker waits idle (signalled ones have left waiters already),
            // currentCount is under the type's limit, and the running count of that type is under
            // the limit.
            return waiters.isEmpty()
                    && currentCount < adapter.getLimit(type)
                    && hasCapacity(type)
        }
    }

    /**
     * Removes and returns the highest priority task whose type still has available capacity.
     */
    private fun pollBest(): E? {
        // Caller must hold the lock. Only each queue's head is examined. Heads whose type is at
        // its limit are skipped, and the smallest remaining head wins. On a tie the lower queue
        // index wins, because the comparison is strict.
        var found: E? = null
        var bestIndex = -1
        queues.forEachIndexed { index, queue ->
            val candidate = queue.peek()?.takeIf { hasCapacity(it.taskType) }
            if (candidate != null) {
                found = found?.let { current ->
                    if (candidate < current) {
                        bestIndex = index
                        candidate
                    } else current
                } ?: candidate.also { bestIndex = index }
            }
        }
        return if (bestIndex >= 0) queues[bestIndex].poll() else null
    }

    /**
     * Returns the highest priority task across all queues without removing it.
     *
     * @return best task or null if none
     */
    private fun peekBest(): E? {
        // Ignores capacity, so this may return a task that pollBest would skip.
        var best: E? = null
        lock.withLock {
            for (queue in queues) {
                val peek = queue.peek() ?: continue
                best = best?.let { current ->
                    if (peek < current) peek else current
                } ?: peek
            }
        }
        return best
    }

    /**
     * Polls the best available task while holding the lock.
     *
     * @return the task or null if none
     */
    private fun pollSafely(): E? {
        lock.withLock {
            return pollBest()
        }
    }

    /**
     * Polls with timeout.
     *
     * @param timeout timeout duration
     * @param unit time unit
     * @return polled task or null
     */
    private fun pollTimed(timeout: Long, unit: TimeUnit): E? {
        val thread = Thread.currentThread() as? BusyThread ?: return null

        var task: E? = null
        var timeoutNs = unit.toNanos(timeout)

        lock.lockInterruptibly()
        try {
            thread.taskType?.let { old ->
                decrementCount(old)
                thread.taskType = null
            }
            val waiter = waiterFor(thread)
            // awaitNanos returns the time left. A timeout of zero or less gives one poll attempt
            // with no wait.
            while ((pollBest().also { task = it } == null) && timeoutNs > 0L) {
                waiters.put(waiter)
                try {
                    timeoutNs = waiter.condition.awaitNanos(timeoutNs)
                } finally {
                    waiters.remove(waiter)
                    signaledWaiters.remove(waiter.threadNumber)
                }
            }
            task?.let {
                incrementCount(it.taskType)
                thread.taskType = it.taskType
            }
            return task
        } finally {
            lock.unlock()
        }
    }

    /**
     * Increments and returns the counter for a given task type.
     */
    private fun incrementCount(type: TaskType): Int {
        return counterFor(type).incrementAndGet()
    }

    /**
     * Decrements and returns the counter for a given task type.
     */
    private fun decrementCount(type: TaskType): Int {
        return counterFor(type).decrementAndGet()
    }

    /**
     * Returns the atomic counter associated with a task type.
     */
    private fun counterFor(type: TaskType): AtomicInteger {
        return when (type) {
            TaskType.LIGHT -> lightCount
            TaskType.MEDIUM -> mediumCount
            TaskType.HEAVY -> heavyCount
            else -> lightCount
        }
    }

    /**
     * Retrieves or creates a Waiter instance for a thread.
     */
    private fun waiterFor(thread: BusyThread): Waiter {
        // Cached on the thread, so each thread reuses one waiter whose condition belongs to this
        // lock; await therefore releases the lock while waiting.
        return thread.waiter ?: run {
            val threadNumber = thread.threadNumber
            val condition = lock.newCondition()
            Waiter(threadNumber, condition).also {
                thread.waiter = it
            }
        }
    }

    abstract class QueueAdapter {
        abstract fun getIndex(type: TaskType): Int

        abstract fun getLimit(type: TaskType): Int
    }

    /**
     * The thread number is also the key in signaledWaiters, so two waiters with the same number
     * would overwrite each other there.
     */
    class Waiter(
        val threadNumber: Int,
        val condition: Condition
    ) : Comparable<Waiter> {

        override fun compareTo(other: Waiter): Int {
            return threadNumber - other.threadNumber
        }
    }

    companion object {
        /**
         * Removes an element returned by the snapshot iterator from the queue.
         */
        fun <E : BusyFutureTask<*>> removeFromIterator(
            queue: PriorityTaskQueue<E>,
            obj: Any?
        ) {
            @Suppress("UNCHECKED_CAST")
            queue.remove(obj as E)
        }
    }
}
