/*
 * Keeps its own copy of the language list and binds each row to the entry's name resource and
 * selection mark. A click passes the bound LanguageEntry to the listener, if one is set. The mark
 * is read from each entry at bind time, so a changed selection shows only after setItems or
 * another notify call.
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

import java.util.ArrayList;
import java.util.List;

/** Rows of the language picker: the language's name and a mark on the selected one. */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(LanguageEntry language);
    }

    private final List<LanguageEntry> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    /**
     * Copies the elements into the adapter's own list, so later edits to the caller's list do not
     * reach the rows. A null list clears all rows, and every call redraws the whole list.
     */
    public void setItems(List<LanguageEntry> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        LanguageEntry language = items.get(position);
        holder.name.setText(language.getNameRes());
        // INVISIBLE, unlike GONE, keeps the mark's space in the row layout.
        holder.selected.setVisibility(language.isSelected() ? View.VISIBLE : View.INVISIBLE);
        // The listener is read when the row is clicked, not when it is bound, so a listener set
        // after binding still gets clicks.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(language);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView selected;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_language_name);
            selected = itemView.findViewById(R.id.iv_language_selected);
        }
    }
}
