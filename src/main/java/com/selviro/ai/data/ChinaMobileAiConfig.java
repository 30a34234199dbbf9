/*
 * Holds product and device parameters for a device configuration, built by chaining setters that
 * each return the same instance. isValid and getInvalidTip check the same three required fields
 * (productId, productKey and deviceNo), so an empty tip means the config is valid. buildCacheKey
 * needs only productId and deviceNo. The mac, platform and firmware fields are carried along but
 * never checked.
 */
package com.selviro.ai.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class ChinaMobileAiConfig {

    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000. The defaults below therefore come to
     * 604,800,000 ms (7 days) for the device-info expiry and 43,200,000 ms (12 hours) for the
     * report interval.
     */
    public static final long TIME_HOUR = 60 * 60 * 1000;

    /**
     * 产品id
     */
    private String productId;

    /**
     * 产品秘钥
     */
    private String productKey;

    /**
     * 设备序列号
     */
    private String deviceNo;

    /**
     * 设备序列号类型
     */
    private String deviceNoType = "SN";

    /**
     * 设备MAC地址
     */
    private String mac;

    /**
     * 设备所属平台
     */
    private String platform = "RTOS";

    /**
     * 设备固件版本
     */
    private String firmwareVersion;

    /**
     * 平台缓存的设备信息有效期
     */
    private long expiryDeviceInfo = 7 * 24 * TIME_HOUR;

    /**
     * 设备上报数据的时间 units: ms
     */
    private long reportInterval = 12 * TIME_HOUR;

    public ChinaMobileAiConfig() {
    }

    /**
     * Joins productId and deviceNo with an underscore, so P1 and SN42 give P1_SN42. Returns null
     * when either is null or empty, so callers must handle a missing key.
     */
    public String buildCacheKey() {
        if (!TextUtils.isEmpty(productId) && !TextUtils.isEmpty(deviceNo)) {
            return productId + "_" + deviceNo;
        }
        return null;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getDeviceNoType() {
        return deviceNoType;
    }

    public long getExpiryDeviceInfo() {
        return expiryDeviceInfo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Adds one newline-terminated line per missing required field, in the order productId,
     * productKey, deviceNo. With productKey and deviceNo empty, it returns two lines; with all
     * three present, it returns an empty string.
     */
    public String getInvalidTip() {
        StringBuilder stringBuilder = new StringBuilder();
        if (TextUtils.isEmpty(productId)) {
            stringBuilder.append("productId：null");
            stringBuilder.append("\n");
        }
        if (TextUtils.isEmpty(productKey)) {
            stringBuilder.append("productKey：null");
            stringBuilder.append("\n");
        }
        if (TextUtils.isEmpty(deviceNo)) {
            stringBuilder.append("deviceNo：null");
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    public String getMac() {
        return mac;
    }

    public String getPlatform() {
        return platform;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductKey() {
        return productKey;
    }

    public long getReportInterval() {
        return reportInterval;
    }

    /**
     * TextUtils.isEmpty treats null and an empty string alike, so a field set to an empty string
     * counts as missing.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(productKey) && !TextUtils.isEmpty(deviceNo);
    }

    /**
     * Returns this so calls chain, e.g. new
     * ChinaMobileAiConfig().setProductId(a).setProductKey(b).setDeviceNo(c).
     */
    public ChinaMobileAiConfig setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
        return this;
    }

    public ChinaMobileAiConfig setDeviceNoType(String deviceNoType) {
        this.deviceNoType = deviceNoType;
        return this;
    }

    public ChinaMobileAiConfig setExpiryDeviceInfo(long expiryDeviceInfo) {
        this.expiryDeviceInfo = expiryDeviceInfo;
        return this;
    }

    public ChinaMobileAiConfig setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public ChinaMobileAiConfig setMac(String mac) {
        this.mac = mac;
        return this;
    }

    public ChinaMobileAiConfig setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public ChinaMobileAiConfig setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public ChinaMobileAiConfig setProductKey(String productKey) {
        this.productKey = productKey;
        return this;
    }

    public ChinaMobileAiConfig setReportInterval(long reportInterval) {
        this.reportInterval = reportInterval;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChinaMobileConfig{" + "productId='" + productId + '\'' + ", productKey='" + productKey + '\'' + ", deviceNo='" + deviceNo + '\'' + ", deviceNoType='" + deviceNoType + '\'' + ", mac='" + mac + '\'' + ", platform='" + platform + '\'' + ", firmwareVersion='" + firmwareVersion + '\'' + ", expiryDeviceInfo=" + expiryDeviceInfo + ", reportInterval=" + reportInterval + '}';
    }
}
