/*
 * Callbacks that PageEventDispatcher delivers to each live registered page listener.
 */
package lannotec;

public interface PageLifecycleListener {
    void onPause();

    void onResume();

    void onPageScroll(int pagerPosition, int viewPosition);
}
