/*
 * Span that measures like plain text until its drawable has content, then takes its size from the
 * drawable's bounds.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Rect;

public class DrawableSpan extends BaseImageSpan {
    public final LoadableDrawable drawable;

    public DrawableSpan(@NonNull SpanTheme theme, @NonNull LoadableImageDrawable drawable, @SpanAlignment int verticalAlignment) {
        super(theme, drawable, verticalAlignment);
        this.drawable = drawable;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, @IntRange(from = 0L) int start,
                       @IntRange(from = 0L) int end, @Nullable Paint.FontMetricsInt fm) {
        if (!this.drawable.hasContent()) {
            // The fallback width is the text's measured width rounded half up, so 12.5 becomes 13.
            return (int) (paint.measureText(text, start, end) + 0.5F);
        } else {
            Rect rect = this.drawable.getBounds();
            if (fm != null) {
                // Font metrics are centred on the baseline at half the bounds' bottom, so a bottom
                // of 40 gives ascent -20 and descent 20; the width returned is bounds.right.
                int fontHeight = rect.bottom / 2;
                fm.ascent = -fontHeight;
                fm.descent = fontHeight;
                fm.top = fm.ascent;
                fm.bottom = fm.descent;
            }
            return rect.right;
        }
    }
}
