package unnamed;

import java.util.Locale;

/** Static helpers for comparing language codes. */
public class LanguageUtils {

    /** Null-safe equality of two codes. */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when both codes name the same language (case is ignored; null never matches). */
    public static boolean isSameLanguage(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * A pair that includes the restricted language may only pair it with partner. For example with
     * ("cn_tibetan", "cn"): cn_tibetan→cn is allowed, cn_tibetan→en is not, en→fr is.
     */
    public static boolean isPairAllowed(String src, String out, String restricted, String partner) {
        if (isEqual(src, restricted)) {
            return isEqual(out, partner);
        }
        if (isEqual(out, restricted)) {
            return isEqual(src, partner);
        }
        return true;
    }

    /** Language of the app's current locale as a tag, e.g. "zh-CN" or "en". */
    public static String getLanguage() {
        Locale locale = LocaleUtils.getCurrentLocale();
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
