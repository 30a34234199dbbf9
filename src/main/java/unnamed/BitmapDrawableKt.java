/*
 * Wraps a Bitmap in a BitmapDrawable tied to the given Resources, so the drawable takes its
 * density from their display metrics.
 */
package unnamed;

import androidx.annotation.NonNull;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public final class BitmapDrawableKt {
    @NonNull
    public static final BitmapDrawable toDrawable(@NonNull Bitmap bitmap, @NonNull Resources resources){
        return new BitmapDrawable(resources, bitmap);
    }
}
