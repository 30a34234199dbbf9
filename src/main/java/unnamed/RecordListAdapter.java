/*
 * RecyclerView adapter holding its own copy of the recordings given to setData. Each row is filled
 * by bindRow, and row taps and delete-button taps are forwarded to a single OnItemListener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.AudioRecordListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The saved recordings: name, date and length; a tap opens one, the delete button asks to delete.
 */
public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.Holder> {

    public interface OnItemListener {
        void onItemClick(AudioRecordListItem item);

        void onItemDelete(AudioRecordListItem item);
    }

    private final List<AudioRecordListItem> data = new ArrayList<>();
    /**
     * May stay null: it is checked at click time, so taps before setOnItemListener do nothing, and
     * a listener set later also applies to rows already shown.
     */
    private OnItemListener listener;

    public void setData(List<AudioRecordListItem> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_record_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AudioRecordListItem item = data.get(position);
        bindRow(holder, item);
        // The click listeners capture the item bound now and are replaced at every bind, so a
        // recycled row reports its current recording rather than an earlier one.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
        holder.tvDelete.setOnClickListener(v -> {
            if (listener != null) listener.onItemDelete(item);
        });
    }

    /** Fills a row of ai_item_record_list (shared with CardRecordListAdapter). */
    static void bindRow(Holder holder, AudioRecordListItem item) {
        holder.tvName.setText(item.getTitle());
        // getAddTime is treated as epoch milliseconds and formatted as "yyyy-MM-dd HH:mm" in the
        // device's default locale and time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.getAddTime()));
        // The date and the duration are separated by two spaces on the one info line.
        holder.tvInfo.setText(date + "  " + TimeFormat.formatDuration(item.getDuration()));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Public and static so that code outside this adapter can pass it to bindRow; its views are
     * looked up once, when the row is created.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvInfo;
        final TextView tvDelete;

        Holder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvInfo = itemView.findViewById(R.id.tv_info);
            tvDelete = itemView.findViewById(R.id.tv_delete);
        }
    }
}
