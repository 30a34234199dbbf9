package unnamed;

import android.content.Context;
import android.content.Intent;

import com.selviro.ai.ui.SettingsActivity;
import com.selviro.ai.ui.WebActivity;

/**
 * Opens pages from the home screen.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** Opens the settings screen, where the voice wake-up (wake word) is switched. */
    public static void openWakeWordSetting(Context context) {
        Navigator.start(context, SettingsActivity.class);
    }

    /** Opens the url in WebActivity; dayAndNight makes the page follow the night mode. */
    public static void openWebPage(Context context, String title, String url, boolean dayAndNight) {
        if (context == null || StringUtils.isEmpty(url)) return;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("is_day_and_night", dayAndNight);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The sleep-music page, on the module's service host (ServerHost). */
    public static String getSleepMusicUrl(Context context) {
        String host = ServerHost.getHost();
        return StringUtils.isEmpty(host) ? "" : "https://" + host + "/sleep_music";
    }
}
