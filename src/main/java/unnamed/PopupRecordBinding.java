/*
 * View binding for the record popup: inflate loads the ai_popup_record layout, and bind looks up
 * its six text actions by ID and keeps them in final fields next to the BubbleLayout root. Callers
 * take the popup view from getRoot and wire the actions through the tv fields. A missing child
 * throws at bind time, so no field is ever left null.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.daasuu.bl.BubbleLayout;

public final class PopupRecordBinding implements ViewBinding {
    /**
     * Root of the inflated layout, returned by getRoot.
     */
    @NonNull
    public final BubbleLayout rootView;

    @NonNull
    public final TextView tvDelete;

    @NonNull
    public final TextView tvExportAudio;

    @NonNull
    public final TextView tvExportMindmap;

    @NonNull
    public final TextView tvReMindmap;

    @NonNull
    public final TextView tvReSummary;

    @NonNull
    public final TextView tvRename;

    public PopupRecordBinding(@NonNull BubbleLayout rootView, @NonNull TextView tvDelete,
            @NonNull TextView tvExportAudio, @NonNull TextView tvExportMindmap,
            @NonNull TextView tvReMindmap, @NonNull TextView tvReSummary,
            @NonNull TextView tvRename) {
        this.rootView = rootView;
        this.tvDelete = tvDelete;
        this.tvExportAudio = tvExportAudio;
        this.tvExportMindmap = tvExportMindmap;
        this.tvReMindmap = tvReMindmap;
        this.tvReSummary = tvReSummary;
        this.tvRename = tvRename;
    }

    @Override
    @NonNull
    public BubbleLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PopupRecordBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, with no parent for layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PopupRecordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToParent false so the view can be added by hand below, while parent
        // still supplies the layout params during inflation.
        View root = inflater.inflate(com.selviro.ai.R.layout.ai_popup_record, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PopupRecordBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its ID in id before searching, so a break leaves id naming the first
        // view not found; a missing tv_export_mindmap, for example, stops after three lookups.
        missingId: {
            id = com.selviro.ai.R.id.tv_delete;
            TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
            if (tvDelete == null) {
                break missingId;
            }

            id = com.selviro.ai.R.id.tv_export_audio;
            TextView tvExportAudio = ViewBindings.findChildViewById(rootView, id);
            if (tvExportAudio == null) {
                break missingId;
            }

            id = com.selviro.ai.R.id.tv_export_mindmap;
            TextView tvExportMindmap = ViewBindings.findChildViewById(rootView, id);
            if (tvExportMindmap == null) {
                break missingId;
            }

            id = com.selviro.ai.R.id.tv_re_mindmap;
            TextView tvReMindmap = ViewBindings.findChildViewById(rootView, id);
            if (tvReMindmap == null) {
                break missingId;
            }

            id = com.selviro.ai.R.id.tv_re_summary;
            TextView tvReSummary = ViewBindings.findChildViewById(rootView, id);
            if (tvReSummary == null) {
                break missingId;
            }

            id = com.selviro.ai.R.id.tv_rename;
            TextView tvRename = ViewBindings.findChildViewById(rootView, id);
            if (tvRename == null) {
                break missingId;
            }

            // The root itself must be a BubbleLayout, or this cast throws ClassCastException.
            return new PopupRecordBinding((BubbleLayout) rootView, tvDelete, tvExportAudio,
                    tvExportMindmap, tvReMindmap, tvReSummary, tvRename);
        }
        // Turns the numeric ID into its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
