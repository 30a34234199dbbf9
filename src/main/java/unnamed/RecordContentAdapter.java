/*
 * RecyclerView adapter that keeps its own copy of the paragraphs given to setData. It binds each
 * one to an ai_item_record_content row, with TimeFormat.formatDuration of its time next to its
 * text.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.RecordPartListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The recognised paragraphs of a recording in progress, each with the recording time it arrived.
 */
public class RecordContentAdapter extends RecyclerView.Adapter<RecordContentAdapter.Holder> {

    /**
     * Changed only through setData, so positions stay stable even if the caller later edits its
     * own list.
     */
    private final List<RecordPartListItem> data = new ArrayList<>();

    public void setData(List<RecordPartListItem> list) {
        data.clear();
        // A null list just empties the view.
        if (list != null) {
            data.addAll(list);
        }
        // Refreshes the whole list: every visible row is rebound and there are no per-item
        // animations.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_record_content, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        RecordPartListItem item = data.get(position);
        holder.tvTime.setText(TimeFormat.formatDuration(item.getTime()));
        holder.tvText.setText(item.getText());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tvTime;
        final TextView tvText;

        /**
         * Looks up the two text views once per inflated row, so binding does not search the view
         * tree again.
         */
        Holder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvText = itemView.findViewById(R.id.tv_text);
        }
    }
}
