package lannotec;

/**
 * Called by notifyScrollListeners with the current and previous y.
 */
public interface PageScrollListener {
    void onScroll(int i, int j);
}
