/*
 * Gives typed access to the record-summary screen: the back and more icons and four text views.
 * inflate builds the layout, optionally adding it to a parent, and hands the root to bind. bind
 * finds the six children in declaration order and either returns a binding holding all of them or
 * throws a NullPointerException naming the first id it could not find. The root field and the
 * constructor are both public, so direct construction skips every check.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;

/**
 * Typed references to the views of R.layout.ai_activity_record_summary.
 */
public final class AiActivityRecordSummaryBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView ivMore;

    @NonNull
    public final TextView tvInfo;

    @NonNull
    public final TextView tvSummary;

    @NonNull
    public final TextView tvText;

    @NonNull
    public final TextView tvTitle;

    /**
     * Takes the views as given; none is checked for null here.
     */
    public AiActivityRecordSummaryBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull ImageView ivMore, @NonNull TextView tvInfo, @NonNull TextView tvSummary, @NonNull TextView tvText, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.ivMore = ivMore;
        this.tvInfo = tvInfo;
        this.tvSummary = tvSummary;
        this.tvText = tvText;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AiActivityRecordSummaryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing false to the inflater and adding the view afterwards keeps the parent's layout
     * parameters without attaching twice; parent must be non-null if attachToParent is true.
     */
    @NonNull
    public static AiActivityRecordSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ai_activity_record_summary, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * id is reassigned before each lookup, so at the break it names the view that failed; for
     * example, with only tv_text missing, the message names tv_text after iv_back, iv_more,
     * tv_info and tv_summary were found.
     */
    @NonNull
    public static AiActivityRecordSummaryBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.iv_more;
            ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
            if (ivMore == null) {
                break missingId;
            }

            id = R.id.tv_info;
            TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
            if (tvInfo == null) {
                break missingId;
            }

            id = R.id.tv_summary;
            TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvSummary == null) {
                break missingId;
            }

            id = R.id.tv_text;
            TextView tvText = ViewBindings.findChildViewById(rootView, id);
            if (tvText == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The root must be a LinearLayout; the cast runs only once all six lookups have
            // succeeded.
            return new AiActivityRecordSummaryBinding((LinearLayout) rootView, ivBack, ivMore, tvInfo, tvSummary, tvText, tvTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
