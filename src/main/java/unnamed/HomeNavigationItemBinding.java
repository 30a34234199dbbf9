/*
 * Binds the home_navigation_item layout: inflate inflates it, optionally adds it to the given
 * parent, then hands it to bind. bind finds the icon and title children by ID and wraps them
 * together with the root LinearLayout.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.hjq.shape.view.ShapeTextView;

/**
 * 导航栏中的项的视图
 */
public final class HomeNavigationItemBinding implements ViewBinding {
    @NonNull
    public final LinearLayout root;

    @NonNull
    public final AppCompatImageView iconView;

    @NonNull
    public final ShapeTextView titleView;

    public HomeNavigationItemBinding(@NonNull LinearLayout root, @NonNull AppCompatImageView iconView,
                                     @NonNull ShapeTextView titleView) {
        this.root = root;
        this.iconView = iconView;
        this.titleView = titleView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static HomeNavigationItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static HomeNavigationItemBinding inflate(@NonNull LayoutInflater inflater,
                                                   @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the inflated view, not the parent, is returned;
        // the parent still supplies layout parameters, and the view is added to it by hand
        // afterwards.
        View root = inflater.inflate(R.layout.home_navigation_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static HomeNavigationItemBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup breaks out of this block with id holding the first missing view's ID,
        // skipping the constructor call.
        missingId: {
            id = R.id.iv_home_navigation_icon;
            AppCompatImageView iconView = ViewBindings.findChildViewById(rootView, id);
            if (iconView == null) {
                break missingId;
            }
            id = R.id.tv_home_navigation_title;
            ShapeTextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout.
            return new HomeNavigationItemBinding((LinearLayout) rootView, iconView, titleView);
        }
        // The numeric ID is turned into its resource name so the exception message identifies the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
