package unnamed;

import android.widget.CheckedTextView;

/**
 * Marker class. Its annotation binds two CheckedTextView XML attributes to their setter methods.
 */
@UsageRestriction(UsageRestriction.Scope.LIBRARY)
@RequiresAttributes({
                @AttributeBinding(attribute = "android:checkMark",
                        method = "setCheckMarkDrawable",
                        type = CheckedTextView.class
                ),
                @AttributeBinding(attribute = "android:checkMarkTint",
                        method = "setCheckMarkTintList",
                        type = CheckedTextView.class
                )
})
public class CheckedTextViewBindings {}
