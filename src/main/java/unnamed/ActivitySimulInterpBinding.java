/*
 * View binding for the simultaneous-interpretation screen (activity_simul_interp).
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;
import com.selviro.ai.ui.customview.CustomRecyclerView;

/**
 * Binds sixteen views of activity_simul_interp through an id array and a matching view array
 * instead of one local per view. Unlike the feedback and settings bindings, rootView is public
 * here as well as returned by getRoot.
 */
public final class ActivitySimulInterpBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final ImageView ivBack;
  @NonNull public final ImageView ivHistory;
  @NonNull public final ImageView ivSpeaker;
  @NonNull public final TextView tvTime;
  @NonNull public final CustomRecyclerView rvContent;
  @NonNull public final TextView tvHint;
  @NonNull public final LinearLayout llLangBar;
  @NonNull public final LinearLayout llSrcLang;
  @NonNull public final TextView tvSrcLang;
  @NonNull public final ImageView ivSwap;
  @NonNull public final LinearLayout llOutLang;
  @NonNull public final TextView tvOutLang;
  @NonNull public final TextView tvStatus;
  @NonNull public final ImageView ivStart;
  @NonNull public final ImageView ivRecording;
  @NonNull public final TextView tvSave;

  /**
   * Reads the views by position, so v must follow the order of the ids array in bind. For example,
   * index 4 must be the si_rv_content view for the CustomRecyclerView cast to hold. Reordering
   * either list without the other binds the wrong view or throws ClassCastException here.
   */
  private ActivitySimulInterpBinding(@NonNull LinearLayout rootView, View[] v) {
    this.rootView = rootView;
    this.ivBack = (ImageView) v[0];
    this.ivHistory = (ImageView) v[1];
    this.ivSpeaker = (ImageView) v[2];
    this.tvTime = (TextView) v[3];
    this.rvContent = (CustomRecyclerView) v[4];
    this.tvHint = (TextView) v[5];
    this.llLangBar = (LinearLayout) v[6];
    this.llSrcLang = (LinearLayout) v[7];
    this.tvSrcLang = (TextView) v[8];
    this.ivSwap = (ImageView) v[9];
    this.llOutLang = (LinearLayout) v[10];
    this.tvOutLang = (TextView) v[11];
    this.tvStatus = (TextView) v[12];
    this.ivStart = (ImageView) v[13];
    this.ivRecording = (ImageView) v[14];
    this.tvSave = (TextView) v[15];
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimulInterpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimulInterpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and adds the root afterwards when asked, so attaching
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_simul_interp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimulInterpBinding bind(@NonNull View rootView) {
    // Order matters: position i in this list becomes v[i] in the constructor, and it also decides
    // which missing id is reported first.
    int[] ids = {R.id.si_iv_back, R.id.si_iv_history, R.id.si_iv_speaker, R.id.si_tv_time,
        R.id.si_rv_content, R.id.si_tv_hint, R.id.si_ll_lang_bar, R.id.si_ll_src_lang,
        R.id.si_tv_src_lang, R.id.si_iv_swap, R.id.si_ll_out_lang, R.id.si_tv_out_lang,
        R.id.si_tv_status, R.id.si_iv_start, R.id.si_iv_recording, R.id.si_tv_save};
    // Sized from ids, so an added id needs a matching field and constructor index as well; the
    // array length alone does not keep them in step.
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      // Stops at the first missing view and names it in the exception. With several views missing,
      // only the one earliest in ids is reported, and the later ids are never looked up.
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Every slot is non-null at this point. The root cast requires the layout's root to be a
    // LinearLayout.
    return new ActivitySimulInterpBinding((LinearLayout) rootView, views);
  }
}
