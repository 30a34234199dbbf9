/*
 * View binding for the video translation screen (ai_activity_video_translation).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

public final class VideoTranslationBinding implements ViewBinding {
    @NonNull public final LinearLayout rootView;
    @NonNull public final ImageView backButton;
    @NonNull public final View controlsLayout;
    @NonNull public final View sourceLangButton;
    @NonNull public final TextView sourceLangText;
    @NonNull public final ImageView swapButton;
    @NonNull public final View targetLangButton;
    @NonNull public final TextView targetLangText;
    @NonNull public final TextView recordButton;

    /**
     * Looks each view up by id under the given root with findViewById. The fields typed View
     * (controls and both language buttons) accept any view class, while the others are cast on
     * assignment and throw ClassCastException if the layout uses another type.
     */
    private VideoTranslationBinding(@NonNull LinearLayout root) {
        rootView = root;
        backButton = root.findViewById(R.id.iv_back);
        controlsLayout = root.findViewById(R.id.ll_controls);
        sourceLangButton = root.findViewById(R.id.ll_source_lang);
        sourceLangText = root.findViewById(R.id.tv_source_lang);
        swapButton = root.findViewById(R.id.iv_swap);
        targetLangButton = root.findViewById(R.id.ll_target_lang);
        targetLangText = root.findViewById(R.id.tv_target_lang);
        recordButton = root.findViewById(R.id.tv_record);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VideoTranslationBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root's layout_ attributes are not applied; the root
        // must be a LinearLayout or the cast throws. There is no overload here that attaches to a
        // parent.
        return new VideoTranslationBinding((LinearLayout) inflater.inflate(R.layout.ai_activity_video_translation, null, false));
    }
}
