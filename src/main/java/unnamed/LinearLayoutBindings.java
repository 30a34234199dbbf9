/*
 * Declares, through annotations, that the LinearLayout XML attributes android:divider and
 * android:measureWithLargestChild map onto setDividerDrawable and
 * setMeasureWithLargestChildEnabled.
 */
package unnamed;

import android.widget.LinearLayout;

@av9(av9.a.LIBRARY)
@xm0({
        @wm0(type = LinearLayout.class, attribute = "android:divider", method = "setDividerDrawable"),
        @wm0(type = LinearLayout.class, attribute = "android:measureWithLargestChild", method = "setMeasureWithLargestChildEnabled")
})
public class LinearLayoutBindings {

}
