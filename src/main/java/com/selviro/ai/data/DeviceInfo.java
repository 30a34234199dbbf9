package com.selviro.ai.data;

/**
 * A Bluetooth device as DeviceManager and the device pickers see it: MAC, name and whether it is
 * connected. The classic address is the MAC of the classic (BR/EDR) link, which is the MAC here.
 */
public class DeviceInfo {

    private String mac;
    private String deviceName;
    private boolean connected;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getName() {
        return deviceName;
    }

    public String getClassicsAddress() {
        return mac;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public String toString() {
        return "DeviceInfo{mac=" + mac + ", deviceName=" + deviceName + ", connected=" + connected + "}";
    }
}
