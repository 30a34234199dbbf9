/*
 * View binding for one saved interpretation session (activity_simul_interp_show).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Binds the back and delete icons and the content list of activity_simul_interp_show, using the
 * same id-array loop as the interpretation screen binding.
 */
public final class ActivitySimulInterpShowBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final ImageView ivBack;
  @NonNull public final ImageView ivDelete;
  @NonNull public final RecyclerView rvContent;

  private ActivitySimulInterpShowBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull ImageView ivDelete, @NonNull RecyclerView rvContent) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.ivDelete = ivDelete;
    this.rvContent = rvContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimulInterpShowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimulInterpShowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root afterwards when asked, so a true attachToParent needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.activity_simul_interp_show, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimulInterpShowBinding bind(@NonNull View rootView) {
    // Order here fixes the indexes read at the return: 0 is back, 1 is delete and 2 is the content
    // list.
    int[] ids = {R.id.sis_iv_back, R.id.sis_iv_delete, R.id.sis_rv_content};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      // The first null ends the loop with an exception naming that id, so the later ids are not
      // looked up.
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Casts happen here rather than at lookup. A view of the wrong class under one of these ids
    // therefore fails with ClassCastException at this line, after all three views were found.
    return new ActivitySimulInterpShowBinding((LinearLayout) rootView, (ImageView) views[0],
        (ImageView) views[1], (RecyclerView) views[2]);
  }
}
