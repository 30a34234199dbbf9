/*
 * Draws a circular indicator. The measurer supplies the intrinsic size and does the drawing, and
 * the animator supplies a value used for the last drawing step. The animator is handed this
 * drawable at construction and again whenever it is replaced. Each draw checks durationScale: when
 * the scale reads 0 and an indicator drawable is set, it draws that drawable statically, tinted
 * with config.e[0]; otherwise it calls the measurer. Invalidation and scheduling requests from
 * child drawables are passed on to this drawable's own callback, with this drawable as the source.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class CircleArrowDrawable extends Drawable implements Drawable.Callback {

    /**
     * Kept within 0 to 255 by its annotation. It starts at 0, so the setAlpha(255) call in the
     * constructor really changes it and triggers an invalidate.
     */
    @mm5(from = 0L, to = 0xFFL)
    public int alpha;

    public Drawable indicatorDrawable;

    @et7
    public final Context context;

    @et7
    public final mh6 config;
    @et7
    public lh6 measurer;
    @et7
    public jh6 animator;
    @et7
    public Paint paint;
    /**
     * Queried with the context's content resolver in isAnimationDisabled; a result of exactly 0
     * selects the static indicator path in draw.
     */
    public or durationScale;

    public CircleArrowDrawable(@et7 Context context, @et7 mh6 config, @et7 lh6 measurer,
                               @et7 jh6 animator) {
        this.context = context;
        this.config = config;
        this.measurer = measurer;
        this.animator = animator;
        durationScale = new or();
        paint = new Paint();
        animator.j(this);
        setAlpha(255);
    }


    @et7
    public static CircleArrowDrawable create(
            @et7 Context context, @et7 mh6 config) {
        // The measurer and animator are both built from the same config, and the default indicator
        // is loaded from resources with a null theme.
        CircleArrowDrawable driver = new CircleArrowDrawable(
                context, config, new lh6(config), new jh6(config));
        driver.setIndicatorDrawable(
                w9c.d(context.getResources(), p79.g.ic_mtrl_arrow_circle, null));
        return driver;
    }

    /**
     * Sets a custom {@link jh6}
     */
    public void setAnimator(@et7 jh6 animator) {
        this.animator = animator;
        // The new animator receives this drawable, just as the constructor's animator did.
        animator.j(this);
    }

    @et7
    public jh6 getAnimator() {
        return animator;
    }

    /**
     * Sets a custom {@link lh6}
     */
    public void setMeasurer(@et7 lh6 measurement) {
        this.measurer = measurement;
    }

    @et7
    public lh6 getMeasurer() {
        return measurer;
    }

    @av9(av9.a.LIBRARY_GROUP)
    @ov7
    public Drawable getIndicatorDrawable() {
        return indicatorDrawable;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public int getIntrinsicHeight() {
        return measurer.d();
    }

    @Override
    public int getIntrinsicWidth() {
        return measurer.e();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Replaces the arrow drawable of the indicator
     */
    @av9(av9.a.LIBRARY_GROUP)
    @lhc
    public void setIndicatorDrawable(@ov7 Drawable drawable) {
        this.indicatorDrawable = drawable;
    }

    @Override
    public void draw(@et7 Canvas canvas) {
        Rect clipBounds = new Rect();
        Rect bounds = getBounds();
        // Nothing is drawn when the bounds are empty, the drawable is hidden, or getClipBounds
        // returns false because the canvas clip is empty.
        if (!bounds.isEmpty() && isVisible() && canvas.getClipBounds(clipBounds)) {
            if (isAnimationDisabled() && indicatorDrawable != null) {
                indicatorDrawable.setBounds(bounds);
                indicatorDrawable.setTint(config.e[0]);
                indicatorDrawable.draw(canvas);
            } else {
                // save/restore brackets the measurer calls, so any transform measurer.a applies
                // for the bounds does not carry over to later drawing on the same canvas.
                canvas.save();
                measurer.a(canvas, bounds);
                measurer.b(canvas, paint, config.f_3, getAlpha());
                measurer.c(canvas, paint, animator.h, getAlpha());
                canvas.restore();
            }
        }
    }

    public final boolean isAnimationDisabled() {
        return durationScale != null
                && durationScale.a(context.getContentResolver()) == 0f;
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(@ov7 ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @vg1
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return updateVisibility(visible, restart, visible);
    }

    @vg1
    public boolean updateVisibility(boolean visible, boolean restart, boolean animate) {
        // animator.e() runs on every call. animator.o() runs only when the drawable is visible,
        // animate is true and durationScale is non-zero. setVisible passes visible as animate, so
        // becoming visible starts it whenever animations are enabled.
        boolean changed = super.setVisible(visible, restart);
        animator.e();
        if (visible && animate && !isAnimationDisabled()) {
            animator.o();
        }
        return changed;
    }

    @Override
    public void invalidateDrawable(@et7 Drawable who) {
        // The callback is told that this drawable changed, not the child, so the host view
        // invalidates the drawable it actually holds.
        Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public void scheduleDrawable(@et7 Drawable who, @et7 Runnable what, long when) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(@et7 Drawable who, @et7 Runnable what) {
        Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }
}
