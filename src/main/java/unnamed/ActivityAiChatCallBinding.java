/*
 * Gives callers typed handles to the children of the activity_ai_chat_call layout. Both inflate
 * overloads inflate the layout, optionally add it to a parent, and pass the root to bind, which
 * hands it to the private constructor. That constructor looks up each child by id once and keeps
 * it in a final field. getRoot returns the RelativeLayout under which those lookups ran.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * View binding of the activity_ai_chat_call layout (AIChatCallActivity).
 */
public final class ActivityAiChatCallBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;
    @NonNull
    public final ImageView backButton;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final TextView showTextButton;
    @NonNull
    public final TextView hideTextButton;
    @NonNull
    public final View waveView;
    @NonNull
    public final ImageView toggleListButton;
    @NonNull
    public final ImageView micButton;
    @NonNull
    public final ImageView closeButton;

    /**
     * Each lookup searches the inflated tree by id, and the result is kept so later access needs
     * no search. None of the results is checked here, so an id absent from the layout leaves its
     * field null.
     */
    private ActivityAiChatCallBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
        this.backButton = rootView.findViewById(R.id.back_button);
        this.recyclerView = rootView.findViewById(R.id.recycler_view);
        this.showTextButton = rootView.findViewById(R.id.show_text_button);
        this.hideTextButton = rootView.findViewById(R.id.hide_text_button);
        this.waveView = rootView.findViewById(R.id.wave_view);
        this.toggleListButton = rootView.findViewById(R.id.toggle_list_button);
        this.micButton = rootView.findViewById(R.id.mic_button);
        this.closeButton = rootView.findViewById(R.id.close_button);
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAiChatCallBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false give a detached root with no layout parameters from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAiChatCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is passed as false, so a non-null parent only supplies layout parameters
        // and the addView below does the attaching. A true attachToParent with a null parent
        // throws at addView.
        View root = inflater.inflate(R.layout.activity_ai_chat_call, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAiChatCallBinding bind(@NonNull View rootView) {
        // The cast requires the layout root to be a RelativeLayout; any other root type throws
        // ClassCastException.
        return new ActivityAiChatCallBinding((RelativeLayout) rootView);
    }
}
