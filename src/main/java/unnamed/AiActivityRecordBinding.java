/*
 * Gives typed access to the views of the ai_activity_record layout so callers skip repeated id
 * lookups. Both inflate overloads build the layout and pass its root to bind, which can also wrap
 * a root inflated elsewhere. bind finds each child by id and hands them all to the constructor, so
 * a binding exists only when every view was found. Every field is final and set once, and getRoot
 * returns the outer ConstraintLayout for the caller to show or attach.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selviro.ai.R;
import com.selviro.ai.ui.customview.CustomRecyclerView;

/**
 * Implementing ViewBinding lets code that knows only the interface reach the root view through
 * getRoot.
 */
public final class AiActivityRecordBinding implements ViewBinding {

  /**
   * Outermost view of the layout; bind casts the given root to ConstraintLayout, so a root of
   * another type fails there with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout clTitleBar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivControl;

  @NonNull
  public final ImageView ivSave;

  @NonNull
  public final ImageView ivVoiceLevel;

  @NonNull
  public final LinearLayout llBottomBar;

  @NonNull
  public final LinearLayout llControl;

  @NonNull
  public final LinearLayout llNoRecord;

  @NonNull
  public final LinearLayout llRecordMsg;

  @NonNull
  public final LinearLayout llSave;

  /**
   * Lookups are typed by the variable they are assigned to, so a view with this id that is not a
   * CustomRecyclerView fails with ClassCastException inside bind.
   */
  @NonNull
  public final CustomRecyclerView rvContent;

  @NonNull
  public final TextView tvControl;

  @NonNull
  public final TextView tvRecordMsg;

  @NonNull
  public final TextView tvRecordTime;

  @NonNull
  public final TextView tvSave;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only stores references. Argument order must match the call in bind: five LinearLayouts and
   * five TextViews share types, so a swapped pair would still compile and bind the wrong views.
   */
  public AiActivityRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout clTitleBar, @NonNull ImageView ivBack,
      @NonNull ImageView ivControl, @NonNull ImageView ivSave,
      @NonNull ImageView ivVoiceLevel, @NonNull LinearLayout llBottomBar,
      @NonNull LinearLayout llControl, @NonNull LinearLayout llNoRecord,
      @NonNull LinearLayout llRecordMsg, @NonNull LinearLayout llSave,
      @NonNull CustomRecyclerView rvContent, @NonNull TextView tvControl,
      @NonNull TextView tvRecordMsg, @NonNull TextView tvRecordTime, @NonNull TextView tvSave,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.clTitleBar = clTitleBar;
    this.ivBack = ivBack;
    this.ivControl = ivControl;
    this.ivSave = ivSave;
    this.ivVoiceLevel = ivVoiceLevel;
    this.llBottomBar = llBottomBar;
    this.llControl = llControl;
    this.llNoRecord = llNoRecord;
    this.llRecordMsg = llRecordMsg;
    this.llSave = llSave;
    this.rvContent = rvContent;
    this.tvControl = tvControl;
    this.tvRecordMsg = tvRecordMsg;
    this.tvRecordTime = tvRecordTime;
    this.tvSave = tvSave;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AiActivityRecordBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AiActivityRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false, then adding by hand, keeps the returned view the layout root;
    // attaching in inflate would return the parent instead and bind would search the wrong view. A
    // true attachToParent with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.ai_activity_record, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AiActivityRecordBinding bind(@NonNull View rootView) {
    // Looks up every child view; the id of the first one missing is reported.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the view that failed;
    // success returns inside the block, so the lines after it run only on failure. Example: if
    // iv_save is absent, cl_title_bar, iv_back and iv_control are found, then the block breaks
    // with id = R.id.iv_save.
    missingId: {
      id = R.id.cl_title_bar;
      ConstraintLayout clTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (clTitleBar == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.iv_control;
      ImageView ivControl = ViewBindings.findChildViewById(rootView, id);
      if (ivControl == null) {
        break missingId;
      }

      id = R.id.iv_save;
      ImageView ivSave = ViewBindings.findChildViewById(rootView, id);
      if (ivSave == null) {
        break missingId;
      }

      id = R.id.iv_voice_level;
      ImageView ivVoiceLevel = ViewBindings.findChildViewById(rootView, id);
      if (ivVoiceLevel == null) {
        break missingId;
      }

      id = R.id.ll_bottom_bar;
      LinearLayout llBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (llBottomBar == null) {
        break missingId;
      }

      id = R.id.ll_control;
      LinearLayout llControl = ViewBindings.findChildViewById(rootView, id);
      if (llControl == null) {
        break missingId;
      }

      id = R.id.ll_no_record;
      LinearLayout llNoRecord = ViewBindings.findChildViewById(rootView, id);
      if (llNoRecord == null) {
        break missingId;
      }

      id = R.id.ll_record_msg;
      LinearLayout llRecordMsg = ViewBindings.findChildViewById(rootView, id);
      if (llRecordMsg == null) {
        break missingId;
      }

      id = R.id.ll_save;
      LinearLayout llSave = ViewBindings.findChildViewById(rootView, id);
      if (llSave == null) {
        break missingId;
      }

      id = R.id.rv_content;
      CustomRecyclerView rvContent = ViewBindings.findChildViewById(rootView, id);
      if (rvContent == null) {
        break missingId;
      }

      id = R.id.tv_control;
      TextView tvControl = ViewBindings.findChildViewById(rootView, id);
      if (tvControl == null) {
        break missingId;
      }

      id = R.id.tv_record_msg;
      TextView tvRecordMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordMsg == null) {
        break missingId;
      }

      id = R.id.tv_record_time;
      TextView tvRecordTime = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordTime == null) {
        break missingId;
      }

      id = R.id.tv_save;
      TextView tvSave = ViewBindings.findChildViewById(rootView, id);
      if (tvSave == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all sixteen child lookups returned non-null.
      return new AiActivityRecordBinding((ConstraintLayout) rootView, clTitleBar, ivBack, ivControl,
          ivSave, ivVoiceLevel, llBottomBar, llControl, llNoRecord, llRecordMsg, llSave, rvContent,
          tvControl, tvRecordMsg, tvRecordTime, tvSave, tvTitle);
    }
    // getResourceName turns the numeric id into its readable package, type and entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means no caller ever holds a binding with a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
