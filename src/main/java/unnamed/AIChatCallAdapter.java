/*
 * Shows the voice call transcript in a RecyclerView through ListAdapter, which diffs each
 * submitted list off the main thread and rebinds only the rows that changed. Rows are matched by
 * sid and redrawn when the message text or the role changes. Each row is a single TextView,
 * aligned right for role 0 and left for every other role.
 */
package unnamed;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;

import java.util.Objects;

/**
 * Transcript of the AI voice call: what the user said (role 0, right) and the AI's answers
 * (left), one line per item, matched by sid.
 */
public class AIChatCallAdapter extends ListAdapter<AIChatListItem, AIChatCallAdapter.ViewHolder> {

    public AIChatCallAdapter() {
        super(new DiffUtil.ItemCallback<AIChatListItem>() {
            @Override
            public boolean areItemsTheSame(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                // Items with the same sid count as one row, so a message that grows under one sid
                // updates its row in place instead of adding a new row.
                return Objects.equals(oldItem.getSid(), newItem.getSid());
            }

            @Override
            public boolean areContentsTheSame(@NonNull AIChatListItem oldItem, @NonNull AIChatListItem newItem) {
                return Objects.equals(oldItem.getMsg(), newItem.getMsg()) && oldItem.getRole() == newItem.getRole();
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_chat_call, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AIChatListItem item = getItem(position);
        holder.text.setText(item.getMsg());
        // Gravity is set on every bind because recycled holders keep the previous item's
        // alignment.
        holder.text.setGravity(item.getRole() == 0 ? Gravity.END : Gravity.START);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView text;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.call_item_text);
        }
    }
}
