/*
 * Single-line text prompt shown as a dialog. Callers set the title, prefilled text, hint and
 * listener before showing it, and onCreateDialog builds an AlertDialog around the
 * DialogInputBinding layout. The confirmed flag links the button handlers to onDismiss, so a
 * dismissal without confirming is reported through onCancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class InputDialogFragment extends DialogFragment {
    
    public String title; 
    public String lastText;
    public String hintText;
    
    public OnDialogClickListener listener;
    public boolean confirmed;

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setLastText(String lastText) {
        this.lastText = lastText;
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        DialogInputBinding binding = DialogInputBinding.inflate(requireActivity().getLayoutInflater());
        // Empty or unset values leave the layout's own title, text and hint untouched.
        if (!StringUtils.isEmpty(lastText)) {
            binding.etInput.setText(lastText);
        }
        if (!StringUtils.isEmpty(title)) {
            binding.tvTitle.setText(title);
        }
        if (!StringUtils.isEmpty(hintText)) {
            binding.etInput.setHint(hintText);
        }
        builder.setView(binding.getRoot());
        binding.etInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(30)
        });

        binding.tvConfirm.setOnClickListener(view -> {
            // Set before dismiss so that onDismiss sees it and does not also report a cancel for a
            // confirmed dialog.
            confirmed = true;
            dismiss();
            if (listener == null) return;
            listener.onConfirm(binding.etInput.getText().toString());
        });

        binding.tvCancel.setOnClickListener(view -> {
            // Set before dismiss so that onDismiss does not report this cancel a second time.
            confirmed = true;
            dismiss();
            if (listener == null) return;
            listener.onCancel();
        });

        Dialog dialog = builder.create();
        // Touching outside does not close the dialog; dismissal has to come from the buttons or
        // another dismiss path.
        dialog.setCanceledOnTouchOutside(false);
        // A transparent window background lets the inflated layout draw its own shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setDimAmount(0.4f); // 设置背景变暗程度，范围从 0.0（不变暗）到 1.0（完全变暗）
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Covers dismissals that did not go through the confirm or cancel button, reporting them
        // through onCancel.
        if (listener != null && !confirmed) {
            listener.onCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag resets each time the dialog starts, so an earlier confirm cannot hide a later
        // cancel.
        confirmed = false;
    }

    public interface OnDialogClickListener {
        void onConfirm(String name);

        void onCancel();
    }
}
