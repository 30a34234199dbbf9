/*
 * Holds typed references to the children of the activity_ai_home layout: image views, a
 * device-name label, many feature buttons and one LinearLayout container. inflate inflates the
 * layout, optionally attaches it, and calls bind. bind casts the root to ScrollView and lets the
 * private constructor look up every child by id once. Callers then reach the views through the
 * public final fields and the root through getRoot.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * View binding of the activity_ai_home layout (AIHomeActivity).
 */
public final class ActivityAiHomeBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final ImageView ivBack;
    @NonNull
    public final View vBackSpace;
    @NonNull
    public final TextView tvDeviceName;
    @NonNull
    public final ImageView ivDeviceList;
    @NonNull
    public final ImageView ivAvatar;
    @NonNull
    public final ImageView ivSettings;
    @NonNull
    public final Button btnMachineTranslation;
    @NonNull
    public final Button btnConvTranslation;
    @NonNull
    public final Button btnVoiceTranslation;
    @NonNull
    public final Button btnSimulInterp;
    @NonNull
    public final Button btnAiChat;
    @NonNull
    public final Button btnAiDraw;
    @NonNull
    public final Button btnFreeTalk;
    @NonNull
    public final Button btnVideoTranslation;
    @NonNull
    public final Button btnVoiceAssistant;
    @NonNull
    public final Button btnSetWakeWord;
    @NonNull
    public final Button btnChinaMobile;
    @NonNull
    public final Button btnRecordList;
    @NonNull
    public final Button btnCallTranslation;
    @NonNull
    public final LinearLayout layoutExtraFeature;
    @NonNull
    public final Button btnSpeechRecognition;
    @NonNull
    public final Button btnMtas;
    @NonNull
    public final Button btnSleepMusic;

    /**
     * Lookups run in declaration order over the whole ScrollView subtree, and none is checked for
     * null. A layout lacking an id yields a null field rather than an exception here. Because the
     * generic findViewById result is cast on assignment, an element of the wrong type under an id
     * (say a TextView under btn_ai_chat) throws ClassCastException.
     */
    private ActivityAiHomeBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        this.ivBack = rootView.findViewById(R.id.iv_back);
        // The field is declared as plain View, so the id may sit on any widget type without a
        // type-specific cast.
        this.vBackSpace = rootView.findViewById(R.id.v_back_space);
        this.tvDeviceName = rootView.findViewById(R.id.tv_device_name);
        this.ivDeviceList = rootView.findViewById(R.id.iv_device_list);
        this.ivAvatar = rootView.findViewById(R.id.iv_avatar);
        this.ivSettings = rootView.findViewById(R.id.iv_settings);
        this.btnMachineTranslation = rootView.findViewById(R.id.btn_machine_translation);
        this.btnConvTranslation = rootView.findViewById(R.id.btn_conv_translation);
        this.btnVoiceTranslation = rootView.findViewById(R.id.btn_voice_translation);
        this.btnSimulInterp = rootView.findViewById(R.id.btn_simul_interp);
        this.btnAiChat = rootView.findViewById(R.id.btn_ai_chat);
        this.btnAiDraw = rootView.findViewById(R.id.btn_ai_draw);
        this.btnFreeTalk = rootView.findViewById(R.id.btn_free_talk);
        this.btnVideoTranslation = rootView.findViewById(R.id.btn_video_translation);
        this.btnVoiceAssistant = rootView.findViewById(R.id.btn_voice_assistant);
        this.btnSetWakeWord = rootView.findViewById(R.id.btn_set_wake_word);
        this.btnChinaMobile = rootView.findViewById(R.id.btn_china_mobile);
        this.btnRecordList = rootView.findViewById(R.id.btn_record_list);
        this.btnCallTranslation = rootView.findViewById(R.id.btn_call_translation);
        // Assigning to a LinearLayout field casts the result, so another container type under this
        // id throws ClassCastException here.
        this.layoutExtraFeature = rootView.findViewById(R.id.layout_extra_feature);
        this.btnSpeechRecognition = rootView.findViewById(R.id.btn_speech_recognition);
        this.btnMtas = rootView.findViewById(R.id.btn_mtas);
        this.btnSleepMusic = rootView.findViewById(R.id.btn_sleep_music);
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAiHomeBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and false, giving a detached root without container layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAiHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false so a parent, when given, only sets layout parameters.
        // The addView below does the attaching and needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.activity_ai_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAiHomeBinding bind(@NonNull View rootView) {
        // The cast requires the layout root to be a ScrollView; any other root type throws
        // ClassCastException.
        return new ActivityAiHomeBinding((ScrollView) rootView);
    }
}
