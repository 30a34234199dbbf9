/*
 * One receiver is registered on the application context and handles every Bluetooth action. It
 * dispatches on the action and calls the matching method on each registered callback. Link connect
 * and disconnect events also update the shared address set that isLinkUp reads. Callbacks run on
 * the thread the receiver is delivered on, which is the main thread because no handler is given.
 * Events before init, or from before registration, are not seen.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listens to the system's Bluetooth broadcasts (adapter state, bonding, link connect/disconnect,
 * headset profile, discovery) and hands them to the registered callbacks. It also remembers which
 * devices have a link up, for BluetoothUtils.isConnected.
 */
public class BluetoothManager {

    public static final String TAG = "BluetoothManager";

    /**
     * This is the raw action string of the headset profile's connection-state broadcast, given as
     * text instead of a framework constant.
     */
    private static final String ACTION_HEADSET_CONNECTION_STATE_CHANGED =
            "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED";

    private static final BluetoothManager INSTANCE = new BluetoothManager();

    /**
     * A copy-on-write set lets onReceive iterate while other threads add callbacks. Adding the
     * same callback twice keeps one entry.
     */
    private final Set<BluetoothCallback> callbacks = new CopyOnWriteArraySet<>();
    /**
     * An address is added on a link connect and removed on a disconnect. It starts empty, so links
     * already up before init are not listed.
     */
    private final Set<String> connectedAddresses = new CopyOnWriteArraySet<>();
    /**
     * This field is compared by identity in init to skip a second registration on the same
     * application context.
     */
    private Context registeredContext;

    public static BluetoothManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers for the broadcasts on the application context; a second call with the same
     * application does nothing.
     */
    public synchronized void init(Context context) {
        // The application context is preferred so the registration outlives any activity that
        // calls init.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == registeredContext) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(ACTION_HEADSET_CONNECTION_STATE_CHANGED);
        // From API 33 an export flag is passed; RECEIVER_EXPORTED lets broadcasts sent by the
        // system reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
        registeredContext = app;
    }

    /**
     * A null callback is ignored.
     */
    public void addCallback(BluetoothCallback callback) {
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * This is package-private so BluetoothUtils can consult it.
     */
    boolean isLinkUp(String address) {
        return address != null && connectedAddresses.contains(address);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Adapter-state broadcasts carry no device, so that action is tested before the null
            // check. Any other action without a device is logged and dropped.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF, which BluetoothState.of turns into OFF.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                for (BluetoothCallback callback : callbacks) {
                    callback.onAdapterStateChanged(state);
                    // Each callback receives the raw int first and then its enum form.
                    callback.onBluetoothStateChanged(BluetoothState.of(state));
                }
            } else if (device == null) {
                Logger.d(TAG, "no device in " + action);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                for (BluetoothCallback callback : callbacks) {
                    callback.onBondStateChanged(device, state);
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Link events are reduced to 1 for connected and 0 for disconnected.
                boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
                if (connected) {
                    connectedAddresses.add(device.getAddress());
                } else {
                    connectedAddresses.remove(device.getAddress());
                }
                for (BluetoothCallback callback : callbacks) {
                    callback.onConnectionStateChanged(device, connected ? 1 : 0);
                }
            } else if (ACTION_HEADSET_CONNECTION_STATE_CHANGED.equals(action)) {
                // Unlike link events, the profile state is passed raw as a BluetoothProfile
                // constant. For example 1 is STATE_CONNECTING and 2 is STATE_CONNECTED, so 1 here
                // does not mean connected.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                for (BluetoothCallback callback : callbacks) {
                    callback.onProfileStateChanged(device, state);
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                for (BluetoothCallback callback : callbacks) {
                    callback.onDeviceFound(device);
                }
            }
        }
    };

    /**
     * Receives the Bluetooth events; every method has an empty default. Connection states are 1
     * for connected and 0 for disconnected.
     */
    public abstract static class BluetoothCallback {
        public void onBondStateChanged(BluetoothDevice device, int state) {
        }

        public void onConnectionStateChanged(BluetoothDevice device, int state) {
        }

        public void onBluetoothStateChanged(BluetoothState state) {
        }

        public void onAdapterStateChanged(int state) {
        }

        public void onProfileStateChanged(BluetoothDevice device, int state) {
        }

        public void onDeviceFound(BluetoothDevice device) {
        }
    }
}
