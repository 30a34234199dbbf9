/*
 * Keeps its own copy of the items that setData hands over, and serves the row count and each row
 * from that copy.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerBaseAdapter over a list of items: setData replaces them, getItem reads one.
 */
public abstract class DataAdapter<T> extends RecyclerBaseAdapter<RecyclerBaseAdapter<?>.BaseViewHolder> {

    private final List<T> data = new ArrayList<>();

    public DataAdapter(Context context) {
        super(context);
    }

    public void setData(List<T> items) {
        // Clearing before copying means a null list empties the adapter, and later changes to the
        // caller's list don't reach it.
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
