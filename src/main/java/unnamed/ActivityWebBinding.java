/*
 * View binding for the activity_web layout (WebActivity, WebMsUsagePayActivity), written as the
 * generated class would be: the root, the back and refresh buttons, the title and the WebView.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Fails fast in bind rather than on first use: an instance exists only when every required child
 * view was found, so each public field is non-null.
 */
public final class ActivityWebBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Same object as rootView, because bind uses the one root view for both.
     */
    @NonNull
    public final LinearLayout layoutRoot;

    @NonNull
    public final ImageView btnBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final ImageView btnRefresh;

    @NonNull
    public final WebView webView;

    /**
     * Private, so instances come only from inflate or bind, after every lookup has succeeded.
     */
    private ActivityWebBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout layoutRoot,
            @NonNull ImageView btnBack, @NonNull TextView tvTitle, @NonNull ImageView btnRefresh,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.layoutRoot = layoutRoot;
        this.btnBack = btnBack;
        this.tvTitle = tvTitle;
        this.btnRefresh = btnRefresh;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToParent false so the parent only supplies layout parameters, then adds
     * the root itself; a true flag with a null parent fails at addView.
     */
    @NonNull
    public static ActivityWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the four children in order, and id always holds the id being checked, so breaking
     * out of the labelled block leaves the first missing one there. For example, with btn_back
     * present and tv_title absent, the break happens with id set to tv_title.
     */
    @NonNull
    public static ActivityWebBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Throws ClassCastException before any lookup if the root is not a LinearLayout.
            LinearLayout layoutRoot = (LinearLayout) rootView;
            id = R.id.btn_back;
            ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
            if (btnBack == null) {
                break missingId;
            }
            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }
            id = R.id.btn_refresh;
            ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
            if (btnRefresh == null) {
                break missingId;
            }
            id = R.id.web_view;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }
            return new ActivityWebBinding((LinearLayout) rootView, layoutRoot, btnBack, tvTitle,
                    btnRefresh, webView);
        }
        // Turns the missing id into its full resource name so the exception says which view the
        // layout lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
