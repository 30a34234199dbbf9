/*
 * Binds the about_our_activity layout, whose root is a LinearLayout, and returns that root from
 * getRoot.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.selviro.ai.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * This class wraps the root view and provides an accessor to the root.
 */
public final class AboutOurBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;

    public AboutOurBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AboutOurBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AboutOurBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attach false and added by hand, so parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.about_our_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AboutOurBinding bind(@NonNull View rootView) {
        // Checked explicitly because the annotation alone does not stop a null at runtime.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The cast fails if the layout root is not a LinearLayout.
        return new AboutOurBinding((LinearLayout) rootView);
    }
}
