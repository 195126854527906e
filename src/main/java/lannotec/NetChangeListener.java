package lannotec;

public interface NetChangeListener {
    /**
     * Called by NetChangeDispatcher with the new network class string.
     */
    void onNetChange(String netClz);
}
