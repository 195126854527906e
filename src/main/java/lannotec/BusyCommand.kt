/*
 * Holds only shared state, and the type parameters are unused here. cancelled is atomic, so
 * another thread can flip it. Reading future before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package lannotec

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Work that owns its future; BusyTasks cancels it through [cancelled] and [future], and the
 * executor stores its [result] and reports its [state] when it is done.
 */
abstract class BusyCommand<P, Q, R> {
    val cancelled = AtomicBoolean(false)
    lateinit var future: BusyFutureTask<*>
    var result: Any? = null
    var state: Int = 0

    class Result {
        var result: Any? = null
    }
}
