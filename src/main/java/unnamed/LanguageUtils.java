package unnamed;

import java.util.Locale;

/** Static helpers for language codes (pairs are checked by StringUtils.isPairAllowed). */
public class LanguageUtils {

    /** Language of the app's current locale as a tag, e.g. "zh-CN" or "en". */
    public static String getLanguage() {
        Locale locale = LocaleUtils.getCurrentLocale();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
