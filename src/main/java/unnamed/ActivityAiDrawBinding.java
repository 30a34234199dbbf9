/*
 * Binds the activity_ai_draw layout to typed fields and refuses to build a binding unless every
 * required child is present. The inflate overloads inflate the layout, optionally add it to a
 * parent, then call bind. bind looks up nine children one by one and passes them to the private
 * constructor. The first absent id stops the search and becomes a NullPointerException naming that
 * id. getRoot returns the LinearLayout root the fields were found under.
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
 * View binding of the activity_ai_draw layout.
 */
public final class ActivityAiDrawBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView backButton;
    @NonNull
    public final ImageView clearButton;
    @NonNull
    public final RecyclerView chatRecyclerView;
    @NonNull
    public final LinearLayout timerLayout;
    @NonNull
    public final TextView timerText;
    @NonNull
    public final ImageView stopButton;
    @NonNull
    public final ImageView toggleButton;
    @NonNull
    public final EditText inputEdit;
    @NonNull
    public final TextView sendButton;

    /**
     * Only bind calls this, and only after checking each argument, so every field holds a view
     * found under rootView.
     */
    private ActivityAiDrawBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton, @NonNull ImageView clearButton, @NonNull RecyclerView chatRecyclerView, @NonNull LinearLayout timerLayout, @NonNull TextView timerText, @NonNull ImageView stopButton, @NonNull ImageView toggleButton, @NonNull EditText inputEdit, @NonNull TextView sendButton) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.clearButton = clearButton;
        this.chatRecyclerView = chatRecyclerView;
        this.timerLayout = timerLayout;
        this.timerText = timerText;
        this.stopButton = stopButton;
        this.toggleButton = toggleButton;
        this.inputEdit = inputEdit;
        this.sendButton = sendButton;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAiDrawBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout parameters from a container and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAiDrawBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so a given parent only sets layout parameters; attaching happens
        // below and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_ai_draw, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAiDrawBinding bind(@NonNull View rootView) {
        // id always holds the id currently being looked up, so when a check breaks out of the
        // block it still names the view that was missing.
        int id;
        // The labeled block gives one shared failure path: any break skips the constructor call
        // and falls through to the throw below. Checks run in field order, so only the first
        // missing view is reported. For example, with both clear_button and send_button absent,
        // the message names clear_button.
        missingId: {
            id = R.id.back_button;
            ImageView backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }
            id = R.id.clear_button;
            ImageView clearButton = ViewBindings.findChildViewById(rootView, id);
            if (clearButton == null) {
                break missingId;
            }
            id = R.id.chat_recycler_view;
            RecyclerView chatRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (chatRecyclerView == null) {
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
            id = R.id.toggle_button;
            ImageView toggleButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleButton == null) {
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
            // Reached only when all nine lookups returned non-null. The cast requires the root to
            // be a LinearLayout.
            return new ActivityAiDrawBinding((LinearLayout) rootView, backButton, clearButton, chatRecyclerView, timerLayout, timerText, stopButton, toggleButton, inputEdit, sendButton);
        }
        // getResourceName turns the numeric id into a readable package:id/entry name, such as one
        // ending in id/timer_text, for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
