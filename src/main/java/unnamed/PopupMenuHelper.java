/*
 * Casts the given object to a PopupMenu and returns its drag-to-open touch listener; any other
 * type fails the cast.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.view.View;
import android.widget.PopupMenu;

public final class PopupMenuHelper {

  @Nullable
  public static View.OnTouchListener getDragToOpenListener2(@NonNull Object popupMenu) {
    return ((PopupMenu) popupMenu).getDragToOpenListener();
  }
}
