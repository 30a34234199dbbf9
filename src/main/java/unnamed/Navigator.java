/*
 * Builds explicit Intents for the module's activities and starts them from the given context. A
 * null context, a null target or an empty url opens nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selviro.ai.ui.LoginActivity;
import com.selviro.ai.ui.WebActivity;

/**
 * Opens the module's screens.
 */
public final class Navigator {

    private Navigator() {
    }

    public static void start(Context context, Class<?> activityClass) {
        if (context == null || activityClass == null) return;
        Intent intent = new Intent(context, activityClass);
        // Starting an activity from a non-Activity context, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added only in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the login screen. */
    public static void startLogin(Context context) {
        start(context, LoginActivity.class);
    }

    /** Opens the url in WebActivity under the title; dayAndNight makes the page follow the night mode. */
    public static void openWebPage(Context context, String title, String url, boolean dayAndNight) {
        // Returns without opening anything when StringUtils.isEmpty reports the url empty; a null
        // title is passed on as it is.
        if (context == null || StringUtils.isEmpty(url)) return;
        Intent intent = new Intent(context, WebActivity.class);
        // The extras travel under fixed string keys: title, url and the night-mode flag.
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("is_day_and_night", dayAndNight);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
