/*
 * Shows string image sources as zoomable PhotoView items. Each holder inflates image_preview_item,
 * whose root is the PhotoView. Binding passes the adapter's context and the item at the bound
 * position to qr4 to fill that view.
 */
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;

/**
 *    image preview
 */
public final class ImagePreviewAdapter extends DataAdapter<String> {

    public ImagePreviewAdapter(Context context) {
        super(context);
    }

    @et7
    @Override
    public ImageViewHolder onCreateViewHolder(@et7 ViewGroup parent, int viewType) {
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
            qr4.k(ImagePreviewAdapter.this.getContext()).p(ImagePreviewAdapter.this.getItem(i)).t1(photoView);
        }
    }
}
