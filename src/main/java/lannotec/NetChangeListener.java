package lannotec;

public interface NetChangeListener {
    /**
     * Called by NetChangeDispatcher with the new network type.
     */
    void onNetChange(String netType);
}
