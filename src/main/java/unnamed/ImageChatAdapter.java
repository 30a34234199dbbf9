/*
 * Shows AIChatImageUnderstandingListItem rows in a RecyclerView, with an image layout for picture
 * rows and a text layout for the rest. setItems replaces the whole list and setPlayingSid marks
 * the answer being read out; both redraw every row. Binding decides per row whether play or stop
 * shows and forwards taps to the listener, which may be null.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selviro.ai.R;
import com.selviro.ai.data.AIChatImageUnderstandingListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The image-understanding chat: pictures, questions and answers (answers with play and stop
 * buttons). Tapping a row, play or stop goes to the OnItemActionListener.
 */
public class ImageChatAdapter extends RecyclerView.Adapter<ImageChatAdapter.Holder> {

    public interface OnItemActionListener {
        void onPlayClick(AIChatImageUnderstandingListItem item);

        void onItemClick(AIChatImageUnderstandingListItem item);

        void onInterruptClick(AIChatImageUnderstandingListItem item);
    }

    /**
     * The adapter's own copy of the rows: setItems copies the caller's list in, so later changes
     * to that list don't show until setItems runs again.
     */
    private final List<AIChatImageUnderstandingListItem> items = new ArrayList<>();
    private OnItemActionListener listener;
    /**
     * Sid of the answer being read out, or null; onBindViewHolder compares it with each row's sid.
     */
    private String playingSid;

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public void setItems(List<AIChatImageUnderstandingListItem> list) {
        items.clear();
        // A null list just empties the adapter.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void setPlayingSid(String sid) {
        playingSid = sid;
        notifyDataSetChanged();
    }

    public AIChatImageUnderstandingListItem getItem(int position) {
        return items.get(position);
    }

    /** The last row when it is an answer, else null (a picture or question came after it). */
    public AIChatImageUnderstandingListItem getLastAnswerItem() {
        if (items.isEmpty()) return null;
        AIChatImageUnderstandingListItem last = items.get(items.size() - 1);
        return last.getType() == AIChatImageUnderstandingListItem.TYPE_ANSWER ? last : null;
    }

    /** The newest picture of the chat, or null. */
    public AIChatImageUnderstandingListItem getLastImageItem() {
        // Scans from the end so the most recent picture wins; for rows image, question, image the
        // third row is returned.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getType() == AIChatImageUnderstandingListItem.TYPE_IMAGE) return items.get(i);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row type doubles as the view type, so onCreateViewHolder receives the item's type
        // constant directly.
        return items.get(position).getType();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Questions and answers alike share the text layout; only TYPE_IMAGE gets the image
        // layout.
        int layout = viewType == AIChatImageUnderstandingListItem.TYPE_IMAGE
                ? R.layout.image_chat_image_item : R.layout.image_chat_text_item;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AIChatImageUnderstandingListItem item = items.get(position);
        // Holder fields are null for views a layout lacks, so a non-null imageView marks a picture
        // row and the else branch handles text rows.
        if (holder.imageView != null) {
            if (!TextUtils.isEmpty(item.getFilePath())) {
                Glide.with(holder.imageView).load(new File(item.getFilePath())).into(holder.imageView);
            }
        } else {
            holder.messageText.setText(item.getMsg());
            boolean answer = item.getType() == AIChatImageUnderstandingListItem.TYPE_ANSWER;
            // Example: when playingSid equals an answer's sid, that row shows stop and hides play,
            // other answers show play, and questions show neither.
            boolean playing = answer && TextUtils.equals(playingSid, item.getSid());
            holder.playButton.setVisibility(answer && !playing ? View.VISIBLE : View.GONE);
            holder.stopButton.setVisibility(playing ? View.VISIBLE : View.GONE);
            // Listeners are set again on every bind with this row's item captured, replacing those
            // of the row the holder showed before.
            holder.playButton.setOnClickListener(v -> {
                if (listener != null) listener.onPlayClick(item);
            });
            holder.stopButton.setOnClickListener(v -> {
                if (listener != null) listener.onInterruptClick(item);
            });
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final ImageView imageView;
        final ImageView playButton;
        final ImageView stopButton;

        Holder(View view) {
            super(view);
            messageText = view.findViewById(R.id.message_text);
            imageView = view.findViewById(R.id.image_view);
            playButton = view.findViewById(R.id.play_button);
            stopButton = view.findViewById(R.id.stop_button);
        }
    }
}
