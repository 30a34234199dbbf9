/*
 * Shows string image sources as zoomable PhotoView items. Each holder inflates image_preview_item,
 * whose root is the PhotoView. Binding passes the adapter's context and the item at the bound
 * position to Glide to fill that view.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.selviro.ai.R;

/**
 *    image preview
 */
public final class ImagePreviewAdapter extends DataAdapter<String> {

    public ImagePreviewAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder();
    }

    public final class ImageViewHolder extends RecyclerBaseAdapter<RecyclerBaseAdapter<?>.BaseViewHolder>.BaseViewHolder {

        public final PhotoView photoView;

        private ImageViewHolder() {
            super(R.layout.image_preview_item);
            // The cast requires the root of image_preview_item to be a PhotoView; any other root
            // fails here as soon as a holder is created.
            photoView = (PhotoView) getItemView();
        }

        @Override
        public void onBindView(int i) {
            Glide.with(ImagePreviewAdapter.this.getContext()).load(ImagePreviewAdapter.this.getItem(i)).into(photoView);
        }
    }
}
