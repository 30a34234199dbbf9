/*
 * Converts dp to whole pixels by scaling with the display density and rounding half up, e.g. 10dp
 * at density 2.75 gives 28.
 */
package unnamed;

import android.content.Context;

/**
 * Unit conversions.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
