/*
 * View binding for the call translation screen (ai_activity_call_translation).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * Each field holds the view found under one id inside the inflated layout, and rootView is the
 * layout's top LinearLayout itself. Instances come only from inflate, because the constructor is
 * private.
 */
public final class CallTranslationBinding implements ViewBinding {
    @NonNull public final LinearLayout rootView;
    @NonNull public final ImageView backButton;
    @NonNull public final TextView timerText;
    @NonNull public final TextView latencyText;
    @NonNull public final ImageView windowToggle;
    @NonNull public final ImageView infoButton;
    @NonNull public final View idlePanel;
    @NonNull public final ImageView headerImage;
    @NonNull public final RecyclerView transcriptList;
    @NonNull public final View sourceLangLayout;
    @NonNull public final TextView sourceLangText;
    @NonNull public final View targetLangLayout;
    @NonNull public final TextView targetLangText;
    @NonNull public final TextView statusText;
    @NonNull public final ImageView speakerButton;
    @NonNull public final ImageView startButton;
    @NonNull public final ImageView stopButton;
    @NonNull public final ImageView micButton;

    /**
     * Every child view is looked up once, by id, so callers read the fields instead of searching
     * the tree again. findViewById searches only root and the views below it, so each id has to
     * belong to this layout's hierarchy.
     */
    private CallTranslationBinding(@NonNull LinearLayout root) {
        rootView = root;
        backButton = root.findViewById(R.id.iv_back);
        timerText = root.findViewById(R.id.tv_timer);
        latencyText = root.findViewById(R.id.tv_latency);
        windowToggle = root.findViewById(R.id.iv_window);
        infoButton = root.findViewById(R.id.iv_info);
        idlePanel = root.findViewById(R.id.ll_idle);
        headerImage = root.findViewById(R.id.iv_header);
        transcriptList = root.findViewById(R.id.rv_transcript);
        sourceLangLayout = root.findViewById(R.id.ll_source_lang);
        sourceLangText = root.findViewById(R.id.tv_source_lang);
        targetLangLayout = root.findViewById(R.id.ll_target_lang);
        targetLangText = root.findViewById(R.id.tv_target_lang);
        statusText = root.findViewById(R.id.tv_status);
        speakerButton = root.findViewById(R.id.iv_speaker);
        startButton = root.findViewById(R.id.iv_start);
        stopButton = root.findViewById(R.id.iv_stop);
        micButton = root.findViewById(R.id.iv_mic);
    }

    /**
     * Returns the inflated top view under which every other field was looked up; it is the one
     * view of this binding that is not a child.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the root's layout parameters are not
     * resolved against any container. The cast needs the layout's top element to be a
     * LinearLayout, or it throws ClassCastException. Each call builds a new view tree and a new
     * binding.
     */
    @NonNull
    public static CallTranslationBinding inflate(@NonNull LayoutInflater inflater) {
        return new CallTranslationBinding((LinearLayout) inflater.inflate(R.layout.ai_activity_call_translation, null, false));
    }
}
