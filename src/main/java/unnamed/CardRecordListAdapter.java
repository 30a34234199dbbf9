/*
 * Shows a list of recordings in rows shared with RecordListAdapter: it reuses that adapter's
 * Holder and row layout and fills each row through its static bindRow. The adapter holds its own
 * copy of the list, replaced whole by setData. Row taps and delete taps both go to the one
 * listener set by setOnItemActionListener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.AudioRecordListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The card recordings: name, date and length; a tap opens one, the delete button asks to delete.
 */
public class CardRecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.Holder> {

    /**
     * Both callbacks get the list item that the row showed when it was bound.
     */
    public interface OnItemActionListener {
        void onDelete(AudioRecordListItem record);

        void onItemClick(AudioRecordListItem record);
    }

    private final List<AudioRecordListItem> data = new ArrayList<>();
    private OnItemActionListener listener;

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list show
     * only after the next setData; null clears the list. The whole list is redrawn each time.
     */
    public void setData(List<AudioRecordListItem> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecordListAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecordListAdapter.Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_record_list, parent, false));
    }

    /**
     * The click listeners are set again on every bind, so each captures the item now at this
     * position. The listener field is read at tap time, so taps made before a listener is set are
     * ignored.
     */
    @Override
    public void onBindViewHolder(@NonNull RecordListAdapter.Holder holder, int position) {
        AudioRecordListItem item = data.get(position);
        RecordListAdapter.bindRow(holder, item);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        holder.tvDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete(item);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
