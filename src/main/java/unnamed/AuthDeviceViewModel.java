/*
 * Each refresh starts its own background thread, which builds a signed request, parses the reply
 * and posts the device list to the LiveData. Device id and server are read on the caller's thread
 * before that thread starts. If refreshes overlap, the answer posted last is the one observers
 * keep.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.selviro.ai.constant.Key;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The devices authorised for this device's licence account. refresh asks the licence server
 * (GET https://SERVER/v1/license/devices?deviceId=..., SERVER as in UserManager) with the headers
 * "time" and "sign" = SignUtils.sign(deviceId + time, Key.getYsLicenseApiSecret()); the answer is
 * the envelope {"code":0,"data":{"devices":[{"name","mac","bid","pid","permanent"}]}}. A failed
 * request leaves the list as it was.
 */
public class AuthDeviceViewModel extends BaseViewModel {

    public static final String TAG = "AuthDeviceViewModel";
    public static final String DEVICES_PATH = "/v1/license/devices";

    /**
     * The list starts empty, not null, so observers have a list to show before any refresh
     * answers.
     */
    private final MutableLiveData<List<AuthDevice>> devices = new MutableLiveData<>(new ArrayList<>());

    public LiveData<List<AuthDevice>> getDevices() {
        return devices;
    }

    public void refresh() {
        String deviceId = UserManager.getInstance().getDeviceId();
        String server = UserManager.getInstance().getLicenseServer();
        Thread thread = new Thread(() -> {
            try {
                // The time is in whole seconds; for example 12345678 ms becomes "12345". The same
                // string goes into the header and into the signed text.
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                String secret = Key.getYsLicenseApiSecret();
                Request request = new Request.Builder()
                        .url("https://" + server + DEVICES_PATH + "?deviceId=" + (deviceId == null ? "" : java.net.URLEncoder.encode(deviceId, "UTF-8")))
                        .header("time", time)
                        .header("sign", SignUtils.sign(deviceId + time, secret == null ? "" : secret))
                        .get()
                        .build();
                // try-with-resources closes the response body. Each refresh builds a fresh
                // OkHttpClient.
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    // A reply with any HTTP status is parsed if it has a body; one with no body
                    // becomes an exception, which is logged below.
                    if (response.body() == null) {
                        throw new IllegalStateException("HTTP " + response.code());
                    }
                    JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // If the envelope has no "code", get returns null and getAsInt throws; that
                    // lands in the catch and the list is left unchanged.
                    int code = envelope.get("code").getAsInt();
                    if (code != 0) {
                        Logger.e(TAG, "devices refused: " + code + " " + envelope.get("message"));
                        return;
                    }
                    JsonElement list = envelope.getAsJsonObject("data").get("devices");
                    List<AuthDevice> result = Json.fromJson(list.toString(), new TypeToken<List<AuthDevice>>() {
                    });
                    // A null parse result, such as from a JSON null list, is posted as an empty
                    // list, so a successful answer never gives observers null.
                    devices.postValue(result == null ? new ArrayList<>() : result);
                }
            } catch (Exception e) {
                Logger.e(TAG, "devices request failed: " + e.getMessage());
            }
        }, "AuthDeviceViewModel-refresh");
        thread.setDaemon(true);
        thread.start();
    }
}
