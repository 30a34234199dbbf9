/*
 * Copies the device list the caller sets into its own list. When the dialog is created, each item
 * becomes a label: its name, or a name derived from its MAC when the name is empty, plus a check
 * mark when connected. A tap hands the item at the tapped position to the listener. The cancel
 * button and cancelling the dialog both call the listener's onCancel.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selviro.ai.R;
import com.selviro.ai.data.DeviceListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the connected Bluetooth devices; the choice or a cancel goes to the
 * listener.
 */
public class DeviceListDialog extends DialogFragment {

    private final List<DeviceListItem> devices = new ArrayList<>();
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Labels are built once in onCreateDialog from whatever this list holds at that moment.
     */
    public void setDevices(List<DeviceListItem> items) {
        devices.clear();
        if (items != null) {
            devices.addAll(items);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String[] names = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            DeviceListItem item = devices.get(i);
            names[i] = (StringUtils.isEmpty(item.getDeviceName()) ? MacUtils.toDeviceName(item.getMac()) : item.getDeviceName())
                    + (item.isConnected() ? " ✓" : "");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.ysai_select_device);
        // With no devices the dialog shows a message instead of an empty list, leaving only the
        // cancel button.
        if (names.length == 0) {
            builder.setMessage(R.string.ysai_no_device);
        } else {
            builder.setItems(names, (dialog, which) -> {
                if (listener != null) {
                    // which is the tapped row's index into names, which was built in the same
                    // order as devices.
                    listener.onDeviceSelected(devices.get(which));
                }
            });
        }
        return builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (listener != null) {
                listener.onCancel();
            }
        }).create();
    }

    /**
     * A back press or a touch outside cancels through here rather than through the negative
     * button, so the listener hears onCancel on either path.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface Listener {
        void onCancel();

        void onDeviceSelected(DeviceListItem deviceListItem);
    }
}
