/*
 * Shows a translation conversation as a list of rows. The adapter keeps its own copy of the rows,
 * and each bind reads a row's text, translation, playing flag and role. Play taps are passed to
 * whichever of the two callback kinds is set, and the adapter never changes a row's playing flag
 * itself. A new icon shows only after the caller hands in updated rows through setData or
 * submitList.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.ChatListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List of a translation conversation: each row shows the recognised text and its translation,
 * role B's rows on the other side, with a button that plays (or stops) the translation.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.Holder> {

    /** Play/stop taps (voice translation). */
    public interface ItemCallback {
        void onPlay(ChatListItem item);

        void onStopPlay(ChatListItem item);
    }

    /** Play/stop taps (free talk). */
    public interface ChatItemListener {
        void onPlayClick(ChatListItem item);

        void onStopClick(ChatListItem item);
    }

    private final List<ChatListItem> items = new ArrayList<>();
    private ItemCallback itemCallback;
    private ChatItemListener listener;

    /**
     * Copies the rows into the adapter's own list, so later changes to the caller's list do not
     * show until the next call. A null list empties the adapter. Every row is redrawn because no
     * difference is computed.
     */
    public void setData(List<ChatListItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Behaves exactly like setData, and nothing is diffed.
     */
    public void submitList(List<ChatListItem> list) {
        setData(list);
    }

    public void setItemCallback(ItemCallback itemCallback) {
        this.itemCallback = itemCallback;
    }

    public void setListener(ChatItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_chat_translation, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ChatListItem item = items.get(position);
        holder.srcText.setText(item.getSrc());
        String trans = item.getTrans();
        holder.transText.setText(trans);
        // Blank means null or only whitespace, such as "  ". The translation is removed with GONE,
        // but the button becomes INVISIBLE so it keeps its space and the row does not shift.
        holder.transText.setVisibility(trans == null || trans.trim().isEmpty() ? View.GONE : View.VISIBLE);
        holder.playButton.setVisibility(trans == null || trans.trim().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        holder.playButton.setSelected(item.isPlaying());
        holder.playButton.setImageResource(item.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The role string is compared with the enum constant's name. Only an exact "B" mirrors the
        // row to RTL, and null or any other role stays LTR.
        holder.itemView.setLayoutDirection(Role.B.name().equals(item.getRole())
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // The listener captures this bind's item and reads isPlaying at tap time. When both
        // callbacks are set, both are told about the tap.
        holder.playButton.setOnClickListener(v -> {
            if (item.isPlaying()) {
                if (itemCallback != null) itemCallback.onStopPlay(item);
                if (listener != null) listener.onStopClick(item);
            } else {
                if (itemCallback != null) itemCallback.onPlay(item);
                if (listener != null) listener.onPlayClick(item);
            }
        });
    }

    /**
     * Looks up the three views once per inflated row, so binds do not search the view tree again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView srcText;
        final TextView transText;
        final ImageView playButton;

        Holder(View itemView) {
            super(itemView);
            srcText = itemView.findViewById(R.id.tv_src);
            transText = itemView.findViewById(R.id.tv_trans);
            playButton = itemView.findViewById(R.id.iv_play);
        }
    }
}
