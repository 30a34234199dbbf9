/*
 * Lists saved interpretation sessions in a RecyclerView, one row per SimulInterpInfoListItem
 * showing its save date, its duration and its first sentence. Taps are reported through an
 * optional OnItemClickListener, and setItems replaces the whole list.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The saved interpretation sessions: date and length, and the first sentence; a tap opens one.
 */
public class SimulInterpListAdapter extends RecyclerView.Adapter<SimulInterpListAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(SimulInterpInfoListItem item);
    }

    private final List<SimulInterpInfoListItem> data = new ArrayList<>();
    /**
     * This may stay null, and taps are then ignored. It is read at click time, so setting it after
     * rows are bound still takes effect.
     */
    private OnItemClickListener listener;

    public void setItems(List<SimulInterpInfoListItem> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_simul_interp_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        SimulInterpInfoListItem item = data.get(position);
        // addTime is read as epoch milliseconds and shown to the minute in the device's default
        // locale and time zone. A new formatter is built on each bind.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(item.getAddTime()));
        holder.tvTitle.setText(date + "  " + TimeFormat.formatDuration(item.getDuration()));
        List<ChatListItem> records = item.getRecords();
        // getRecords never returns null, because the setter turns null into an empty list. A
        // session with no sentences therefore shows blank content rather than failing.
        holder.tvContent.setText(records.isEmpty() ? "" : records.get(0).getSrc());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvContent;

        Holder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvContent = itemView.findViewById(R.id.tv_content);
        }
    }
}
