/*
 * View binding for a dialog layout: it inflates the layout, looks up six required child views by
 * ID and keeps them as final fields beside the root. Both inflate overloads end in bind, the only
 * place a binding is built from a view tree, so a layout lacking any of those IDs fails at
 * creation rather than on later field access.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

public final class LanguageDialogBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrowUp;

  @NonNull
  public final RecyclerView languageList;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final ImageView clearButton;

  @NonNull
  public final TextView confirmButton;

  /**
   * Stores views that are already resolved; bind is the normal caller, after checking that each
   * one is present.
   */
  public LanguageDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivArrowUp, @NonNull RecyclerView rvLanguageList, @NonNull ImageView closeButton,
      @NonNull EditText searchInput, @NonNull ImageView clearButton, @NonNull TextView confirmButton) {
    this.rootView = rootView;
    this.arrowUp = ivArrowUp;
    this.languageList = rvLanguageList;
    this.closeButton = closeButton;
    this.searchInput = searchInput;
    this.clearButton = clearButton;
    this.confirmButton = confirmButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LanguageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is inflated without parent layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LanguageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false and adds the root itself afterwards; parent must be non-null
    // whenever attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(com.selviro.ai.R.layout.ai_dialog_float, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LanguageDialogBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up; each step sets it before searching, so a break out of the
    // labelled block leaves it naming the first missing view.
    int id;
    missingId: {
      id = com.selviro.ai.R.id.iv_arrow_up;
      ImageView ivArrowUp = ViewBindings.findChildViewById(rootView, id);
      if (ivArrowUp == null) {
        break missingId;
      }

      id = com.selviro.ai.R.id.rv_language_list;
      RecyclerView rvLanguageList = ViewBindings.findChildViewById(rootView, id);
      if (rvLanguageList == null) {
        break missingId;
      }

      id = com.selviro.ai.R.id.iv_close;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = com.selviro.ai.R.id.et_search;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = com.selviro.ai.R.id.iv_clear;
      ImageView clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = com.selviro.ai.R.id.tv_confirm;
      TextView confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      // The cast assumes the given root is a ConstraintLayout; any other view type throws
      // ClassCastException here.
      return new LanguageDialogBinding((ConstraintLayout) rootView, ivArrowUp, rvLanguageList, closeButton,
          searchInput, clearButton, confirmButton);
    }
    // Reached only through a break; the resource name of the missing ID goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
