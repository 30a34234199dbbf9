/*
 * View binding for the saved interpretation sessions screen (activity_simul_interp_list).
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
 * Binds the two child views of activity_simul_interp_list directly, without a labelled block or an
 * id array.
 */
public final class ActivitySimulInterpListBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final ImageView ivBack;
  @NonNull public final RecyclerView rvList;

  private ActivitySimulInterpListBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull RecyclerView rvList) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.rvList = rvList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimulInterpListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimulInterpListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters during inflation. The root is added afterwards
    // when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_simul_interp_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimulInterpListBinding bind(@NonNull View rootView) {
    // Both lookups run before any check, so a missing ivBack does not stop the rvList lookup.
    ImageView ivBack = ViewBindings.findChildViewById(rootView, R.id.sil_iv_back);
    RecyclerView rvList = ViewBindings.findChildViewById(rootView, R.id.sil_rv_list);
    if (ivBack == null || rvList == null) {
      // When both views are missing, the message names sil_iv_back, because ivBack is tested
      // first.
      int id = ivBack == null ? R.id.sil_iv_back : R.id.sil_rv_list;
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
    // The cast of the root to LinearLayout throws ClassCastException for any other root type.
    return new ActivitySimulInterpListBinding((LinearLayout) rootView, ivBack, rvList);
  }
}
