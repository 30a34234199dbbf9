package unnamed;

import android.text.TextUtils;

/**
 * String helpers of the module.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True when both language codes (or strings) are equal; two nulls count as equal. */
    public static boolean isSame(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * A pair in which one side is {@code special} (e.g. "cn_tibetan") is allowed only when the
     * other side is {@code required} (e.g. "cn"); every pair without {@code special} is allowed.
     */
    public static boolean isPairAllowed(String src, String out, String special, String required) {
        if (TextUtils.equals(src, special)) return TextUtils.equals(out, required);
        if (TextUtils.equals(out, special)) return TextUtils.equals(src, required);
        return true;
    }

    /** The digits of the text, in order (e.g. a spoken phone number); "" for null. */
    public static String extractNumber(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Recognised text without surrounding blanks; "" when it holds no letter or digit (only
     * punctuation or blanks), so callers drop it.
     */
    public static String clean(String text) {
        if (text == null) return "";
        String t = text.trim();
        for (int i = 0; i < t.length(); i++) {
            if (Character.isLetterOrDigit(t.codePointAt(i))) return t;
        }
        return "";
    }
}
