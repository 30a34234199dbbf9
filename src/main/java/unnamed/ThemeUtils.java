package unnamed;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Day/night theme helpers.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Sets the app's night mode: -1 follows the system, 1 is always day, 2 always night (the
     * AppCompatDelegate MODE_NIGHT_* values).
     */
    public static void setNightMode(int mode) {
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** True when the context's configuration is in night (dark) mode. */
    public static boolean isDarkMode(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }
}
