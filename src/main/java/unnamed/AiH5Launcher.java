package unnamed;

import android.app.Activity;
import android.content.Context;

import com.selviro.ai.FeatureAi;
import com.selviro.ai.ui.WebActivity;

/**
 * Opens the DeepSeek H5 page (FeatureAi.getDeepSeekUrl for the current device) in WebActivity,
 * only when the host enabled it (setShowDeepSeek) and not again while it is the top screen.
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
        if (!AppSettings.getInstance().isShowDeepSeek()) {
            Logger.d(TAG, "H5 page not enabled");
            return;
        }
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (top instanceof WebActivity && isH5Url(top.getIntent().getStringExtra("url"))) {
            Logger.d(TAG, "H5 page already open");
            return;
        }
        String url = FeatureAi.getInstance().getDeepSeekUrl(FeatureAi.getInstance().getDeviceId());
        Navigator.openWebPage(context, null, url, true);
    }

    /** True for a URL built from the DeepSeek link (the part before its first placeholder). */
    private static boolean isH5Url(String url) {
        String link = AppSettings.getInstance().getDeepSeekLink();
        int cut = link == null ? -1 : link.indexOf("%s");
        return url != null && cut > 0 && url.startsWith(link.substring(0, cut));
    }
}
