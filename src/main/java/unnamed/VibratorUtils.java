/*
 * Static helpers that vibrate for a duration or by an on/off pattern, or cancel vibration, all
 * through one cached Vibrator; each returns silently when no Vibrator is available.
 */
package unnamed;

import androidx.annotation.RequiresPermission;

import android.os.Vibrator;

public final class VibratorUtils {

    public static Vibrator sVibrator;

    public VibratorUtils() {
        // Static use only; any instantiation throws.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Vibrate.
     *
     * @param milliseconds The number of milliseconds to vibrate.
     */
    @RequiresPermission("android.permission.VIBRATE")
    public static void vibrate(long milliseconds) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) return;
        vibrator.vibrate(milliseconds);
    }

    /**
     * Vibrate.
     *
     * @param pattern An array of longs of times for which to turn the vibrator on or off,
     *                starting with turning it off.
     * @param repeat  The index into pattern at which to repeat, or -1 if you don't want to repeat.
     */
    @RequiresPermission("android.permission.VIBRATE")
    public static void vibratePattern(long[] pattern, int repeat) {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) return;
        vibrator.vibrate(pattern, repeat);
    }

    /**
     * Cancel vibrate.
     */
    @RequiresPermission("android.permission.VIBRATE")
    public static void cancel() {
        Vibrator vibrator = getVibrator();
        if (vibrator == null) return;
        vibrator.cancel();
    }

    public static Vibrator getVibrator() {
        // Fetched lazily on first use and kept in the static field; if the lookup yields null, the
        // field stays null and the next call tries again. There is no locking, so concurrent first
        // calls may each fetch it.
        if (sVibrator == null) {
            sVibrator = (Vibrator) com.blankj.utilcode.util.Utils.getApp().getSystemService("vibrator");
        }
        return sVibrator;
    }
}
