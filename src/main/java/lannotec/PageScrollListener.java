package lannotec;

/**
 * Called by notifyScrollListeners with the pager and view position of the card that starts.
 */
public interface PageScrollListener {
    void onScroll(int pagerPosition, int viewPosition);
}
