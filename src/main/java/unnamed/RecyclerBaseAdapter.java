/*
 * Gives RecyclerView adapters a view-holder base that inflates its own layout against the attached
 * RecyclerView and binds itself by position, so subclasses only create holders and implement
 * onBindView.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter base whose view holders inflate their own layout (BaseViewHolder(layoutId),
 * into the RecyclerView the adapter is attached to) and bind themselves by position (onBindView).
 */
public abstract class RecyclerBaseAdapter<VH extends RecyclerBaseAdapter<?>.BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context context;
    /**
     * Set in onAttachedToRecyclerView, and null before the adapter is attached, in which case
     * BaseViewHolder(layoutId) inflates with no parent.
     */
    private RecyclerView recyclerView;

    public RecyclerBaseAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.onBindView(position);
    }

    /**
     * Inner, non-static class, so each holder reaches its adapter's context and recyclerView and
     * must be created through an adapter instance.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(int layoutId) {
            this(LayoutInflater.from(getContext()).inflate(layoutId, recyclerView, false));
        }

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public View getItemView() {
            return itemView;
        }

        public abstract void onBindView(int position);
    }
}
