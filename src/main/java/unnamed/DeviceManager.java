/*
 * Tracks which bonded Bluetooth device is connected and tells registered listeners about it. init
 * registers a Bluetooth callback, and connection and profile events then call
 * refreshConnectionState. That method lists the bonded devices BluetoothUtils reports as connected
 * and tells listeners whether any exist. It then either clears the current device or lets
 * updateDeviceInfo adopt the first one through connectDevice. Refresh work is skipped while
 * AppSettings has auto-update off or, above API level 30, BLUETOOTH_CONNECT is not granted.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.selviro.ai.data.DeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeviceManager {

    public static final String TAG = "DeviceManager";

    /**
     * A set, so registering the same listener twice has no extra effect; notification order is
     * unspecified.
     */
    public final Set<DeviceListener> listeners = new HashSet<>();

    /**
     * Null until a device is adopted, and reset to null whenever refreshConnectionState finds no
     * connected device.
     */
    public DeviceInfo currentDeviceInfo;

    /**
     * Holder idiom: INSTANCE is built the first time getInstance reads it, and class
     * initialisation runs only once, so every caller shares one DeviceManager.
     */
    public static final class SingletonHolder {

        public static final DeviceManager INSTANCE = new DeviceManager();
    }

    public static DeviceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Null listeners are ignored here and in removeListener.
     */
    public void addListener(DeviceListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Passes the MAC to both setDeviceMac and saveDeviceMac before updating currentDeviceInfo;
     * listeners receive the same DeviceInfo object that becomes current.
     */
    public void connectDevice(DeviceInfo deviceInfo) {
        UserManager.getInstance().setDeviceMac(deviceInfo.getMac());
        UserManager.getInstance().saveDeviceMac(deviceInfo.getMac());
        setCurrentDevice(deviceInfo);
        notifyCurrentDeviceChange(deviceInfo);
    }

    @SuppressLint({"MissingPermission"})
    public void refreshConnectionState() {
        if (AppSettings.getInstance().isAutoUpdateDeviceInfo()) {
            // API level 31 and above need the BLUETOOTH_CONNECT runtime permission; without it the
            // method returns with no notification and currentDeviceInfo unchanged.
            if (Build.VERSION.SDK_INT > 30 && !PermissionUtils.isGranted(AppContextProvider.getContext(), "android.permission.BLUETOOTH_CONNECT")) {
                return;
            }
            List<DeviceInfo> connectedDevices = getConnectedDevices();
            if (connectedDevices.isEmpty()) {
                // Listeners hear false before currentDeviceInfo is cleared, so a listener calling
                // getCurrentDevice inside the callback still sees the old device.
                notifyHaveDeviceConnected(false);
                setCurrentDevice(null);
            } else {
                notifyHaveDeviceConnected(true);
                updateDeviceInfo();
            }
        }
    }

    @SuppressLint({"MissingPermission"})
    public List<DeviceInfo> getConnectedDevices() {
        ArrayList arrayList = new ArrayList();

        // Same permission gate as refreshConnectionState; when it fails the result is an empty
        // list, which callers treat as no device connected.
        if (Build.VERSION.SDK_INT <= 30 || PermissionUtils.isGranted(AppContextProvider.getContext(), "android.permission.BLUETOOTH_CONNECT")) {
            // Copies the bonded devices so the loop indexes a fixed list; result order follows
            // whatever order that collection yields.
            ArrayList arrayList2 = new ArrayList(BluetoothUtils.getBondedDevices());
            for (int i = 0; i < arrayList2.size(); i++) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) arrayList2.get(i);

                if (BluetoothUtils.isConnected(bluetoothDevice.getAddress())) {
                    // A fresh DeviceInfo per call holding only MAC, name and the connected flag,
                    // so repeated calls never return the same objects.
                    DeviceInfo deviceInfo = new DeviceInfo();

                    deviceInfo.setMac(bluetoothDevice.getAddress());

                    deviceInfo.setDeviceName(bluetoothDevice.getName());

                    deviceInfo.setConnected(true);

                    arrayList.add(deviceInfo);
                }
            }
        }

        return arrayList;
    }

    public DeviceInfo getCurrentDevice() {
        return currentDeviceInfo;
    }
    /**
     * Until this runs bluetoothCallback is not registered and nothing refreshes on Bluetooth
     * events.
     */
    public void init(Context context) {
        BluetoothManager.getInstance().init(context);
        BluetoothManager.getInstance().addCallback(bluetoothCallback);
    }
    public final BluetoothManager.BluetoothCallback bluetoothCallback = new BluetoothManager.BluetoothCallback() {
        @Override
        public void onBondStateChanged(BluetoothDevice device, int state) {
            super.onBondStateChanged(device, state);
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice bluetoothDevice, int i) {
            super.onConnectionStateChanged(bluetoothDevice, i);

            // With auto-update off, the saved MAC is kept even when its device disconnects.
            if (!AppSettings.getInstance().isAutoUpdateDeviceInfo()) {
                return;
            }

            // forget the saved device once it disconnects
            if (bluetoothDevice.getAddress().equals(UserManager.getInstance().getDeviceMac()) && i == 0) {
                // Only setDeviceMac is called with an empty string here; saveDeviceMac is not
                // called.
                UserManager.getInstance().setDeviceMac("");
            }

            refreshConnectionState();
        }

        @Override
        public void onBluetoothStateChanged(BluetoothState state) {
            super.onBluetoothStateChanged(state);
        }

        @Override
        public void onAdapterStateChanged(int state) {
            super.onAdapterStateChanged(state);
        }

        @Override
        public void onProfileStateChanged(BluetoothDevice bluetoothDevice, int i) {
            super.onProfileStateChanged(bluetoothDevice, i);

            refreshConnectionState();
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            super.onDeviceFound(device);
        }
    };

    public void removeListener(DeviceListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /** The connected card recorder's RecordDevice (type one devices), or null. */
    public RecordDevice getRecordDevice() {
        TransDevice device = TransDeviceManager.getInstance().getCurrentDevice();
        return device == null ? null : device.getRecordDevice();
    }

    public void setCurrentDevice(DeviceInfo deviceInfo) {
        this.currentDeviceInfo = deviceInfo;
    }
    @SuppressLint({"MissingPermission"})
    public void updateDeviceInfo() {

        // The trailing !isDeviceLocked() term means nothing is adopted while UserManager reports
        // the device locked, whatever the MAC comparison with LocalDevice gives.
        if (AppSettings.getInstance().isAutoUpdateDeviceInfo() &&
                (!UserManager.getInstance().getDeviceMac().equals(LocalDevice.getMac(AppContextProvider.getContext())) || !UserManager.getInstance().isDeviceLocked()) && !UserManager.getInstance().isDeviceLocked()) {
            List<DeviceInfo> connectedDevices = getConnectedDevices();

            if (!connectedDevices.isEmpty()) {
                // Takes the first connected device in bonded-device order; connectDevice runs on
                // every refresh, so listeners are notified even when the device is unchanged.
                DeviceInfo deviceInfo = connectedDevices.get(0);
                Logger.d(TAG, "updateDeviceInfo deviceInfo = " + deviceInfo);
                connectDevice(deviceInfo);
            }
        }
    }
    /**
     * 设备连接状态监听器
     */
    public abstract static class DeviceListener {
        /**
         * Every callback has an empty default, so subclasses override only the events they need.
         */
        public void onCurrentDeviceChanged(DeviceInfo deviceInfo) {
        }

        public void onDeviceListChanged(List<DeviceInfo> devices) {
        }

        public void onHaveDeviceConnected(boolean isConnected) {
        }
    }

    public final void notifyDeviceListChange(List<DeviceInfo> devices) {
        Logger.i(TAG, "notifyDeviceListChange = " + devices.size());
        // The set is iterated directly, so a callback that adds or removes a listener makes the
        // HashSet iterator throw ConcurrentModificationException.
        for (DeviceListener listener : listeners) {
            listener.onDeviceListChanged(devices);
        }
    }

    public final void notifyCurrentDeviceChange(DeviceInfo deviceInfo) {
        Logger.i(TAG, "notifyCurrentDeviceChange = " + deviceInfo);
        for (DeviceListener listener : listeners) {
            listener.onCurrentDeviceChanged(deviceInfo);
        }
    }

    public final void notifyHaveDeviceConnected(boolean isConnected) {
        Logger.i(TAG, "notifyHaveDeviceConnected = " + isConnected);
        for (DeviceListener listener : listeners) {
            listener.onHaveDeviceConnected(isConnected);
        }
    }
    public DeviceManager() {
    }
}
