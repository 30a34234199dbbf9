package unnamed;

import android.view.LayoutInflater;
import com.selviro.ai.R;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.hjq.shape.layout.ShapeFrameLayout;

/**
 * View binding for the tips_dialog layout. Its root must be a ShapeFrameLayout, with an icon view
 * and a message view.
 */
public final class TipsDialogBinding implements ViewBinding {
    @NonNull2
    public final ShapeFrameLayout rootView;

    @NonNull2
    public final AppCompatImageView tipsIcon;

    @NonNull2
    public final AppCompatTextView tipsMessage;

    public TipsDialogBinding(@NonNull2 ShapeFrameLayout rootView,
            @NonNull2 AppCompatImageView tipsIcon, @NonNull2 AppCompatTextView tipsMessage) {
        this.rootView = rootView;
        this.tipsIcon = tipsIcon;
        this.tipsMessage = tipsMessage;
    }

    @Override
    @NonNull2
    public ShapeFrameLayout getRoot() {
        return rootView;
    }

    @NonNull2
    public static TipsDialogBinding inflate(@NonNull2 LayoutInflater inflater) {
        // Inflates without a parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull2
    public static TipsDialogBinding inflate(@NonNull2 LayoutInflater inflater,
            @Nullable2 ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false, then adds the view by hand. When
        // attachToParent is true, parent must not be null.
        View root = inflater.inflate(R.layout.tips_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull2
    public static TipsDialogBinding bind(@NonNull2 View rootView) {
        int id;
        // id is set before each lookup, so a break leaves id holding the first view that is
        // missing.
        missingId: {
            id = R.id.iv_tips_icon;
            AppCompatImageView tipsIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
            if (tipsIcon == null) {
                break missingId;
            }

            id = R.id.tv_tips_message;
            AppCompatTextView tipsMessage = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
            if (tipsMessage == null) {
                break missingId;
            }

            // Throws ClassCastException if the root of the layout is not a ShapeFrameLayout.
            return new TipsDialogBinding((ShapeFrameLayout) rootView, tipsIcon, tipsMessage);
        }
        // Puts the resource name of the missing id into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
