/*
 * Process-wide singleton that queues Runnables on the main thread through one shared Handler.
 * Callers on any thread use post or postDelayed, and remove cancels work that is still pending.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread.
 */
public final class MainThreadHandler {

    private static final MainThreadHandler INSTANCE = new MainThreadHandler();

    /**
     * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MainThreadHandler() {
    }

    public static MainThreadHandler getInstance() {
        return INSTANCE;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void remove(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
