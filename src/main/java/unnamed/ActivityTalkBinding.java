/*
 * View binding for the free talk screen (activity_talk).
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
 * Binds twelve child views of activity_talk through an id array and a positional constructor, in
 * the same way as the interpretation screen binding.
 */
public final class ActivityTalkBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final ImageView ivBack;
  @NonNull public final ImageView ivClear;
  @NonNull public final RecyclerView rvChat;
  @NonNull public final TextView emptyView;
  /**
   * Kept as a plain View, so the constructor stores it without a cast and any view class may sit
   * under ft_recording_view.
   */
  @NonNull public final View recordingView;
  @NonNull public final LinearLayout layoutLanguages;
  @NonNull public final LinearLayout layoutSrcLang;
  @NonNull public final TextView tvSrcLang;
  @NonNull public final ImageView ivSwap;
  @NonNull public final LinearLayout layoutOutLang;
  @NonNull public final TextView tvOutLang;
  @NonNull public final ImageView ivTalk;

  /**
   * Reads the views by index, so the array must follow the order of ids in bind. For example,
   * index 4 is the recording view and index 11 is ft_iv_talk. A shorter array throws
   * ArrayIndexOutOfBoundsException, and a reordered one binds the wrong views or fails a cast.
   */
  private ActivityTalkBinding(@NonNull LinearLayout rootView, @NonNull View[] views) {
    this.rootView = rootView;
    this.ivBack = (ImageView) views[0];
    this.ivClear = (ImageView) views[1];
    this.rvChat = (RecyclerView) views[2];
    this.emptyView = (TextView) views[3];
    this.recordingView = views[4];
    this.layoutLanguages = (LinearLayout) views[5];
    this.layoutSrcLang = (LinearLayout) views[6];
    this.tvSrcLang = (TextView) views[7];
    this.ivSwap = (ImageView) views[8];
    this.layoutOutLang = (LinearLayout) views[9];
    this.tvOutLang = (TextView) views[10];
    this.ivTalk = (ImageView) views[11];
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTalkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTalkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_talk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTalkBinding bind(@NonNull View rootView) {
    // Position i in this list becomes views[i] in the constructor.
    int[] ids = {R.id.ft_iv_back, R.id.ft_iv_clear, R.id.ft_rv_chat, R.id.ft_empty_view, R.id.ft_recording_view, R.id.ft_layout_languages, R.id.ft_layout_src_lang, R.id.ft_tv_src_lang, R.id.ft_iv_swap, R.id.ft_layout_out_lang, R.id.ft_tv_out_lang, R.id.ft_iv_talk};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      // Any missing id stops the loop and is named in the exception. For example, without
      // ft_iv_swap the message ends in id/ft_iv_swap, and the later ids are never looked up.
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Every entry is non-null here. The root must be a LinearLayout for this cast to succeed.
    return new ActivityTalkBinding((LinearLayout) rootView, views);
  }
}
