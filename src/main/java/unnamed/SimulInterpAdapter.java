/*
 * Shows an interpretation session's sentences in a RecyclerView, one row per ChatListItem, with
 * its source text above its translation. setItems replaces the whole list and redraws every row.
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

import java.util.ArrayList;
import java.util.List;

/**
 * The sentences of an interpretation session: each recognised sentence with its translation below
 * it (the translation row is hidden until there is one).
 */
public class SimulInterpAdapter extends RecyclerView.Adapter<SimulInterpAdapter.Holder> {

    /**
     * This is a private copy: setItems copies the given list's elements, so later changes to the
     * caller's list show only after another setItems.
     */
    private final List<ChatListItem> data = new ArrayList<>();

    public void setItems(List<ChatListItem> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_simul_interp, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ChatListItem item = data.get(position);
        holder.tvSrc.setText(item.getSrc());
        holder.tvTrans.setText(item.getTrans());
        // Visibility is set on every bind, in both directions, because a recycled holder keeps
        // whatever the previous item left. For example, a row whose translation was hidden may be
        // reused for a sentence that has one.
        holder.tvTrans.setVisibility(StringUtils.isEmpty(item.getTrans()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView tvSrc;
        final TextView tvTrans;

        Holder(View itemView) {
            super(itemView);
            tvSrc = itemView.findViewById(R.id.tv_src);
            tvTrans = itemView.findViewById(R.id.tv_trans);
        }
    }
}
