/*
 * View binding for the select_1_dialog layout, holding its root ShapeLinearLayout, a RecyclerView
 * and a confirm TextView, built either by inflating the layout or by binding an already inflated
 * view.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.selviro.ai.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.layout.ShapeLinearLayout;

public final class Select1DialogBinding implements ViewBinding {

  @NonNull
  public final ShapeLinearLayout root;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView confirmText;

  public Select1DialogBinding(@NonNull ShapeLinearLayout root, @NonNull RecyclerView recyclerView,
      @NonNull TextView confirmText) {
    this.root = root;
    this.recyclerView = recyclerView;
    this.confirmText = confirmText;
  }

  @Override
  @NonNull
  public ShapeLinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static Select1DialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Select1DialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated without attaching and added by hand afterwards, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.select_1_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Select1DialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before checking, so breaking out of the labeled block reports the
    // first missing view by resource name; the root cast requires the layout's top view to be a
    // ShapeLinearLayout.
    missingId: {
      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tv_ui_confirm;
      TextView confirmText = ViewBindings.findChildViewById(rootView, id);
      if (confirmText == null) {
        break missingId;
      }

      return new Select1DialogBinding((ShapeLinearLayout) rootView, recyclerView, confirmText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
