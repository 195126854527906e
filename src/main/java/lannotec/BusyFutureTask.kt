/*
 * Wraps a Runnable as a FutureTask whose get returns null, and makes tasks comparable so a
 * priority queue orders them by rank, then delay, then creation order. Rank and delay are set
 * after construction through markUrgent, markRepeating and setDelay. taskType, serial,
 * cancelOnShutdown and tag are plain data; this class reads only taskType, in its two type checks.
 */
package lannotec

import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicLong

/**
 * The future the executors queue. It carries its task's type and serial; queues order urgent
 * tasks first, repeating ones last, the rest by their delay, and equal ones first in, first out.
 */
class BusyFutureTask<V>(runnable: Runnable) : FutureTask<V>(runnable, null), Comparable<BusyFutureTask<*>> {

    @JvmField var taskType: ScheduledTask.TaskType = ScheduledTask.TaskType.LIGHT
    @JvmField var serial: Int = 0
    @JvmField var cancelOnShutdown: Boolean = false
    @JvmField var tag: String? = null

    private var rank = RANK_NORMAL
    private var delay = 0L
    /**
     * Taken from a counter shared by all instances, so tasks of equal rank and delay fall back to
     * construction order, not enqueue order.
     */
    private val sequence = counter.getAndIncrement()

    fun setTaskType(type: ScheduledTask.TaskType) {
        taskType = type
    }

    fun setSerial(serial: Int) {
        this.serial = serial
    }

    fun isLogicTask(): Boolean = taskType == ScheduledTask.TaskType.LOGIC

    fun isMainTask(): Boolean = taskType == ScheduledTask.TaskType.MAIN

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun markUrgent() {
        rank = RANK_URGENT
    }

    fun markRepeating() {
        rank = RANK_REPEATING
    }

    override fun compareTo(other: BusyFutureTask<*>): Int = when {
        // Rank beats delay: a repeating task with delay 0 sorts after a normal one with delay
        // 5000.
        rank != other.rank -> rank.compareTo(other.rank)
        delay != other.delay -> delay.compareTo(other.delay)
        else -> sequence.compareTo(other.sequence)
    }

    private companion object {
        const val RANK_URGENT = 0
        const val RANK_NORMAL = 1
        const val RANK_REPEATING = 2
        val counter = AtomicLong()
    }
}
