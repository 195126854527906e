/*
 * Adapts a Kotlin no-argument function to Runnable, discarding its result.
 */
package lannotec;

import kotlin.jvm.functions.Function0;

final class TaskAdapter implements Runnable {
    final Function0 func;

    TaskAdapter(Function0 func) {
        this.func = func;
    }

    @Override
    public final void run() {
        this.func.invoke();
    }
}
