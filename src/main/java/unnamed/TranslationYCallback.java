/*
 * Keeps a view visually in place while an IME inset animation moves its layout, then slides it to
 * its new spot. onPrepare records the on-screen y before layout changes, and onStart reads the y
 * after layout and stores the gap in translationOffset. onProgress then shrinks that translation
 * toward zero, and onEnd clears it. The calls must come in this order, because each one reads the
 * field the previous one wrote.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.material.animation.AnimationUtils;

import android.view.View;

import java.util.List;

/**
 * An {@link WindowInsetsAnimationCompat.Callback} that moves the view on the y-axis to follow IME inset animations.
 */
public class TranslationYCallback extends WindowInsetsAnimationCompat.Callback {

  public final View view;
  /**
   * This array is reused by onPrepare and onStart, and index 1 holds the y coordinate.
   */
  public final int[] screenLocation = new int[2];
  public int translationOffset;
  public int startY;

  /**
   * Constructor for setting up {@link TranslationYCallback}. Dispatch mode is {@link
   * WindowInsetsAnimationCompat.Callback#DISPATCH_MODE_STOP}.
   *
   * @param view The view to animate in y-direction.
   */
  public TranslationYCallback(View view) {
    super(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP);
    this.view = view;
  }

  @Override
  public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
    view.setTranslationY(0);
  }

  @Override
  public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
    view.getLocationOnScreen(screenLocation);
    startY = screenLocation[1];
  }

  @NonNull
  @Override
  public WindowInsetsCompat onProgress(
      @NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
    // Find an IME animation...
    for (WindowInsetsAnimationCompat animation : runningAnimations) {
      if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
        // Move the view from the start offset back to 0 as the animation progresses.
        float pos = AnimationUtils.lerp(translationOffset, 0, animation.getInterpolatedFraction());
        view.setTranslationY(pos);
        // Only the first IME animation in the list drives the view.
        break;
      }
    }

    return insets;
  }

  @NonNull
  @Override
  public WindowInsetsAnimationCompat.BoundsCompat onStart(
      @NonNull WindowInsetsAnimationCompat animation, @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds) {
    // When the animation starts, read the end y
    view.getLocationOnScreen(screenLocation);
    // Example: a view at y 1500 before the keyboard and at 900 after it gives an offset of 1500 -
    // 900 = 600, which pushes it back down to where it was drawn.
    int endY = screenLocation[1];

    // Compute the y-delta to offset the view during the animation
    translationOffset = startY - endY;

    // Immediately set the translation
    view.setTranslationY(translationOffset);

    return bounds;
  }
}
