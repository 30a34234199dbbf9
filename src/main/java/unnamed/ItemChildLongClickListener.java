/*
 * Callback for a long click, given the BaseQuickAdapter, the clicked view and its position; it
 * returns a boolean.
 */
package unnamed;

import androidx.annotation.NonNull;
import com.chad.library.adapter.base.BaseQuickAdapter;

import android.view.View;

public interface ItemChildLongClickListener {
    boolean onLongClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position);
}
