package lannotec;

public interface Throttle {
	boolean tryEnter(int number);
	
	void leave(int number);
}
