package unnamed;

import android.app.Dialog;
import android.content.Context;

/**
 * Builds a Dialog on demand for whatever context the caller supplies.
 */
public interface DialogCreator {

    /**
     * Create a dialog to be shown to the user.
     *
     * @param context The context in which the dialog should run in.
     * @return The Dialog instance.
     */
    Dialog create(Context context);
}
