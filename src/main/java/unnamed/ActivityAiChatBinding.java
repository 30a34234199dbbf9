/*
 * Gives typed access to the views of the AI chat screen: the top buttons, the message list, the
 * timer row and the input bar. inflate builds the activity_ai_chat tree and hands its root to
 * bind. bind finds all eleven child views by id, one after another, and fails at once with an
 * exception naming the first id it cannot find. Only a complete set reaches the private
 * constructor, which stores the views as final fields for callers to read.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;

/**
 * View binding of the activity_ai_chat layout.
 */
public final class ActivityAiChatBinding implements ViewBinding {
    /**
     * Top of the tree, returned by getRoot; bind casts the given root to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView backButton;
    @NonNull
    public final ImageView playButton;
    @NonNull
    public final ImageView callButton;
    @NonNull
    public final ImageView deleteButton;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final LinearLayout timerLayout;
    @NonNull
    public final TextView timerText;
    @NonNull
    public final ImageView stopButton;
    @NonNull
    public final ImageView micButton;
    @NonNull
    public final EditText inputEdit;
    @NonNull
    public final TextView sendButton;

    /**
     * Receives views that bind has already found, so every field set here refers to a view in the
     * tree.
     */
    private ActivityAiChatBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton, @NonNull ImageView playButton, @NonNull ImageView callButton, @NonNull ImageView deleteButton, @NonNull RecyclerView recyclerView, @NonNull LinearLayout timerLayout, @NonNull TextView timerText, @NonNull ImageView stopButton, @NonNull ImageView micButton, @NonNull EditText inputEdit, @NonNull TextView sendButton) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.playButton = playButton;
        this.callButton = callButton;
        this.deleteButton = deleteButton;
        this.recyclerView = recyclerView;
        this.timerLayout = timerLayout;
        this.timerText = timerText;
        this.stopButton = stopButton;
        this.micButton = micButton;
        this.inputEdit = inputEdit;
        this.sendButton = sendButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing a parent with attachToParent true adds the new root to it after inflating; true with
     * a null parent fails at addView.
     */
    @NonNull
    public static ActivityAiChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Always false here, so the inflater returns the layout's own root, the view bind expects,
        // and uses the parent only for layout parameters.
        View root = inflater.inflate(R.layout.activity_ai_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAiChatBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, when a break leaves the block, it still holds the id of
        // the view that was not found.
        int id;
        // Lookups follow the constructor's argument order; the first missing view stops the rest,
        // so the exception names only that one.
        missingId: {
            id = R.id.back_button;
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.play_button;
            ImageView playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }
            id = R.id.call_button;
            ImageView callButton = ViewBindings.findChildViewById(rootView, id);
            if (callButton == null) {
                break missingId;
            }
            id = R.id.delete_button;
            ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
            if (deleteButton == null) {
                break missingId;
            }
            id = R.id.recycler_view;
            // The generic findChildViewById returns the type the variable asks for, so a view with
            // this id but of another type would fail with ClassCastException rather than give
            // null.
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }
            id = R.id.timer_layout;
            LinearLayout timerLayout = ViewBindings.findChildViewById(rootView, id);
            if (timerLayout == null) {
                break missingId;
            }
            id = R.id.timer_text;
            TextView timerText = ViewBindings.findChildViewById(rootView, id);
            if (timerText == null) {
                break missingId;
            }
            id = R.id.stop_button;
            ImageView stopButton = ViewBindings.findChildViewById(rootView, id);
            if (stopButton == null) {
                break missingId;
            }
            id = R.id.mic_button;
            ImageView micButton = ViewBindings.findChildViewById(rootView, id);
            if (micButton == null) {
                break missingId;
            }
            id = R.id.input_edit;
            EditText inputEdit = ViewBindings.findChildViewById(rootView, id);
            if (inputEdit == null) {
                break missingId;
            }
            id = R.id.send_button;
            TextView sendButton = ViewBindings.findChildViewById(rootView, id);
            if (sendButton == null) {
                break missingId;
            }
            // Reached only when none of the eleven lookups gave null.
            return new ActivityAiChatBinding((LinearLayout) rootView, backButton, playButton, callButton, deleteButton, recyclerView, timerLayout, timerText, stopButton, micButton, inputEdit, sendButton);
        }
        // Example: with mic_button absent, the first eight lookups succeed, id holds
        // R.id.mic_button, and getResourceName gives its full name, ending in id/mic_button, for
        // the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
