/*
 * Copies a DeviceInfo's MAC, name and connected flag into final fields, so a row keeps these
 * values when the DeviceInfo later changes.
 */
package com.selviro.ai.data;

/**
 * One row of the device picker (DeviceListDialog), taken from a DeviceInfo.
 */
public class DeviceListItem {

    private final String mac;
    private final String deviceName;
    private final boolean connected;

    /**
     * A null deviceInfo throws NullPointerException here.
     */
    public DeviceListItem(DeviceInfo deviceInfo) {
        this.mac = deviceInfo.getMac();
        this.deviceName = deviceInfo.getDeviceName();
        this.connected = deviceInfo.isConnected();
    }

    public String getMac() {
        return mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isConnected() {
        return connected;
    }
}
