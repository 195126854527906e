/*
 * Pairs a boolean tryEnter with a leave, both keyed by task id.
 */
package lannotec;

public interface Throttle {
	boolean tryEnter(int taskId);
	
	void leave(int taskId);
}
