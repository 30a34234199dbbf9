package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selviro.ai.ui.LoginActivity;

/**
 * Opens the module's screens.
 */
public final class Navigator {

    private Navigator() {
    }

    public static void start(Context context, Class<?> activityClass) {
        if (context == null || activityClass == null) return;
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the login screen. */
    public static void startLogin(Context context) {
        start(context, LoginActivity.class);
    }
}
