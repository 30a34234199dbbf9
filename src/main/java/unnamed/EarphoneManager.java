/*
 * Reports whether any output audio device of a headset or earphone kind is present. It uses one
 * shared instance and the app-wide Context from AppContextProvider. isConnected queries
 * AudioManager afresh on each call and keeps no state.
 */
package unnamed;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Tells whether an earphone (Bluetooth or wired headset) is connected to the phone's audio.
 */
public class EarphoneManager {

    private static final EarphoneManager INSTANCE = new EarphoneManager();

    public static EarphoneManager getInstance() {
        return INSTANCE;
    }

    public boolean isConnected() {
        Context context = AppContextProvider.getContext();
        // Without a Context or an AudioManager the answer falls back to false, so callers see "not
        // connected" rather than an exception.
        if (context == null) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // The first matching type ends the scan; speaker, earpiece and every other type reach
            // default and the loop moves on.
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }
}
