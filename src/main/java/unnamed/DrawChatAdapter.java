/*
 * Shows a ListAdapter of AIChatListItem rows, diffing submitted lists by sid for identity and by
 * message and file path for content. Rows whose type equals AIDrawViewModel.TYPE_IMAGE get the
 * picture layout and all others the prompt layout. One Holder class serves both by looking up all
 * three views, and views a layout lacks come back null. Binding hides empty text, shows the
 * picture and save button only when a file path is set, loads the file with Glide, and routes taps
 * to the ItemListener set on the adapter.
 */
package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;

import java.io.File;

/**
 * The drawing chat of AIDrawActivity: prompt rows (type 0) and picture rows (type 1, with a
 * save button once the picture is there). Tapping a row or its save button goes to the
 * ItemListener.
 */
public class DrawChatAdapter extends ListAdapter<AIChatListItem, DrawChatAdapter.Holder> {

    public interface ItemListener {
        void onItemClick(AIChatListItem item);

        void onSaveClick(AIChatListItem item);
    }

    private ItemListener itemListener;

    public DrawChatAdapter() {
        super(new DiffUtil.ItemCallback<AIChatListItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                // Old items need a non-null sid, since equals is called on it. Rows with the same
                // sid are updated in place rather than removed and re-added.
                return oldItem.getSid().equals(newItem.getSid());
            }

            @Override
            public boolean areContentsTheSame(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                // TextUtils.equals treats two nulls as equal. A row without a picture therefore
                // counts as unchanged until its file path appears, and that change rebinds it.
                return TextUtils.equals(oldItem.getMsg(), newItem.getMsg())
                        && TextUtils.equals(oldItem.getFilePath(), newItem.getFilePath());
            }
        });
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // View types 1 and 0 here must match the layout choice in onCreateViewHolder.
        return getItem(position).getType() == AIDrawViewModel.TYPE_IMAGE ? 1 : 0;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.draw_image_item : R.layout.draw_prompt_item;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AIChatListItem item = getItem(position);
        holder.messageText.setText(item.getMsg());
        holder.messageText.setVisibility(TextUtils.isEmpty(item.getMsg()) ? View.GONE : View.VISIBLE);
        boolean hasImage = !TextUtils.isEmpty(item.getFilePath());
        // Only the picture layout is expected to have image_view, so prompt rows skip this block.
        // The block calls saveButton without a check, so it expects save_button whenever
        // image_view is present.
        if (holder.imageView != null) {
            holder.imageView.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            holder.saveButton.setVisibility(hasImage ? View.VISIBLE : View.GONE);
            if (hasImage) {
                Glide.with(holder.imageView).load(new File(item.getFilePath())).into(holder.imageView);
            }
            // Listeners are set again on every bind and capture this row's item, so a recycled
            // holder reports the row it currently shows.
            holder.saveButton.setOnClickListener(v -> {
                if (itemListener != null) itemListener.onSaveClick(item);
            });
        }
        holder.itemView.setOnClickListener(v -> {
            if (itemListener != null) itemListener.onItemClick(item);
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final ImageView imageView;
        final TextView saveButton;

        Holder(View view) {
            super(view);
            // findViewById returns null for an id the inflated layout lacks, which is how a prompt
            // row ends up with a null imageView.
            messageText = view.findViewById(R.id.message_text);
            imageView = view.findViewById(R.id.image_view);
            saveButton = view.findViewById(R.id.save_button);
        }
    }
}
