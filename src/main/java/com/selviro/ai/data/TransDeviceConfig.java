package com.selviro.ai.data;

/**
 * What the app knows of a connected translation/card-recorder device: its type (1 = "type one"
 * recorder with a RecordDevice, anything else a RecordEngine recorder), its name and address.
 */
public class TransDeviceConfig {
    private int deviceType;
    private String name;
    private String mac;

    public TransDeviceConfig() {
    }

    public TransDeviceConfig(int deviceType, String name, String mac) {
        this.deviceType = deviceType;
        this.name = name;
        this.mac = mac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
