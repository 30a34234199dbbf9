/*
 * View binding for the activity_auth_device_list layout (AuthDeviceListActivity), written as the
 * generated class would be: the back button, the device list and the empty-list text.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Instances are built only by bind, after all three child views are found, so each field refers to
 * a view under rootView.
 */
public final class ActivityAuthDeviceListBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView backButton;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final TextView emptyView;

    private ActivityAuthDeviceListBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton,
            @NonNull RecyclerView recyclerView, @NonNull TextView emptyView) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAuthDeviceListBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false give a detached root without container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAuthDeviceListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so a given parent supplies only layout parameters. Attaching
        // happens below and needs a non-null parent when it is requested.
        View root = inflater.inflate(R.layout.activity_auth_device_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAuthDeviceListBinding bind(@NonNull View rootView) {
        int id;
        // A break from this block skips the constructor and goes to the throw, with id still set
        // to the lookup that failed. Lookups run back_button, recycler_view, empty_view in that
        // order, so if the last two are both absent only recycler_view is reported.
        missingId: {
            id = R.id.back_button;
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.empty_view;
            TextView emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }
            // Reached only with all three views found; the cast requires the layout root to be a
            // LinearLayout.
            return new ActivityAuthDeviceListBinding((LinearLayout) rootView, backButton, recyclerView, emptyView);
        }
        // getResourceName converts the numeric id into a package:id/entry name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
