/*
 * Runnable that stores a u instance and a status code, and when run passes both to the static
 * method u.C.
 */
package unnamed;

import com.google.android.gms.common.api.internal.u;

public final class DelayedCallbackTask implements Runnable {
    public final u task;
    public final int statusCode;
    public DelayedCallbackTask(u task, int statusCode) {
        this.task = task;
        this.statusCode = statusCode;
    }
    @Override
    public final void run() {
        u.C(task,statusCode);
    }
}
