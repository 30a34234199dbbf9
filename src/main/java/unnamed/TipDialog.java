/*
 * Tip dialog: the confirmation dialog with an emphasis switch that shows the confirm button in
 * red, as for a delete prompt. The emphasis in force when the dialog is shown (or refreshed)
 * applies.
 */
package unnamed;

import android.graphics.Color;

public class TipDialog extends ConfirmDialog {

    public interface OnDialogClickListener extends ConfirmCallback {
    }

    public boolean emphasis;

    public void setEmphasis(boolean emphasis) {
        this.emphasis = emphasis;
        refresh();
    }

    public void setOnDialogClickListener(ConfirmCallback callback) {
        setCallback(callback);
    }

    @Override
    public void refresh() {
        super.refresh();
        if (confirmView != null) {
            confirmView.setTextColor(emphasis ? Color.parseColor("#D32F2F") : Color.parseColor("#1565C0"));
        }
    }
}
