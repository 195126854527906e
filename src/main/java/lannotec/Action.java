package lannotec;

import kotlin.jvm.functions.Function0;

/**
 * A block without arguments; as a Function0 it can be handed to BusyTasks and ScheduledTask.
 */
@SuppressWarnings("rawtypes")
public interface Action extends Function0 {
}
