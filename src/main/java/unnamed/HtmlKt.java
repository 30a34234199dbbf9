/*
 * Provides static conversions between HTML strings and Spanned text by delegating to HtmlCompat.fromHtml
 * and HtmlCompat.toHtml. The Default variants take a bit mask that says which arguments to replace with
 * defaults, and they ignore the trailing Object.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import android.text.Html;
import android.text.Spanned;

public final class HtmlKt {

    /**
     * Create a {@link Spanned} from an HTML string.
     *
     * @param text    the HTML string to convert.
     * @param flags    option flags for the conversion.
     * @param imageGetter   optional image getter.
     * @param tagHandler    optional tag handler.
     * @return the parsed string.
     */
    @NonNull
    public static final Spanned fromHtml(@NonNull String text, int flags,
                                         @Nullable Html.ImageGetter imageGetter, @Nullable Html.TagHandler tagHandler) {
        return HtmlCompat.fromHtml(text, flags, imageGetter, tagHandler);
    }

    /**
     * Default-argument variant of {@link #fromHtml}: bits 1, 2 and 4 of {@code i} replace
     * flags, imageGetter and tagHandler with their defaults (0, null, null).
     */
    public static Spanned fromHtmlDefault(String text, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler, int i, Object obj) {
        // Each bit is checked on its own. Example: i = 5 resets flags to 0 and tagHandler to null
        // but keeps the given imageGetter. obj is never read.
        if ((i & 1) != 0)
            flags = 0;
        if ((i & 2) != 0)
            imageGetter = null;
        if ((i & 4) != 0)
            tagHandler = null;
        return HtmlCompat.fromHtml(text, flags, imageGetter, tagHandler);
    }

    /**
     * Create an HTML string from a {@link Spanned} object.
     *
     * @param option    option flags for the conversion.
     * @return the converted HTML string.
     */
    @NonNull
    public static final String toHtml(@NonNull Spanned arg, int option) {
        return HtmlCompat.toHtml(arg, option);
    }

    /**
     * Default-argument variant of {@link #toHtml}: bit 1 of {@code i} replaces option with 0.
     */
    public static String toHtmlDefault(Spanned arg, int option, int i, Object obj) {
        // Only bit 1 is tested. Example: i = 2 leaves option as passed.
        if ((i & 1) != 0)
            option = 0;
        return HtmlCompat.toHtml(arg, option);
    }
}
