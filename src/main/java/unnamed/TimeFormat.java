package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Time texts: elapsed time as mm:ss (H:mm:ss from one hour on) and a time stamp for file names.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Elapsed milliseconds as "mm:ss", or "H:mm:ss" from one hour on; e.g. 65000 → "01:05". */
    public static String formatDuration(long millis) {
        long total = Math.max(0L, millis) / 1000L;
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long s = total % 60L;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** A wall-clock time (ms since the epoch) as "yyyyMMdd_HHmmss", for file names and titles. */
    public static String formatFileName(long timeMillis) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(timeMillis));
    }
}
