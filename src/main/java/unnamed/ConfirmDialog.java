/*
 * Confirmation dialog: an optional icon, a title, a message and a confirm button, with a cancel
 * button unless it is hidden. Properties may be set before show; dismissing returns the confirm text,
 * cancel button, callback and cancelable to the plain state (OK, shown, none, cancelable), so a
 * screen can reuse one instance and each show carries only what its caller set. Confirm and
 * cancel dismiss the dialog and then tell the callback;
 * cancelling with back or an outside tap counts as cancel. The screens use several names for the
 * same setters and callback type; they all lead to the same state here.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviro.ai.R;

public class ConfirmDialog extends TitledDialog {

    /** Told which button closed the dialog. onCancel is optional. */
    public interface ConfirmCallback {
        void onConfirm();

        default void onCancel() {
        }
    }

    public interface Listener extends ConfirmCallback {
    }

    public interface OnActionListener extends ConfirmCallback {
    }

    public CharSequence confirmText;
    public boolean showCancel = true;
    public boolean cancelOnOutside;
    /** 0: the message is centred; any other value aligns it to the start. */
    public int type;
    /** Drawable shown above the title; 0 shows none. */
    public int iconRes;
    public ConfirmCallback callback;

    public TextView confirmView;
    public TextView cancelView;
    public ImageView iconView;

    public void setMessageText(CharSequence message) {
        setMessage(message);
    }

    public void setConfirmText(CharSequence confirmText) {
        this.confirmText = confirmText;
        refresh();
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        refresh();
    }

    public void setCancelVisible(boolean showCancel) {
        setShowCancel(showCancel);
    }

    public void setCancelEnabled(boolean showCancel) {
        setShowCancel(showCancel);
    }

    public void setCancelOnOutside(boolean cancelOnOutside) {
        this.cancelOnOutside = cancelOnOutside;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelOnOutside);
        }
    }

    public void setType(int type) {
        this.type = type;
        refresh();
    }

    public void setStyle(int type) {
        setType(type);
    }

    public void setGravity(int type) {
        setType(type);
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
        refresh();
    }

    public void setIconRes(int iconRes) {
        setIcon(iconRes);
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public void setListener(ConfirmCallback callback) {
        setCallback(callback);
    }

    public void setOnActionListener(ConfirmCallback callback) {
        setCallback(callback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_confirm, container, false);
        iconView = root.findViewById(R.id.iv_confirm_icon);
        titleView = root.findViewById(R.id.tv_confirm_title);
        messageView = root.findViewById(R.id.tv_confirm_message);
        confirmView = root.findViewById(R.id.tv_confirm_ok);
        cancelView = root.findViewById(R.id.tv_confirm_cancel);
        confirmView.setOnClickListener(v -> {
            ConfirmCallback told = callback;
            dismissAllowingStateLoss();
            if (told != null) {
                told.onConfirm();
            }
        });
        cancelView.setOnClickListener(v -> {
            ConfirmCallback told = callback;
            dismissAllowingStateLoss();
            if (told != null) {
                told.onCancel();
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(cancelOnOutside);
        }
        refresh();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        confirmText = null;
        showCancel = true;
        callback = null;
        setCancelable(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        iconView = null;
        titleView = null;
        messageView = null;
        confirmView = null;
        cancelView = null;
    }

    @Override
    public void refresh() {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        messageView.setGravity(type == 0 ? Gravity.CENTER : Gravity.START);
        confirmView.setText(confirmText == null ? getString(R.string.uibase_confirm) : confirmText);
        cancelView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        if (iconRes != 0) {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }
}
