/*
 * Looks up a group mode by priority level.
 */
package lannotec

/**
 * Group mode for each priority level, indexed by level - 1: 0 none, 1 drop the new task when the
 * group has members, 2 drop it while a member has not started, 3 cancel the members that have not
 * started. SERIAL_BATCH (level 5) is queued by BusyTasks.throttle instead.
 */
object TaskTypeMap {
    /**
     * Level 3 reads index 2 and gets mode 2; level 5 reads index 4 and gets 0.
     */
    val mapping = intArrayOf(0, 1, 2, 3, 0)
}
