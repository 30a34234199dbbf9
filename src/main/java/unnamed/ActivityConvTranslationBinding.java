/*
 * View binding for the conversation translation screen (activity_conv_translation).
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
 * Uses the same positional scheme: the constructor's indexes and the ids array in bind must stay
 * in the same order, or views land in the wrong fields.
 */
public final class ActivityConvTranslationBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final ImageView btnBack;
  @NonNull public final ImageView ivDelete;
  @NonNull public final LinearLayout llLangBar;
  @NonNull public final LinearLayout llSrcLang;
  @NonNull public final TextView tvSrcLang;
  @NonNull public final ImageView ivSwap;
  @NonNull public final LinearLayout llOutLang;
  @NonNull public final TextView tvOutLang;
  @NonNull public final RecyclerView rvChat;
  @NonNull public final TextView emptyView;
  @NonNull public final View srcTalkingView;
  @NonNull public final View tranTalkingView;
  @NonNull public final ImageView ivSrcTalk;
  @NonNull public final TextView tvSrcTalkLang;
  @NonNull public final TextView btnFaceToFace;
  @NonNull public final ImageView ivTranTalk;
  @NonNull public final TextView tvTranTalkLang;

  /**
   * views needs seventeen entries matching the ids in bind: index 0 is ct_btn_back, 8 is
   * ct_rv_chat and 16 is ct_tv_tran_talk_lang. Each cast checks the type of the view found at that
   * position and throws ClassCastException on a mismatch.
   */
  private ActivityConvTranslationBinding(@NonNull LinearLayout rootView, @NonNull View[] views) {
    this.rootView = rootView;
    this.btnBack = (ImageView) views[0];
    this.ivDelete = (ImageView) views[1];
    this.llLangBar = (LinearLayout) views[2];
    this.llSrcLang = (LinearLayout) views[3];
    this.tvSrcLang = (TextView) views[4];
    this.ivSwap = (ImageView) views[5];
    this.llOutLang = (LinearLayout) views[6];
    this.tvOutLang = (TextView) views[7];
    this.rvChat = (RecyclerView) views[8];
    this.emptyView = (TextView) views[9];
    // The two talking indicators at indexes 10 and 11 are stored as plain View, with no cast.
    this.srcTalkingView = views[10];
    this.tranTalkingView = views[11];
    this.ivSrcTalk = (ImageView) views[12];
    this.tvSrcTalkLang = (TextView) views[13];
    this.btnFaceToFace = (TextView) views[14];
    this.ivTranTalk = (ImageView) views[15];
    this.tvTranTalkLang = (TextView) views[16];
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConvTranslationBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root with no container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConvTranslationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so a given parent only sets layout parameters. Attaching happens below
    // and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_conv_translation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConvTranslationBinding bind(@NonNull View rootView) {
    // The ids carry a ct_ prefix that the field names drop. The array order, not the names, ties
    // each id to its field.
    int[] ids = {R.id.ct_btn_back, R.id.ct_iv_delete, R.id.ct_ll_lang_bar, R.id.ct_ll_src_lang, R.id.ct_tv_src_lang, R.id.ct_iv_swap, R.id.ct_ll_out_lang, R.id.ct_tv_out_lang, R.id.ct_rv_chat, R.id.ct_empty_view, R.id.ct_src_talking_view, R.id.ct_tran_talking_view, R.id.ct_iv_src_talk, R.id.ct_tv_src_talk_lang, R.id.ct_btn_face_to_face, R.id.ct_iv_tran_talk, R.id.ct_tv_tran_talk_lang};
    View[] views = new View[ids.length];
    // Fails fast on the first id with no matching descendant. For example, if ct_empty_view (index
    // 9) is missing, the exception names it and the last seven ids are never looked up.
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Reached only with all seventeen views found; the cast requires the layout root to be a
    // LinearLayout.
    return new ActivityConvTranslationBinding((LinearLayout) rootView, views);
  }
}
