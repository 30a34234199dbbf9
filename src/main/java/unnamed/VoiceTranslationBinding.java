/*
 * View binding for the voice translation screen (activity_voice_translation).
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
 * Holds the root and sixteen child views of the voice translation screen; bind finds them, and the
 * constructor only stores what it is given.
 */
public final class VoiceTranslationBinding implements ViewBinding {
  @NonNull public final LinearLayout rootView;
  @NonNull public final ImageView backButton;
  @NonNull public final RecyclerView chatList;
  @NonNull public final TextView emptyView;
  @NonNull public final View loadingView;
  @NonNull public final View recordingView;
  @NonNull public final TextView recordingTip;
  @NonNull public final ImageView voiceLevelImage;
  @NonNull public final LinearLayout languageBar;
  @NonNull public final View srcLangButton;
  @NonNull public final TextView srcLangText;
  @NonNull public final ImageView swapButton;
  @NonNull public final View targetLangButton;
  @NonNull public final TextView targetLangText;
  @NonNull public final ImageView playTypeButton;
  @NonNull public final TextView talkButton;
  @NonNull public final ImageView clearButton;

  /**
   * Parameters come in the same order as the ids array in bind, after the root.
   */
  private VoiceTranslationBinding(@NonNull LinearLayout rootView, @NonNull ImageView backButton,
      @NonNull RecyclerView chatList, @NonNull TextView emptyView, @NonNull View loadingView,
      @NonNull View recordingView, @NonNull TextView recordingTip, @NonNull ImageView voiceLevelImage,
      @NonNull LinearLayout languageBar, @NonNull View srcLangButton, @NonNull TextView srcLangText,
      @NonNull ImageView swapButton, @NonNull View targetLangButton, @NonNull TextView targetLangText,
      @NonNull ImageView playTypeButton, @NonNull TextView talkButton, @NonNull ImageView clearButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.chatList = chatList;
    this.emptyView = emptyView;
    this.loadingView = loadingView;
    this.recordingView = recordingView;
    this.recordingTip = recordingTip;
    this.voiceLevelImage = voiceLevelImage;
    this.languageBar = languageBar;
    this.srcLangButton = srcLangButton;
    this.srcLangText = srcLangText;
    this.swapButton = swapButton;
    this.targetLangButton = targetLangButton;
    this.targetLangText = targetLangText;
    this.playTypeButton = playTypeButton;
    this.talkButton = talkButton;
    this.clearButton = clearButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes are dropped.
   */
  @NonNull
  public static VoiceTranslationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VoiceTranslationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done here rather than by the inflater, so parent serves only for layout
    // parameters; attachToParent true with a null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_voice_translation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VoiceTranslationBinding bind(@NonNull View rootView) {
    // The order of this array is the contract with the constructor call below: index 0 is the back
    // button, 1 the chat list, and so on up to 15, the clear button. Adding, removing or
    // reordering an id without changing the casts shifts every later view into the wrong field or
    // throws ClassCastException.
    int[] ids = {R.id.vt_back_button, R.id.vt_chat_list, R.id.vt_empty_view, R.id.vt_loading_view,
        R.id.vt_recording_view, R.id.vt_recording_tip, R.id.vt_voice_level_image, R.id.vt_language_bar,
        R.id.vt_src_lang_button, R.id.vt_src_lang_text, R.id.vt_swap_button, R.id.vt_target_lang_button,
        R.id.vt_target_lang_text, R.id.vt_play_type_button, R.id.vt_talk_button, R.id.vt_clear_button};
    View[] views = new View[ids.length];
    // Stops at the first id not found under the root and throws, naming that id by its resource
    // name; later ids are not checked.
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Casts each found view to its field type by index, for example views[1] to RecyclerView and
    // views[7] to LinearLayout; the entries passed as plain View (3, 4, 8, 11) take any view
    // class. The root itself must be a LinearLayout.
    return new VoiceTranslationBinding((LinearLayout) rootView, (ImageView) views[0],
        (RecyclerView) views[1], (TextView) views[2], views[3], views[4], (TextView) views[5],
        (ImageView) views[6], (LinearLayout) views[7], views[8], (TextView) views[9],
        (ImageView) views[10], views[11], (TextView) views[12], (ImageView) views[13],
        (TextView) views[14], (ImageView) views[15]);
  }
}
