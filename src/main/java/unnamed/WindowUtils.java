package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window (system bar) helpers.
 */
public final class WindowUtils {

    private WindowUtils() {
    }

    /**
     * Plain system bars for a page with its own title bar: status bar in the window background
     * colour of the theme (white by day, black at night) with icons readable on it.
     */
    public static void setup(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        boolean night = ThemeUtils.isDarkMode(activity);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(night ? Color.BLACK : Color.WHITE);
        setLightMode(window, !night);
    }

    /** Lays the content out behind transparent status and navigation bars. */
    @SuppressWarnings("deprecation")
    public static void setImmersive(Window window) {
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** Dark system-bar icons (for a light background) when light is true, light icons otherwise. */
    @SuppressWarnings("deprecation")
    public static void setLightMode(Window window, boolean light) {
        if (window == null) return;
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(light ? (flags | lightFlags) : (flags & ~lightFlags));
    }
}
