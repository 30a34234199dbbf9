/*
 * Declares, through annotations, that the LinearLayout XML attributes android:divider and
 * android:measureWithLargestChild map onto setDividerDrawable and
 * setMeasureWithLargestChildEnabled.
 */
package unnamed;

import androidx.annotation.RestrictTo;
import androidx.databinding.BindingMethod;
import androidx.databinding.BindingMethods;

import android.widget.LinearLayout;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@BindingMethods({
        @BindingMethod(type = LinearLayout.class, attribute = "android:divider", method = "setDividerDrawable"),
        @BindingMethod(type = LinearLayout.class, attribute = "android:measureWithLargestChild", method = "setMeasureWithLargestChildEnabled")
})
public class LinearLayoutBindings {

}
