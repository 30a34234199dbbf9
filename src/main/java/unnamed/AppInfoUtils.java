package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.selviro.ai.R;
import com.selviro.ai.ui.FeedbackActivity;

import java.util.Locale;
import java.util.Map;

/**
 * App name and version, and the legal and feedback pages. The page addresses are the ones the host
 * app gives per language code: user agreement (FeatureAi.addAgreementUrl), privacy policy
 * (FeatureAi.addPolicyUrl) and the licence (activation) agreement (FeatureAi.addActiveAgreementUrl).
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }

    public static void openUserAgreement(Context context) {
        Navigator.openWebPage(context, context.getString(R.string.uibase_user_agreement),
                urlFor(AppSettings.getInstance().serviceUrls), true);
    }

    public static void openPrivacyPolicy(Context context) {
        Navigator.openWebPage(context, context.getString(R.string.uibase_privacy_policy),
                urlFor(AppSettings.getInstance().policyUrls), true);
    }

    public static void openLicense(Context context) {
        Navigator.openWebPage(context, context.getString(R.string.foundation_license_agreement),
                urlFor(AppSettings.getInstance().helpUrls), true);
    }

    public static void openFeedback(Context context) {
        Navigator.start(context, FeedbackActivity.class);
    }

    /**
     * The address for the current language: by language tag ("zh-CN"), then by language ("zh"),
     * else the only address given.
     */
    private static String urlFor(Map<String, String> urls) {
        Locale locale = AppSettings.getInstance().getLocale();
        if (locale == null) locale = Locale.getDefault();
        String url = urls.get(locale.toLanguageTag());
        if (StringUtils.isEmpty(url)) url = urls.get(locale.getLanguage());
        if (StringUtils.isEmpty(url) && urls.size() == 1) url = urls.values().iterator().next();
        return url == null ? "" : url;
    }
}
