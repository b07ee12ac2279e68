/*
 * Holds one listener in a singleton and forwards the background signal to it. setListener replaces
 * any earlier listener, and signals are dropped while none is set.
 */
package co.solvania.proximity;

/**
 * Passes the app going to the background on to one listener (the service in foreground-only mode).
 */
class ForegroundManager {

    private static final ForegroundManager INSTANCE = new ForegroundManager();

    private ForegroundListener listener;

    static ForegroundManager getInstance() {
        return INSTANCE;
    }

    void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    void onAppWentToBackground() {
        if (listener != null) {
            listener.onAppWentToBackground();
        }
    }

    interface ForegroundListener {
        void onAppWentToBackground();
    }
}
