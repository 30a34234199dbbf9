/*
 * Holds the platform configuration in one shared instance and fetches an access token and a device
 * record from the module's host over HTTPS. setConfig must run before init or queryDeviceInfo.
 * init's daemon thread stores the token, so getAccessToken returns null until that request
 * succeeds, and it stays null if the request fails. queryDeviceInfo makes its own request and
 * delivers the data or the error on the main thread, and openDevicePage opens the page URL from
 * that data. Both requests go through get, which unwraps the response envelope.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.data.ChinaMobileAiConfig;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * China Mobile AI device page. The platform is reached
 * through the module's host (ServerHost): https://HOST/v1/chinamobile/token?productId=&productKey=
 * &deviceNo= gives {"code":0,"data":{"accessToken":...}}, and https://HOST/v1/chinamobile/device?
 * accessToken=&deviceNo= gives {"code":0,"data":{...,"url":page}}. init fetches the token in the
 * background when the host set a valid configuration.
 */
public class ChinaMobileAiManager {

    public static final String TAG = "ChinaMobileAiManager";

    private static final ChinaMobileAiManager INSTANCE = new ChinaMobileAiManager();

    private ChinaMobileAiConfig config;
    /**
     * Volatile because it is written on the token thread and read from other threads.
     */
    private volatile String accessToken;

    public static ChinaMobileAiManager getInstance() {
        return INSTANCE;
    }

    public void setConfig(ChinaMobileAiConfig config) {
        this.config = config;
    }

    public ChinaMobileAiConfig getConfig() {
        return config;
    }

    /**
     * With no config or an invalid one, no request starts and nothing retries later.
     */
    public void init(Context context) {
        if (config == null || !config.isValid()) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                HttpUrl url = HttpUrl.get("https://" + ServerHost.getHost() + "/v1/chinamobile/token").newBuilder()
                        .addQueryParameter("productId", config.getProductId())
                        .addQueryParameter("productKey", config.getProductKey())
                        .addQueryParameter("deviceNo", config.getDeviceNo())
                        .build();
                // If data lacks accessToken, the lookup yields null and getAsString throws. The
                // catch logs it, and the token keeps its earlier value.
                accessToken = get(url).get("accessToken").getAsString();
            } catch (Exception e) {
                Logger.e(TAG, "token: " + e.getMessage());
            }
        }, "ChinaMobile-token");
        thread.setDaemon(true);
        thread.start();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * A null token is sent as an empty parameter. The config is checked inside the thread, so an
     * invalid config reaches the callback as an IllegalStateException instead of being thrown to
     * the caller.
     */
    public void queryDeviceInfo(String token, QueryCallback callback) {
        Thread thread = new Thread(() -> {
            JsonObject info = null;
            Exception error = null;
            try {
                if (config == null || !config.isValid()) {
                    throw new IllegalStateException(config == null ? "no config" : config.getInvalidTip());
                }
                HttpUrl url = HttpUrl.get("https://" + ServerHost.getHost() + "/v1/chinamobile/device").newBuilder()
                        .addQueryParameter("accessToken", token == null ? "" : token)
                        .addQueryParameter("deviceNo", config.getDeviceNo())
                        .build();
                info = get(url);
            } catch (Exception e) {
                error = e;
            }
            final JsonObject result = info;
            final Exception failure = error;
            // The callback runs on the main thread and must not be null. result is null whenever
            // failure is set, and both are null if the envelope had no data object.
            MainThreadHandler.getInstance().post(() -> callback.onResult(result, failure));
        }, "ChinaMobile-device");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens the device page the platform named in the device info in WebActivity.
     */
    public void openDevicePage(Activity activity, String title, JsonObject deviceInfo) {
        // Without a url, the title is shown as a toast instead of opening a page.
        if (deviceInfo == null || !deviceInfo.has("url")) {
            ToastUtil.show(activity, title);
            return;
        }
        Navigator.openWebPage(activity, title, deviceInfo.get("url").getAsString(), false);
    }

    private static JsonObject get(HttpUrl url) throws Exception {
        // A new client is built for each call, and try-with-resources closes the response. A
        // missing body fails with its HTTP code.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (response.body() == null) {
                throw new IllegalStateException("HTTP " + response.code());
            }
            JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // A non-zero code fails with the envelope's message, or with "code N" when there is
            // none. For example, {"code":5} gives "code 5".
            if (envelope.get("code").getAsInt() != 0) {
                throw new IllegalStateException(envelope.has("message") ? envelope.get("message").getAsString() : "code " + envelope.get("code"));
            }
            return envelope.getAsJsonObject("data");
        }
    }

    public interface QueryCallback {
        void onResult(JsonObject deviceInfo, Exception e);
    }
}
