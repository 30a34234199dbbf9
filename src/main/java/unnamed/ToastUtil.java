/*
 * Uses the application context when there is one, so any context may be passed.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short toast, from any thread.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void show(Context context, CharSequence text) {
        // A null context or text shows nothing.
        if (context == null || text == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Off the main thread, the same toast is posted to MainThreadHandler and shown later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        } else {
            MainThreadHandler.getInstance().post(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
        }
    }
}
