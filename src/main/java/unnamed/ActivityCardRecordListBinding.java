/*
 * Binds activity_card_record_list to typed fields: a RecyclerView plus separate loading and empty
 * TextViews, a FrameLayout, a back image and a button. bind checks the six children in a fixed
 * order inside a labeled block and throws a NullPointerException naming the first missing id.
 * inflate routes through bind, so an inflated binding has all six fields set. A public constructor
 * also lets callers build one from views they found themselves.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * Typed references to the views of R.layout.activity_card_record_list.
 */
public final class ActivityCardRecordListBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    /**
     * Here btn_record is bound as a TextView, while ActivityCardRecordBinding binds its btn_record
     * as a FrameLayout. Each binding casts to the type used in its own layout, so the two are not
     * interchangeable.
     */
    @NonNull
    public final TextView btnRecord;

    @NonNull
    public final FrameLayout contentLayout;

    @NonNull
    public final TextView emptyView;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final TextView loadingView;

    @NonNull
    public final RecyclerView rvRecords;

    public ActivityCardRecordListBinding(@NonNull LinearLayout rootView, @NonNull TextView btnRecord, @NonNull FrameLayout contentLayout, @NonNull TextView emptyView, @NonNull ImageView ivBack, @NonNull TextView loadingView, @NonNull RecyclerView rvRecords) {
        this.rootView = rootView;
        this.btnRecord = btnRecord;
        this.contentLayout = contentLayout;
        this.emptyView = emptyView;
        this.ivBack = ivBack;
        this.loadingView = loadingView;
        this.rvRecords = rvRecords;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCardRecordListBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false give a detached root with no container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCardRecordListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so a given parent only sets layout parameters. Attaching is done
        // below and requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_card_record_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCardRecordListBinding bind(@NonNull View rootView) {
        int id;
        // Lookups go in alphabetical id order: btn_record, content_layout, empty_view, iv_back,
        // loading_view, rv_records. A break leaves id on the failing one, so a missing
        // loading_view is reported only if the four before it exist.
        missingId: {
            id = R.id.btn_record;
            TextView btnRecord = ViewBindings.findChildViewById(rootView, id);
            if (btnRecord == null) {
                break missingId;
            }

            id = R.id.content_layout;
            FrameLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            id = R.id.empty_view;
            TextView emptyView = ViewBindings.findChildViewById(rootView, id);
            if (emptyView == null) {
                break missingId;
            }

            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.loading_view;
            TextView loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView == null) {
                break missingId;
            }

            id = R.id.rv_records;
            RecyclerView rvRecords = ViewBindings.findChildViewById(rootView, id);
            if (rvRecords == null) {
                break missingId;
            }

            // Reached only when all six lookups succeeded; the cast requires the layout root to be
            // a LinearLayout.
            return new ActivityCardRecordListBinding((LinearLayout) rootView, btnRecord, contentLayout, emptyView, ivBack, loadingView, rvRecords);
        }
        // getResourceName maps the numeric id to a package:id/entry name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
