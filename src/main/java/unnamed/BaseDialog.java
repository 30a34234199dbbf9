/*
 * Dialog built with a chained Builder: a content layout, a window animation and a gravity. Only
 * what CopyDialogs uses is here; create() builds the dialog.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

public class BaseDialog extends AppCompatDialog {

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * B is the concrete builder's own type, so setters chained on a subclass builder keep that
     * subclass type. The unchecked casts hold only if B names the subclass itself.
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> {
        public final Context context;
        public View contentView;
        public int animStyle;
        public int gravity = Gravity.CENTER;
        public BaseDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public B setContentView(int layoutId) {
            // A throwaway FrameLayout parent with attachToRoot false lets the layout's root
            // layout_ attributes be read without attaching the view anywhere.
            contentView = LayoutInflater.from(context).inflate(layoutId, new android.widget.FrameLayout(context), false);
            return (B) this;
        }

        public B setAnimStyle(int animStyle) {
            this.animStyle = animStyle;
            return (B) this;
        }

        public B setGravity(int gravity) {
            this.gravity = gravity;
            return (B) this;
        }

        public BaseDialog create() {
            // setContentView must be called before create.
            if (contentView == null) {
                throw new IllegalArgumentException("The layout must be set with setContentView");
            }
            // Every create builds a new dialog and overwrites the previous reference in this
            // field.
            dialog = new BaseDialog(context);
            // The title feature has to be removed before content is set, because a window rejects
            // feature requests once content exists.
            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(gravity);
                // Bottom gravity makes a full-width sheet; any other gravity wraps the content in
                // both directions.
                window.setLayout(gravity == Gravity.BOTTOM ? ViewGroup.LayoutParams.MATCH_PARENT
                        : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Zero keeps the window's default animation.
                if (animStyle != 0) {
                    window.setWindowAnimations(animStyle);
                }
            }
            return dialog;
        }
    }
}
