/*
 * Inflates or wraps the voice-assistant layout and holds its root and four child views: a close
 * button, the chat list, the listening panel and the status text. Both inflate methods end in
 * bind, which passes the root to the constructor, and the constructor looks up each child by id.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * View binding of the dialog_voice_assistant layout (VoiceAssistantDialog).
 */
public final class DialogVoiceAssistantBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final RecyclerView chatRecyclerView;
    @NonNull
    public final LinearLayout listeningView;
    @NonNull
    public final TextView statusText;

    private DialogVoiceAssistantBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
        // findViewById searches every view below the root, not only its direct children.
        this.closeButton = rootView.findViewById(R.id.close_button);
        this.chatRecyclerView = rootView.findViewById(R.id.chat_recycler_view);
        this.listeningView = rootView.findViewById(R.id.listening_view);
        this.statusText = rootView.findViewById(R.id.status_text);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogVoiceAssistantBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogVoiceAssistantBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added to the parent afterwards, so bind always receives the
        // layout root. attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_voice_assistant, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogVoiceAssistantBinding bind(@NonNull View rootView) {
        // The root must be the layout's LinearLayout; the cast throws for any other view.
        return new DialogVoiceAssistantBinding((LinearLayout) rootView);
    }
}
