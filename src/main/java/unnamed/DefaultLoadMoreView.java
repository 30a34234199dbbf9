package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

/**
 * Every getter looks up a child by id in the holder. Those ids must exist in the
 * brvah_quick_view_load_more layout that getRootView inflates.
 */
public final class DefaultLoadMoreView extends LoadMoreView {
    @NonNull
    @Override
    public View getLoadCompleteView(@NonNull BaseViewHolder baseViewHolder) {
        return baseViewHolder.getView(BrvahR.id.load_more_load_complete_view);
    }

    @NonNull
    @Override
    public View getLoadEndView(@NonNull BaseViewHolder baseViewHolder) {
        return baseViewHolder.getView(BrvahR.id.load_more_load_end_view);
    }

    @NonNull
    @Override
    public View getLoadFailView(@NonNull BaseViewHolder baseViewHolder) {
        return baseViewHolder.getView(BrvahR.id.load_more_load_fail_view);
    }

    @NonNull
    @Override
    public View getLoadingView(@NonNull BaseViewHolder baseViewHolder) {
        return baseViewHolder.getView(BrvahR.id.load_more_loading_view);
    }

    @NonNull
    @Override
    public View getRootView(@NonNull ViewGroup viewGroup) {
        // Inflates the load-more layout into viewGroup. Each getter above reads its views from
        // this layout.
        return ViewGroupUtils.inflate(viewGroup, BrvahR.layout.brvah_quick_view_load_more);
    }
}
