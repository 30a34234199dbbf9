package unnamed;

import android.content.Context;

import com.selviro.ai.ui.SettingsActivity;

/**
 * Pages of the home screen: the wake-word setting and the sleep-music address.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** Opens the settings screen, where the voice wake-up (wake word) is switched. */
    public static void openWakeWordSetting(Context context) {
        Navigator.start(context, SettingsActivity.class);
    }

    /** The sleep-music page, on the module's service host (ServerHost). */
    public static String getSleepMusicUrl(Context context) {
        String host = ServerHost.getHost();
        return StringUtils.isEmpty(host) ? "" : "https://" + host + "/sleep_music";
    }
}
