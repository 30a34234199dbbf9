package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

/**
 * Bonded devices of the phone's Bluetooth adapter and whether one of them has a link up.
 */
public final class BluetoothUtils {

    private BluetoothUtils() {
    }

    @SuppressLint("MissingPermission")
    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return Collections.emptySet();
        }
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    /**
     * Asks the device (BluetoothDevice.isConnected, a hidden API) and falls back to the link
     * events BluetoothManager saw.
     */
    public static boolean isConnected(String address) {
        if (BluetoothManager.getInstance().isLinkUp(address)) {
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            Method isConnected = BluetoothDevice.class.getMethod("isConnected");
            return Boolean.TRUE.equals(isConnected.invoke(device));
        } catch (Exception e) {
            return false;
        }
    }
}
