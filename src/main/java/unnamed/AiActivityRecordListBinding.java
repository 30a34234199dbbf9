/*
 * Gives typed access to the record-list screen's views, built from an inflated or existing view
 * hierarchy. inflate creates the layout and passes its root to bind, which finds the five required
 * children by id and either builds the binding or throws, naming the first missing one. Unlike
 * ActivityWebBinding, rootView here is a public field and the constructor is public, so a caller
 * can also assemble an instance directly without any lookup.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;

/**
 * Typed references to the views of R.layout.ai_activity_record_list.
 */
public final class AiActivityRecordListBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final LinearLayout llEmpty;

    @NonNull
    public final LinearLayout llImport;

    @NonNull
    public final LinearLayout llRecord;

    @NonNull
    public final RecyclerView rvRecordList;

    /**
     * Stores the views as given, with no lookup or null check; only bind guarantees they come from
     * one layout.
     */
    public AiActivityRecordListBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull LinearLayout llEmpty, @NonNull LinearLayout llImport, @NonNull LinearLayout llRecord, @NonNull RecyclerView rvRecordList) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.llEmpty = llEmpty;
        this.llImport = llImport;
        this.llRecord = llRecord;
        this.rvRecordList = rvRecordList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AiActivityRecordListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, since addView is called on it after
     * inflating with the flag false.
     */
    @NonNull
    public static AiActivityRecordListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ai_activity_record_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks iv_back, ll_empty, ll_import, ll_record and rv_record_list in that order; if
     * ll_import is absent, id is left at ll_import and the later ids are never looked up.
     */
    @NonNull
    public static AiActivityRecordListBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ll_empty;
            LinearLayout llEmpty = ViewBindings.findChildViewById(rootView, id);
            if (llEmpty == null) {
                break missingId;
            }

            id = R.id.ll_import;
            LinearLayout llImport = ViewBindings.findChildViewById(rootView, id);
            if (llImport == null) {
                break missingId;
            }

            id = R.id.ll_record;
            LinearLayout llRecord = ViewBindings.findChildViewById(rootView, id);
            if (llRecord == null) {
                break missingId;
            }

            id = R.id.rv_record_list;
            RecyclerView rvRecordList = ViewBindings.findChildViewById(rootView, id);
            if (rvRecordList == null) {
                break missingId;
            }

            // The root cast happens only after all children are found, so a non-LinearLayout root
            // with a missing child reports the missing id rather than a ClassCastException.
            return new AiActivityRecordListBinding((LinearLayout) rootView, ivBack, llEmpty, llImport, llRecord, rvRecordList);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
