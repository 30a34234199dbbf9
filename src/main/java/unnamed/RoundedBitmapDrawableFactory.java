/*
 * Wraps a bitmap, or one decoded from a stream or a file, in a rounded drawable. The decode paths
 * never return null: when b() of the result is null they log a warning and still return the
 * drawable. The nested default subclass lays out its output rectangle through gravity and stores
 * its mipmap setting on field a.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;

public final class RoundedBitmapDrawableFactory {
    public static final String TAG = "RoundedBitmapDrawableFa";

    /**
     * Every factory path returns a PlatformRoundedBitmapDrawable and never the nested default
     * subclass. The decode methods pass null here when BitmapFactory cannot decode.
     */
    public static @et7
    RoundedBitmapDrawable create(@et7 Resources res, @ov7 Bitmap bitmap) {
        return new PlatformRoundedBitmapDrawable(res, bitmap);
    }

    public static @et7
    RoundedBitmapDrawable decodeStream(@et7 Resources res, @et7 InputStream is) {
        // Nothing here closes the stream, so the caller keeps ownership of it.
        RoundedBitmapDrawable drawable = create(res, BitmapFactory.decodeStream(is));
        if (drawable.b() == null) {
            // The message shows the stream object's toString, not anything about its contents.
            Log.w(TAG, "RoundedBitmapDrawable cannot decode " + is);
        }

        return drawable;
    }

    public static @et7
    RoundedBitmapDrawable decodeFile(@et7 Resources res, @et7 String filepath) {
        RoundedBitmapDrawable drawable = create(res, BitmapFactory.decodeFile(filepath));
        if (drawable.b() == null) {
            Log.w(TAG, "RoundedBitmapDrawable cannot decode " + filepath);
        }

        return drawable;
    }

    public static class DefaultRoundedBitmapDrawable extends RoundedBitmapDrawable {
        public DefaultRoundedBitmapDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        // 按 gravity 计算输出区域，布局方向固定为 0
        @Override
        public void f(int gravity, int w, int h, Rect inRect, Rect outRect) {
            GravityUtils.b(gravity, w, h, inRect, outRect, 0);
        }

        // 位图存在时返回其 mipmap 标志
        @Override
        public boolean h() {
            Bitmap bitmap = this.a;
            return bitmap != null && BitmapUtils.c(bitmap);
        }

        // 设置位图的 mipmap 标志并重绘
        @Override
        public void o(boolean mipMap) {
            // With no bitmap the call does nothing and no redraw is requested.
            if (this.a != null) {
                BitmapUtils.d(this.a, mipMap);
                this.invalidateSelf();
            }

        }
    }
}
