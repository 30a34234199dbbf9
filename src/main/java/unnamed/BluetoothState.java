/*
 * This maps the adapter's integer states to four enum values for callbacks.
 */
package unnamed;

/**
 * State of the phone's Bluetooth adapter as BluetoothManager reports it.
 */
public enum BluetoothState {
    OFF,
    TURNING_ON,
    ON,
    TURNING_OFF;

    public static BluetoothState of(int adapterState) {
        switch (adapterState) {
            case android.bluetooth.BluetoothAdapter.STATE_TURNING_ON:
                return TURNING_ON;
            case android.bluetooth.BluetoothAdapter.STATE_ON:
                return ON;
            case android.bluetooth.BluetoothAdapter.STATE_TURNING_OFF:
                return TURNING_OFF;
            // STATE_OFF and every unrecognised integer fall through to OFF.
            default:
                return OFF;
        }
    }
}
