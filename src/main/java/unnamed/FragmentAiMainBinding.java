/*
 * Holds typed references to the views of the fragment_ai_main layout, whose root is a ScrollView.
 * inflate builds the layout and hands the root to bind. bind casts the root and lets the
 * constructor look up each child once by id. Callers then reach the views through the public
 * fields and getRoot.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * View binding of the fragment_ai_main layout (AiMainFragment).
 */
public final class FragmentAiMainBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;
    @NonNull
    public final ImageView backButton;
    @NonNull
    public final View backSpacer;
    @NonNull
    public final TextView deviceNameText;
    @NonNull
    public final ImageView deviceSelectButton;
    @NonNull
    public final ImageView avatarImage;
    @NonNull
    public final ImageView settingsButton;
    @NonNull
    public final Button machineTranslationButton;
    @NonNull
    public final Button convTranslationButton;
    @NonNull
    public final Button voiceTranslationButton;
    @NonNull
    public final Button simulInterpButton;
    @NonNull
    public final Button aiChatButton;
    @NonNull
    public final Button aiDrawButton;
    @NonNull
    public final Button freeTalkButton;
    @NonNull
    public final Button videoTranslationButton;
    @NonNull
    public final Button voiceAssistantButton;
    @NonNull
    public final Button languageSelectButton;
    @NonNull
    public final Button chinaMobileButton;
    @NonNull
    public final Button recordListButton;

    /**
     * Each field comes from findViewById on the root, which searches the whole tree below it, so
     * the order of the lookups has no effect.
     */
    private FragmentAiMainBinding(@NonNull ScrollView rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        this.backSpacer = rootView.findViewById(R.id.back_spacer);
        this.deviceNameText = rootView.findViewById(R.id.device_name_text);
        this.deviceSelectButton = rootView.findViewById(R.id.device_select_button);
        this.avatarImage = rootView.findViewById(R.id.avatar_image);
        this.settingsButton = rootView.findViewById(R.id.settings_button);
        this.machineTranslationButton = rootView.findViewById(R.id.machine_translation_button);
        this.convTranslationButton = rootView.findViewById(R.id.conv_translation_button);
        this.voiceTranslationButton = rootView.findViewById(R.id.voice_translation_button);
        this.simulInterpButton = rootView.findViewById(R.id.simul_interp_button);
        this.aiChatButton = rootView.findViewById(R.id.ai_chat_button);
        this.aiDrawButton = rootView.findViewById(R.id.ai_draw_button);
        this.freeTalkButton = rootView.findViewById(R.id.free_talk_button);
        this.videoTranslationButton = rootView.findViewById(R.id.video_translation_button);
        this.voiceAssistantButton = rootView.findViewById(R.id.voice_assistant_button);
        this.languageSelectButton = rootView.findViewById(R.id.language_select_button);
        this.chinaMobileButton = rootView.findViewById(R.id.china_mobile_button);
        this.recordListButton = rootView.findViewById(R.id.record_list_button);
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentAiMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout params declared on the XML root are not resolved against a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentAiMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated unattached and then added by hand when attachToParent is
        // set, so bind receives the layout's own root rather than the parent; attachToParent true
        // with a null parent throws on addView.
        View root = inflater.inflate(R.layout.fragment_ai_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentAiMainBinding bind(@NonNull View rootView) {
        // The cast requires the root to be a ScrollView; any other view type throws
        // ClassCastException.
        return new FragmentAiMainBinding((ScrollView) rootView);
    }
}
