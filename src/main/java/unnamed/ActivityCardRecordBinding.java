/*
 * Binds the activity_card_record layout to typed fields, including a custom WaveView. inflate
 * inflates the layout and hands its root to bind. bind looks up eight required children in order
 * and throws a NullPointerException naming the first one missing; otherwise it passes them all to
 * the constructor. The constructor is public, so a caller holding the views can also build a
 * binding directly without those checks.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;
import com.selviro.ai.ui.customview.WaveView;

/**
 * Typed references to the views of R.layout.activity_card_record.
 */
public final class ActivityCardRecordBinding implements ViewBinding {

    @NonNull
    public final LinearLayout rootView;

    @NonNull
    public final FrameLayout btnRecord;

    @NonNull
    public final TextView btnFinish;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final ImageView pauseIcon;

    @NonNull
    public final ImageView startIcon;

    @NonNull
    public final TextView tvDuration;

    @NonNull
    public final TextView tvLanguage;

    @NonNull
    public final WaveView waveView;

    /**
     * Stores the arguments as given. Only a binding made through bind is known to hold views found
     * under rootView.
     */
    public ActivityCardRecordBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout btnRecord, @NonNull TextView btnFinish, @NonNull ImageView ivBack, @NonNull ImageView pauseIcon, @NonNull ImageView startIcon, @NonNull TextView tvDuration, @NonNull TextView tvLanguage, @NonNull WaveView waveView) {
        this.rootView = rootView;
        this.btnRecord = btnRecord;
        this.btnFinish = btnFinish;
        this.ivBack = ivBack;
        this.pauseIcon = pauseIcon;
        this.startIcon = startIcon;
        this.tvDuration = tvDuration;
        this.tvLanguage = tvLanguage;
        this.waveView = waveView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCardRecordBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false give a detached root with no container layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCardRecordBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so a parent only provides layout parameters. The addView below
        // attaches, and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_card_record, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCardRecordBinding bind(@NonNull View rootView) {
        int id;
        // Each step sets id before its lookup, so a break carries the failing id to the throw. For
        // example, if pause_icon is missing, btn_record, btn_finish and iv_back were found, id is
        // R.id.pause_icon, and the later lookups never run.
        missingId: {
            id = R.id.btn_record;
            FrameLayout btnRecord = ViewBindings.findChildViewById(rootView, id);
            if (btnRecord == null) {
                break missingId;
            }

            id = R.id.btn_finish;
            TextView btnFinish = ViewBindings.findChildViewById(rootView, id);
            if (btnFinish == null) {
                break missingId;
            }

            id = R.id.iv_back;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.pause_icon;
            ImageView pauseIcon = ViewBindings.findChildViewById(rootView, id);
            if (pauseIcon == null) {
                break missingId;
            }

            id = R.id.start_icon;
            ImageView startIcon = ViewBindings.findChildViewById(rootView, id);
            if (startIcon == null) {
                break missingId;
            }

            id = R.id.tv_duration;
            TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
            if (tvDuration == null) {
                break missingId;
            }

            id = R.id.tv_language;
            TextView tvLanguage = ViewBindings.findChildViewById(rootView, id);
            if (tvLanguage == null) {
                break missingId;
            }

            id = R.id.wave_view;
            // The generic lookup is cast to WaveView on assignment, so a view of another type
            // under wave_view throws ClassCastException instead of yielding null.
            WaveView waveView = ViewBindings.findChildViewById(rootView, id);
            if (waveView == null) {
                break missingId;
            }

            // Reached only with all eight views non-null; the cast requires the root to be a
            // LinearLayout.
            return new ActivityCardRecordBinding((LinearLayout) rootView, btnRecord, btnFinish, ivBack, pauseIcon, startIcon, tvDuration, tvLanguage, waveView);
        }
        // getResourceName turns the id into a package:id/entry name so the message shows which
        // view was absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
