package unnamed;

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
    @NonNull2
    public final LinearLayout root;

    @NonNull2
    public final AppCompatImageView iconView;

    @NonNull2
    public final ShapeTextView titleView;

    public HomeNavigationItemBinding(@NonNull2 LinearLayout root, @NonNull2 AppCompatImageView iconView,
                                     @NonNull2 ShapeTextView titleView) {
        this.root = root;
        this.iconView = iconView;
        this.titleView = titleView;
    }

    @Override
    @NonNull2
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull2
    public static HomeNavigationItemBinding inflate(@NonNull2 LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull2
    public static HomeNavigationItemBinding inflate(@NonNull2 LayoutInflater inflater,
                                                   @Nullable2 ViewGroup parent, boolean attachToParent) {
        // Always inflated without attaching, so the returned view is the item root; it is added by
        // hand below when requested.
        View root = inflater.inflate(R.layout.home_navigation_item, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull2
    public static HomeNavigationItemBinding bind(@NonNull2 View rootView) {
        int id;
        // id is set before each lookup so the exception names the view that was not found.
        missingId: {
            id = R.id.iv_home_navigation_icon;
            AppCompatImageView iconView = (AppCompatImageView) ViewBindings.a(rootView, id);
            if (iconView == null) {
                break missingId;
            }
            id = R.id.tv_home_navigation_title;
            ShapeTextView titleView = (ShapeTextView) ViewBindings.a(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            // rootView must be a LinearLayout; any other root fails this cast.
            return new HomeNavigationItemBinding((LinearLayout) rootView, iconView, titleView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
