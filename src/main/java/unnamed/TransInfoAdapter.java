/*
 * Lists stored sessions in a RecyclerView from its own copy of the caller's list, and every row is
 * redrawn after each setData. Each row formats the session's epoch-millisecond start time and its
 * length. Taps go to one optional listener, which is read at click time, so it can be set before
 * or after the data arrives.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.CallTransInfoListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the saved call translation sessions: name, start time and length; a tap opens the
 * session, the delete label asks to delete it.
 */
public class TransInfoAdapter extends RecyclerView.Adapter<TransInfoAdapter.Holder> {

    /**
     * Both callbacks receive the item bound to the tapped row.
     */
    public interface OnItemActionListener {
        void onDelete(CallTransInfoListItem item);

        void onItemClick(CallTransInfoListItem item);
    }

    /**
     * The adapter holds its own copy, so later changes to the caller's list do not show until
     * setData is called again.
     */
    private final List<CallTransInfoListItem> data = new ArrayList<>();
    private OnItemActionListener listener;

    public void setData(List<CallTransInfoListItem> items) {
        data.clear();
        // A null list leaves the adapter empty instead of failing.
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_call_trans_info, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CallTransInfoListItem item = data.get(position);
        holder.name.setText(item.getName());
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.getTime()));
        // The duration is multiplied by 1000 before formatting, so a stored value of 90 is passed
        // on as 90000.
        holder.time.setText(time + "  " + TimeFormat.formatDuration(item.getDuration() * 1000));
        // Click handlers are replaced on every bind because holders are recycled, and each handler
        // captures the item bound now.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        holder.delete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete(item);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView time;
        final View delete;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_info_name);
            time = view.findViewById(R.id.tv_info_time);
            delete = view.findViewById(R.id.tv_info_delete);
        }
    }
}
