package com.selviro.tangmai.other;

import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;

/**
 * Picture for a device in the device search list. DeviceInfo carries no model, so every device
 * gets the same earphone picture.
 */
public final class DeviceImages {

    private DeviceImages() {
    }

    public static int getImageResource(DeviceInfo deviceInfo) {
        return R.drawable.ai_ic_device;
    }
}
