/*
 * View binding for the face-to-face translation screen (activity_conv_ftf_translation).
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;

/**
 * Fields are filled from one positional array rather than one argument per view. Their meaning
 * therefore depends on matching index order in the constructor and in the ids table of bind.
 */
public final class ActivityConvFtfTranslationBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final RecyclerView rvTarget;
  @NonNull public final TextView tvOutWelcome;
  @NonNull public final View rippleOut1;
  @NonNull public final View rippleOut2;
  @NonNull public final TextView btnOutTalk;
  @NonNull public final TextView tvOutHint;
  @NonNull public final ImageView ivBack;
  @NonNull public final LinearLayout llLanguageBar;
  @NonNull public final LinearLayout llSrcLanguage;
  @NonNull public final TextView tvSrcLanguage;
  @NonNull public final ImageView ivSwap;
  @NonNull public final LinearLayout llOutLanguage;
  @NonNull public final TextView tvOutLanguage;
  @NonNull public final ImageView ivMore;
  @NonNull public final RecyclerView rvSource;
  @NonNull public final TextView tvSrcWelcome;
  @NonNull public final View rippleSrc1;
  @NonNull public final View rippleSrc2;
  @NonNull public final TextView btnSrcTalk;
  @NonNull public final TextView tvSrcHint;

  /**
   * views must hold at least twenty entries, in the order of the ids array in bind. Index 0 is
   * ftf_rv_target, 6 is ftf_iv_back and 19 is ftf_tv_src_hint. Reordering either list alone would
   * put a view in the wrong field or throw ClassCastException at its cast.
   */
  private ActivityConvFtfTranslationBinding(@NonNull LinearLayout rootView, @NonNull View[] views) {
    this.rootView = rootView;
    this.rvTarget = (RecyclerView) views[0];
    this.tvOutWelcome = (TextView) views[1];
    // The ripple views stay plain View, so no cast applies here and any widget type fits at
    // indexes 2, 3, 16 and 17.
    this.rippleOut1 = views[2];
    this.rippleOut2 = views[3];
    this.btnOutTalk = (TextView) views[4];
    this.tvOutHint = (TextView) views[5];
    this.ivBack = (ImageView) views[6];
    this.llLanguageBar = (LinearLayout) views[7];
    this.llSrcLanguage = (LinearLayout) views[8];
    this.tvSrcLanguage = (TextView) views[9];
    this.ivSwap = (ImageView) views[10];
    this.llOutLanguage = (LinearLayout) views[11];
    this.tvOutLanguage = (TextView) views[12];
    this.ivMore = (ImageView) views[13];
    this.rvSource = (RecyclerView) views[14];
    this.tvSrcWelcome = (TextView) views[15];
    this.rippleSrc1 = views[16];
    this.rippleSrc2 = views[17];
    this.btnSrcTalk = (TextView) views[18];
    this.tvSrcHint = (TextView) views[19];
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConvFtfTranslationBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root with no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConvFtfTranslationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so a parent only supplies layout parameters. The addView below
    // attaches and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_conv_ftf_translation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConvFtfTranslationBinding bind(@NonNull View rootView) {
    // Twenty ids, one per field after rootView; the position of each id here decides which field
    // receives the view found for it.
    int[] ids = {R.id.ftf_rv_target, R.id.ftf_tv_out_welcome, R.id.ftf_ripple_out1, R.id.ftf_ripple_out2, R.id.ftf_btn_out_talk, R.id.ftf_tv_out_hint, R.id.ftf_iv_back, R.id.ftf_ll_language_bar, R.id.ftf_ll_src_language, R.id.ftf_tv_src_language, R.id.ftf_iv_swap, R.id.ftf_ll_out_language, R.id.ftf_tv_out_language, R.id.ftf_iv_more, R.id.ftf_rv_source, R.id.ftf_tv_src_welcome, R.id.ftf_ripple_src1, R.id.ftf_ripple_src2, R.id.ftf_btn_src_talk, R.id.ftf_tv_src_hint};
    View[] views = new View[ids.length];
    // Stops at the first id with no matching descendant and throws, naming it through
    // getResourceName. For example, if ftf_iv_swap (index 10) is absent, indexes 0 to 9 were found
    // and 11 to 19 are never searched.
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Every slot is non-null by this point. The cast requires the layout root to be a
    // LinearLayout.
    return new ActivityConvFtfTranslationBinding((LinearLayout) rootView, views);
  }
}
