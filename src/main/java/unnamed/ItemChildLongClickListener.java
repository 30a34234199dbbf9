package unnamed;

import android.view.View;

public interface ItemChildLongClickListener {
    /**
     * Called with the adapter, the pressed view and its position; returns a boolean.
     */
    boolean onLongClick(@et7 fi0<?, ?> adapter, @et7 View view, int position);
}
