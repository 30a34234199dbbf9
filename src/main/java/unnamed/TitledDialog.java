/*
 * Base of the dialogs with a title and a message (ConfirmDialog, PermissionHintDialog): the
 * properties may be set before show and are kept between shows; each setter copies them into the
 * views while they exist (refresh). The screens use several names for the same setters.
 */
package unnamed;

import android.widget.TextView;

public abstract class TitledDialog extends BaseDialogFragment {

    public CharSequence title;
    public CharSequence message;
    public TextView titleView;
    public TextView messageView;

    public void setTitle(CharSequence title) {
        this.title = title;
        refresh();
    }

    public void setTitleText(CharSequence title) {
        setTitle(title);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        refresh();
    }

    public void setContent(CharSequence message) {
        setMessage(message);
    }

    public void setContentText(CharSequence message) {
        setMessage(message);
    }

    /** Copies the properties into the views while they exist. */
    public abstract void refresh();
}
