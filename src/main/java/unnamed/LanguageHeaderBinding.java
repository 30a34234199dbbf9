/*
 * View binding for the suggested-languages header of the language picker (ai_language_header).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Holds the inflated header root and its suggested-languages list, so callers reach the list
 * without their own findViewById.
 */
public final class LanguageHeaderBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final RecyclerView suggestedList;

  private LanguageHeaderBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView suggestedList) {
    this.rootView = rootView;
    this.suggestedList = suggestedList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards; parent must not be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.ai_language_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageHeaderBinding bind(@NonNull View rootView) {
    // Searches the root's children for the id. A layout without rv_suggested_list ends in a
    // NullPointerException that names the missing resource.
    RecyclerView list = ViewBindings.findChildViewById(rootView, R.id.rv_suggested_list);
    if (list == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(R.id.rv_suggested_list)));
    }
    // The root is cast, so the layout's root must be a LinearLayout or bind throws
    // ClassCastException.
    return new LanguageHeaderBinding((LinearLayout) rootView, list);
  }
}
