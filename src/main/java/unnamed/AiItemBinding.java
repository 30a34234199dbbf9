/*
 * Gives typed access to one AI message row: avatar, message text, and play and stop icons.
 * inflate, with or without a parent, creates the ai_item layout and passes its root to bind, which
 * requires all four children and throws a NullPointerException naming the first absent id.
 * Instances exist only through bind, since the constructor is private.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;

/**
 * View binding of the ai_item layout.
 */
public final class AiItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView avatarView;
    @NonNull
    public final TextView messageText;
    @NonNull
    public final ImageView playButton;
    @NonNull
    public final ImageView stopButton;

    private AiItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarView, @NonNull TextView messageText, @NonNull ImageView playButton, @NonNull ImageView stopButton) {
        this.rootView = rootView;
        this.avatarView = avatarView;
        this.messageText = messageText;
        this.playButton = playButton;
        this.stopButton = stopButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AiItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent false the row comes back detached, sized by the parent's layout
     * parameters; true requires a non-null parent.
     */
    @NonNull
    public static AiItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.ai_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Stops at the first missing child: if play_button is absent, stop_button is never looked up
     * and the message names play_button.
     */
    @NonNull
    public static AiItemBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.avatar_view;
            ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
            if (avatarView == null) {
                break missingId;
            }
            id = R.id.message_text;
            TextView messageText = ViewBindings.findChildViewById(rootView, id);
            if (messageText == null) {
                break missingId;
            }
            id = R.id.play_button;
            ImageView playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }
            id = R.id.stop_button;
            ImageView stopButton = ViewBindings.findChildViewById(rootView, id);
            if (stopButton == null) {
                break missingId;
            }
            // Casts the root only after all four lookups, so a wrong root type surfaces as a
            // ClassCastException here.
            return new AiItemBinding((LinearLayout) rootView, avatarView, messageText, playButton, stopButton);
        }
        // The resource name puts a readable id in the message instead of the raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
