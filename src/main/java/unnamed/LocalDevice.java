package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * This phone's own Bluetooth address, or "" when it cannot be read (Android hides it from apps
 * since 6.0 and answers 02:00:00:00:00:00).
 */
public final class LocalDevice {

    private LocalDevice() {
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMac(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return "";
        }
        try {
            String address = adapter.getAddress();
            return address == null || "02:00:00:00:00:00".equals(address) ? "" : address;
        } catch (SecurityException e) {
            return "";
        }
    }
}
