/*
 * Stand-in for the iFlytek SparkChain SDK (com.iflytek.sparkchain.core), which is not served.
 * The real SDK is initialised once by the host app with its app id, key and secret; so is this
 * one (init), plus the host of the speech service it talks to. The stand-in's ASR, RTASR and ITS
 * hand audio and text to that service's public API (WebSocket /v2/ist, POST /v1/its, HMAC-signed
 * as iFlytek's API) and report its answers through the SDK callbacks.
 */
package com.iflytek.sparkchain.core;

public class SparkChain {
    private static final SparkChain INSTANCE = new SparkChain();

    private volatile String appId;
    private volatile String apiKey;
    private volatile String apiSecret;
    private volatile String host;

    public static SparkChain getInst() {
        return INSTANCE;
    }

    /** Returns 0 on success, 18000 when a value is missing. */
    public int init(String appId, String apiKey, String apiSecret, String host) {
        if (appId == null || apiKey == null || apiSecret == null || host == null || host.isEmpty()) {
            return 18000;
        }
        this.appId = appId;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.host = host;
        return 0;
    }

    public void unInit() {
        appId = apiKey = apiSecret = host = null;
    }

    public boolean isInitialized() {
        return host != null;
    }

    public String getAppId() { return appId; }
    public String getApiKey() { return apiKey; }
    public String getApiSecret() { return apiSecret; }
    public String getHost() { return host; }
}
