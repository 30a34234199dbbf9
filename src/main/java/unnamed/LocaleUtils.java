package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * App-language helpers. setLocale stores the chosen language ("" follows the system) in
 * PrefsCache under "app_language"/"app_country" and applies it to the given context and the
 * application context; getCurrentLocale answers the applied locale.
 */
public class LocaleUtils {
    private static final String KEY_LANGUAGE = "app_language";
    private static final String KEY_COUNTRY = "app_country";

    /** Stores and applies the app language; an empty language follows the system. */
    public static void setLocale(Context context, String language, String country) {
        if (PrefsCache.getInstance().isReady()) {
            PrefsCache.getInstance().putString(KEY_LANGUAGE, language == null ? "" : language);
            PrefsCache.getInstance().putString(KEY_COUNTRY, country == null ? "" : country);
        }
        Locale locale = (language == null || language.isEmpty())
                ? getSystemLocale(context) : new Locale(language, country == null ? "" : country);
        update(context, locale);
        Context app = context == null ? null : context.getApplicationContext();
        if (app != null && app != context) {
            update(app, locale);
        }
        Locale.setDefault(locale);
    }

    /** Applies the locale to the application's resources without storing it. */
    public static void applyLocale(Locale locale) {
        if (locale == null) {
            return;
        }
        Context context = AppContextProvider.getContext();
        if (context != null) {
            update(context, locale);
        }
        Locale.setDefault(locale);
    }

    /** Locale the app's resources currently use. */
    public static Locale getCurrentLocale() {
        Context context = AppContextProvider.getContext();
        if (context != null) {
            LocaleList list = context.getResources().getConfiguration().getLocales();
            if (!list.isEmpty()) {
                return list.get(0);
            }
        }
        return Locale.getDefault();
    }

    /** First locale of the device settings. */
    public static Locale getSystemLocale(Context context) {
        LocaleList list = Resources.getSystem().getConfiguration().getLocales();
        return list.isEmpty() ? Locale.getDefault() : list.get(0);
    }

    public static boolean isChinese(Context context) {
        Locale locale = context == null ? getCurrentLocale()
                : context.getResources().getConfiguration().getLocales().get(0);
        return locale != null && "zh".equals(locale.getLanguage());
    }

    /** Voice wake-up is on by default only for Chinese, the language of the wake-up word. */
    public static boolean defaultVoiceWakeUp() {
        return "zh".equals(getCurrentLocale().getLanguage());
    }

    @SuppressWarnings("deprecation")
    private static void update(Context context, Locale locale) {
        if (context == null) {
            return;
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
