/*
 * Window animation styles for BaseDialog.Builder.setAnimStyle: ANIM_BOTTOM slides the dialog in
 * from the bottom edge (the framework's input-method animation).
 */
package unnamed;

public interface AnimAction {
    int ANIM_BOTTOM = android.R.style.Animation_InputMethod;
}
