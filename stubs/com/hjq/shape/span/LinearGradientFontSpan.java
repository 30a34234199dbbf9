// Stand-in for com.hjq.shape.span.LinearGradientFontSpan (getActivity ShapeView, not served here):
// draws text filled with a linear colour gradient running at the given angle (degrees, 0 = left to right).
package com.hjq.shape.span;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

public class LinearGradientFontSpan extends ReplacementSpan {
    private final int[] colors;
    private final float[] positions;
    private final int angle;
    private int measuredWidth;

    public LinearGradientFontSpan(int[] colors, float[] positions, int angle) {
        this.colors = colors;
        this.positions = positions;
        this.angle = angle;
    }

    /** The whole text wrapped in one gradient span. */
    public static SpannableStringBuilder build(CharSequence text, int[] colors, float[] positions, int angle) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(new LinearGradientFontSpan(colors, positions, angle), 0, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        measuredWidth = (int) paint.measureText(text, start, end);
        if (fm != null) {
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            fm.top = metrics.top;
            fm.ascent = metrics.ascent;
            fm.descent = metrics.descent;
            fm.bottom = metrics.bottom;
            fm.leading = metrics.leading;
        }
        return measuredWidth;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        double radians = Math.toRadians(angle);
        float height = bottom - top;
        float dx = (float) Math.cos(radians) * measuredWidth;
        float dy = (float) Math.sin(radians) * height;
        Shader old = paint.getShader();
        paint.setShader(new LinearGradient(x, top, x + dx, top + dy, colors, positions, Shader.TileMode.CLAMP));
        canvas.drawText(text, start, end, x, y, paint);
        paint.setShader(old);
    }
}
