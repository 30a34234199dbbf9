package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selviro.ai.FeatureAi;

/**
 * Opens the DeepSeek H5 page (FeatureAi.getDeepSeekUrl for the current device) in the browser.
 */
public final class AiH5Launcher {

    public static final String TAG = "AiH5Launcher";

    private AiH5Launcher() {
    }

    public static void start(Context context) {
        if (context == null) {
            Logger.e(TAG, "Not init");
            return;
        }
        String url = FeatureAi.getInstance().getDeepSeekUrl(FeatureAi.getInstance().getDeviceId());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.e(TAG, "no browser: " + e.getMessage());
        }
    }
}
