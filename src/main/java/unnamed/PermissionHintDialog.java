/*
 * Permission hint: a title and a message shown at the top of the screen while the system asks for
 * a permission, explaining what it is for. It has no buttons; the screen dismisses it when the
 * request returns.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviro.ai.R;

public class PermissionHintDialog extends TitledDialog {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_permission_hint, container, false);
        titleView = root.findViewById(R.id.tv_hint_title);
        messageView = root.findViewById(R.id.tv_hint_message);
        refresh();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            window.setDimAmount(0f);
        }
    }

    @Override
    public void onDestroyView() {
        titleView = null;
        messageView = null;
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        messageView.setText(message);
    }
}
