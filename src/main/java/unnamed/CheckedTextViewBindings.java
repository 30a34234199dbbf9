/*
 * Data Binding reads these mappings so layouts can set android:checkMark and android:checkMarkTint
 * on a CheckedTextView through setCheckMarkDrawable and setCheckMarkTintList; the class itself has
 * no members.
 */
package unnamed;

import androidx.annotation.RestrictTo;
import androidx.databinding.BindingMethod;
import androidx.databinding.BindingMethods;

import android.widget.CheckedTextView;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@BindingMethods({
                @BindingMethod(attribute = "android:checkMark",
                        method = "setCheckMarkDrawable",
                        type = CheckedTextView.class
                ),
                @BindingMethod(attribute = "android:checkMarkTint",
                        method = "setCheckMarkTintList",
                        type = CheckedTextView.class
                )
})
public class CheckedTextViewBindings {}
