/*
 * Holds typed references to the views of the image_chat layout, whose root is a LinearLayout. The
 * layout covers the chat list, a recording strip, the input row and an options panel. inflate
 * builds the layout and passes its root to bind. bind finds each required child and throws on the
 * first one that is absent, and only then calls the constructor with all the views.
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
 * View binding of the image_chat layout.
 */
public final class ImageChatBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final ImageView ivBack;
    @NonNull
    public final ImageView ivDelete;
    @NonNull
    public final RecyclerView rvChat;
    @NonNull
    public final LinearLayout layoutRecording;
    @NonNull
    public final TextView tvRecordTime;
    @NonNull
    public final ImageView btnStopVoice;
    @NonNull
    public final ImageView ivVoice;
    @NonNull
    public final EditText etInput;
    @NonNull
    public final ImageView ivMore;
    @NonNull
    public final TextView btnSend;
    @NonNull
    public final LinearLayout layoutMoreOpt;
    @NonNull
    public final TextView btnAlbum;
    @NonNull
    public final TextView btnClear;

    /**
     * Receives views that bind has already found and checked, so it does no lookups of its own.
     */
    private ImageChatBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack, @NonNull ImageView ivDelete, @NonNull RecyclerView rvChat, @NonNull LinearLayout layoutRecording, @NonNull TextView tvRecordTime, @NonNull ImageView btnStopVoice, @NonNull ImageView ivVoice, @NonNull EditText etInput, @NonNull ImageView ivMore, @NonNull TextView btnSend, @NonNull LinearLayout layoutMoreOpt, @NonNull TextView btnAlbum, @NonNull TextView btnClear) {
        this.rootView = rootView;
        this.ivBack = ivBack;
        this.ivDelete = ivDelete;
        this.rvChat = rvChat;
        this.layoutRecording = layoutRecording;
        this.tvRecordTime = tvRecordTime;
        this.btnStopVoice = btnStopVoice;
        this.ivVoice = ivVoice;
        this.etInput = etInput;
        this.ivMore = ivMore;
        this.btnSend = btnSend;
        this.layoutMoreOpt = layoutMoreOpt;
        this.btnAlbum = btnAlbum;
        this.btnClear = btnClear;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ImageChatBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout params declared on the XML root are not resolved against a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ImageChatBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and added afterwards when asked, so bind always receives the
        // layout's own root view; attachToParent true with a null parent throws on addView.
        View root = inflater.inflate(R.layout.image_chat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ImageChatBinding bind(@NonNull View rootView) {
        // id holds the resource id of the lookup in progress, so after a break it names the view
        // that was not found.
        int id;
        // Labeled block: each failed lookup breaks out to the error path below it, and the return
        // at its end is reached only when every view was found.
        missingId: {
            id = R.id.iv_back;
            // ViewBindings.findChildViewById searches the children of rootView, not rootView
            // itself.
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                // Later lookups are skipped once one fails, so only the first missing view is
                // reported.
                break missingId;
            }
            id = R.id.iv_delete;
            ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
            if (ivDelete == null) {
                break missingId;
            }
            id = R.id.rv_chat;
            RecyclerView rvChat = ViewBindings.findChildViewById(rootView, id);
            if (rvChat == null) {
                break missingId;
            }
            id = R.id.layout_recording;
            LinearLayout layoutRecording = ViewBindings.findChildViewById(rootView, id);
            if (layoutRecording == null) {
                break missingId;
            }
            id = R.id.tv_record_time;
            TextView tvRecordTime = ViewBindings.findChildViewById(rootView, id);
            if (tvRecordTime == null) {
                break missingId;
            }
            id = R.id.btn_stop_voice;
            ImageView btnStopVoice = ViewBindings.findChildViewById(rootView, id);
            if (btnStopVoice == null) {
                break missingId;
            }
            id = R.id.iv_voice;
            ImageView ivVoice = ViewBindings.findChildViewById(rootView, id);
            if (ivVoice == null) {
                break missingId;
            }
            id = R.id.et_input;
            EditText etInput = ViewBindings.findChildViewById(rootView, id);
            if (etInput == null) {
                break missingId;
            }
            id = R.id.iv_more;
            ImageView ivMore = ViewBindings.findChildViewById(rootView, id);
            if (ivMore == null) {
                break missingId;
            }
            id = R.id.btn_send;
            TextView btnSend = ViewBindings.findChildViewById(rootView, id);
            if (btnSend == null) {
                break missingId;
            }
            id = R.id.layout_more_opt;
            LinearLayout layoutMoreOpt = ViewBindings.findChildViewById(rootView, id);
            if (layoutMoreOpt == null) {
                break missingId;
            }
            id = R.id.btn_album;
            TextView btnAlbum = ViewBindings.findChildViewById(rootView, id);
            if (btnAlbum == null) {
                break missingId;
            }
            id = R.id.btn_clear;
            TextView btnClear = ViewBindings.findChildViewById(rootView, id);
            if (btnClear == null) {
                break missingId;
            }
            // The cast needs rootView to be a LinearLayout; another root type throws
            // ClassCastException.
            return new ImageChatBinding((LinearLayout) rootView, ivBack, ivDelete, rvChat, layoutRecording, tvRecordTime, btnStopVoice, ivVoice, etInput, ivMore, btnSend, layoutMoreOpt, btnAlbum, btnClear);
        }
        // getResourceName turns the numeric id into its package:type/name form, so an absent
        // btn_clear is reported under that name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
