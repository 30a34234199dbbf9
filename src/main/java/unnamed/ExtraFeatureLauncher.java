package unnamed;

import android.content.Context;

/**
 * The "extra features" tile of the record-card home (shown with the discover setting): it opens
 * the AI H5 page, where the further features live.
 */
public final class ExtraFeatureLauncher {

    private ExtraFeatureLauncher() {
    }

    public static void launch(Context context) {
        AiH5Launcher.start(context);
    }
}
