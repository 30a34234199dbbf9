// Log2's default printer: writes to android.util.Log under the tag "Log2".
package unnamed;

import android.util.Log;

public class DefaultLogPrinter implements LogPrinter {
    /**
     * Every message shares this one tag, so filtering logcat by "Log2" shows all levels.
     */
    public static final String TAG = "Log2";

    @Override
    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void debug(String msg, Throwable tr) {
        Log.d(TAG, msg, tr);
    }

    @Override
    public void info(String msg) {
        Log.i(TAG, msg);
    }

    @Override
    public void info(String msg, Throwable tr) {
        Log.i(TAG, msg, tr);
    }

    /**
     * Errors are written only together with a Throwable, while debug and info take either form.
     */
    @Override
    public void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
