/*
 * View binding for the activity_feedback layout, written as the generated class would be: the
 * root, the back button, the feedback text and the send button.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Holds the root LinearLayout and the three views of activity_feedback that callers use. Instances
 * come only from bind, which checks every id before calling the private constructor, so each
 * public field is non-null once an instance exists.
 */
public final class ActivityFeedbackBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final EditText etFeedback;

    @NonNull
    public final Button btnSend;

    /**
     * Private, so a binding can only be made by bind after all three lookups have succeeded.
     */
    private ActivityFeedbackBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
            @NonNull EditText etFeedback, @NonNull Button btnSend) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.etFeedback = etFeedback;
        this.btnSend = btnSend;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, so the returned root is detached and is inflated without
        // layout parameters from any parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFeedbackBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false even when the caller asked to attach, so the parent
        // only supplies layout parameters and the root is added afterwards. A true flag therefore
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_feedback, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFeedbackBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this labelled block with id still holding that lookup's
        // id, so the code after the block names the first missing view in lookup order. Reaching
        // the return means all three views were found.
        missingId: {
            id = R.id.btn_back;
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }
            id = R.id.et_feedback;
            EditText etFeedback = ViewBindings.findChildViewById(rootView, id);
            if (etFeedback == null) {
                break missingId;
            }
            id = R.id.btn_send;
            Button btnSend = ViewBindings.findChildViewById(rootView, id);
            if (btnSend == null) {
                break missingId;
            }
            return new ActivityFeedbackBinding((LinearLayout) rootView, btnBack, etFeedback, btnSend);
        }
        // getResourceName turns the numeric id into its full resource name, of the form
        // package:id/entry, for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
