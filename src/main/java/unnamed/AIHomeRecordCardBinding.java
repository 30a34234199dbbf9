/*
 * Gives typed access to the views of the home card screen. A caller gets an instance through one
 * of the inflate methods, which build the layout's view tree, or through bind on a tree built
 * elsewhere. Both paths end in the private constructor, which looks up each of the nineteen child
 * views once by its id under the root and keeps it in a final field. Later code then reads those
 * fields instead of searching the tree again.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * View binding of the activity_ai_home_record_card layout (AIHomeRecordCardActivity).
 */
public final class AIHomeRecordCardBinding implements ViewBinding {
    /**
     * The inflated tree's top view, returned by getRoot; bind requires it to be a ScrollView.
     */
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final ImageView ivBack;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvDeviceName;
    @NonNull
    public final ImageView ivSwitchDevice;
    @NonNull
    public final ImageView ivAvatar;
    @NonNull
    public final ImageView ivSettings;
    @NonNull
    public final LinearLayout layoutRecord;
    @NonNull
    public final LinearLayout layoutMachineTranslation;
    @NonNull
    public final LinearLayout layoutConvTranslation;
    @NonNull
    public final LinearLayout layoutVoiceTranslation;
    @NonNull
    public final LinearLayout layoutSimulInterp;
    @NonNull
    public final LinearLayout layoutAiChat;
    @NonNull
    public final LinearLayout layoutAiDraw;
    @NonNull
    public final LinearLayout layoutFreeTalk;
    @NonNull
    public final LinearLayout layoutVoiceAssistant;
    @NonNull
    public final LinearLayout layoutCallTranslation;
    @NonNull
    public final LinearLayout layoutCallRecord;
    @NonNull
    public final LinearLayout layoutHongEnWeb;
    @NonNull
    public final LinearLayout layoutExtraFeature;

    /**
     * Runs every lookup eagerly, in declaration order, against the root passed in; the fields
     * never change afterwards.
     */
    private AIHomeRecordCardBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        this.ivBack = rootView.findViewById(R.id.iv_back);
        this.tvTitle = rootView.findViewById(R.id.tv_title);
        this.tvDeviceName = rootView.findViewById(R.id.tv_device_name);
        this.ivSwitchDevice = rootView.findViewById(R.id.iv_switch_device);
        this.ivAvatar = rootView.findViewById(R.id.iv_avatar);
        this.ivSettings = rootView.findViewById(R.id.iv_settings);
        this.layoutRecord = rootView.findViewById(R.id.layout_record);
        this.layoutMachineTranslation = rootView.findViewById(R.id.layout_machine_translation);
        this.layoutConvTranslation = rootView.findViewById(R.id.layout_conv_translation);
        this.layoutVoiceTranslation = rootView.findViewById(R.id.layout_voice_translation);
        this.layoutSimulInterp = rootView.findViewById(R.id.layout_simul_interp);
        this.layoutAiChat = rootView.findViewById(R.id.layout_ai_chat);
        this.layoutAiDraw = rootView.findViewById(R.id.layout_ai_draw);
        this.layoutFreeTalk = rootView.findViewById(R.id.layout_free_talk);
        this.layoutVoiceAssistant = rootView.findViewById(R.id.layout_voice_assistant);
        this.layoutCallTranslation = rootView.findViewById(R.id.layout_call_translation);
        this.layoutCallRecord = rootView.findViewById(R.id.layout_call_record);
        this.layoutHongEnWeb = rootView.findViewById(R.id.layout_hong_en_web);
        this.layoutExtraFeature = rootView.findViewById(R.id.layout_extra_feature);
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shorthand for a detached tree, with no parent and no attaching.
     */
    @NonNull
    public static AIHomeRecordCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AIHomeRecordCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // False is passed even when attaching, so the inflater returns the layout's own root
        // rather than the parent, and uses the parent, when given, only for layout parameters;
        // attaching happens in the next step.
        View root = inflater.inflate(R.layout.activity_ai_home_record_card, parent, false);
        // Attaching needs a non-null parent; a null parent with true here would fail on the
        // addView call.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AIHomeRecordCardBinding bind(@NonNull View rootView) {
        // The cast throws ClassCastException if the given root is not a ScrollView, for example
        // when bind is handed a child view rather than the layout's top view.
        return new AIHomeRecordCardBinding((ScrollView) rootView);
    }
}
