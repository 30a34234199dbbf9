/*
 * View binding for the tips dialog: inflate loads tips_dialog, and bind finds its icon and message
 * views by ID and keeps them next to the ShapeFrameLayout root. A missing view makes bind throw
 * with that view's resource name.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import com.selviro.ai.R;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.hjq.shape.layout.ShapeFrameLayout;

public final class TipsDialogBinding implements ViewBinding {
    @NonNull
    public final ShapeFrameLayout rootView;

    @NonNull
    public final AppCompatImageView tipsIcon;

    @NonNull
    public final AppCompatTextView tipsMessage;

    public TipsDialogBinding(@NonNull ShapeFrameLayout rootView,
            @NonNull AppCompatImageView tipsIcon, @NonNull AppCompatTextView tipsMessage) {
        this.rootView = rootView;
        this.tipsIcon = tipsIcon;
        this.tipsMessage = tipsMessage;
    }

    @Override
    @NonNull
    public ShapeFrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TipsDialogBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TipsDialogBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the root can be added by hand below, while parent still
        // shapes its layout params.
        View root = inflater.inflate(R.layout.tips_dialog, parent, false);
        if (attachToParent) {
            // Needs a non-null parent whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TipsDialogBinding bind(@NonNull View rootView) {
        int id;
        // id is set before each lookup, so after a break it holds the ID that was not found, for
        // example tv_tips_message when only the icon exists.
        missingId: {
            id = R.id.iv_tips_icon;
            AppCompatImageView tipsIcon = ViewBindings.findChildViewById(rootView, id);
            if (tipsIcon == null) {
                break missingId;
            }

            id = R.id.tv_tips_message;
            AppCompatTextView tipsMessage = ViewBindings.findChildViewById(rootView, id);
            if (tipsMessage == null) {
                break missingId;
            }

            // Throws ClassCastException unless the root is a ShapeFrameLayout.
            return new TipsDialogBinding((ShapeFrameLayout) rootView, tipsIcon, tipsMessage);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
