package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ChinaMobileAiConfig;

import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The device's licence: which device (id, MAC) runs the module, how the host wants it authorised
 * (auth type and its bid/pid/licence), and the licence server's answer.
 *
 * checkAuth asks the licence server at https://SERVER/v1/license/check and activate sends a
 * scanned licence code to https://SERVER/v1/license/activate. SERVER is the module's host
 * (ServerHost). Both post the device's JSON ({deviceId, mac,
 * authType, bid, pid, license, time}) with the header "sign" = SignUtils.sign(deviceId + time,
 * Key.getYsLicenseApiSecret()). The answer is the envelope {"code":0,"message":...,"data":{"state":
 * "activated"|"unactivated"|"pay","call":bool}}; any other code is an error carrying that code
 * and message, and a failed request is error 500. Callbacks run on the main thread.
 */
public class UserManager {

    public static final String TAG = "UserManager";

    public static final String CHECK_PATH = "/v1/license/check";
    public static final String ACTIVATE_PATH = "/v1/license/activate";
    public static final String SWITCH_PATH = "/v1/license/switch";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Set<LicenseListener> licenseListeners = new HashSet<>();

    private String deviceId;
    private String deviceMac;
    private int authType;
    private String authBid;
    private String authPid;
    private String authLicense;
    private volatile boolean authorized;
    private volatile boolean callSupported;

    public static final class InstanceHolder {
        public static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /** Host (with optional ":port") of the licence server: the module's host. */
    public String getLicenseServer() {
        return ServerHost.getHost();
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        authorized = false;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The id the voice chat service knows the user by (the voice assistant and voice call send it). */
    public String getUserId() {
        return deviceId;
    }

    /**
     * The MAC saved by an earlier run until one is set for this run.
     */
    public String getDeviceMac() {
        if (deviceMac == null) {
            if (!PrefsCache.getInstance().isReady()) {
                return "";
            }
            deviceMac = PrefsCache.getInstance().getString("device_mac", "");
        }
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac == null ? "" : deviceMac;
    }

    /**
     * Keeps the MAC for the next start; setDeviceMac changes it for this run only.
     */
    public void saveDeviceMac(String deviceMac) {
        PrefsCache.getInstance().putString("device_mac", deviceMac == null ? "" : deviceMac);
    }

    public int getAuthType() {
        return authType;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setAuthBid(String authBid) {
        this.authBid = authBid;
    }

    public void setAuthPid(String authPid) {
        this.authPid = authPid;
    }

    public void setAuthLicense(String authLicense) {
        this.authLicense = authLicense;
    }

    public String getLicense() {
        return authLicense;
    }

    /**
     * Forgets the licence state kept for that device id; the id set by the host stays.
     */
    public void clearAuthInfo(String deviceId) {
        if (deviceId != null && deviceId.equals(this.deviceId)) {
            authorized = false;
            callSupported = false;
            authLicense = null;
            notifyLicenseChanged();
        }
    }

    /**
     * Licence types 1 and 3 carry a licence from the host, which is activated without a scan.
     */
    public boolean isAutoActivate() {
        return (authType == 1 || authType == 3) && !StringUtils.isEmpty(authLicense);
    }

    /**
     * An activated licence is bound to the device's MAC, so the device can no longer be switched.
     */
    public boolean isDeviceLocked() {
        return authorized && !StringUtils.isEmpty(getDeviceMac());
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isActivated() {
        return authorized;
    }

    public String getMac() {
        return getDeviceMac();
    }

    public int getLoginType() {
        return AccountManager.getInstance().getLoginType();
    }

    /**
     * The China Mobile AI licence needs a complete configuration from the host.
     */
    public boolean isLicenseSupported() {
        ChinaMobileAiConfig config = ChinaMobileAiManager.getInstance().getConfig();
        return config != null && config.isValid();
    }

    /**
     * Which parts of the China Mobile AI configuration are missing.
     */
    public String getLicenseInfo() {
        ChinaMobileAiConfig config = ChinaMobileAiManager.getInstance().getConfig();
        return config == null ? "" : config.getInvalidTip();
    }

    public boolean isCallSupported() {
        return callSupported;
    }

    public boolean isLoggedIn() {
        return AccountManager.getInstance().isLoggedIn();
    }

    public int getUserType() {
        return AccountManager.getInstance().getUserType();
    }

    public boolean isWyyLogin() {
        return isLoggedIn() && AccountManager.getInstance().getLoginType() == AccountManager.LOGIN_TYPE_WYY;
    }

    public boolean isAliLogin() {
        return isLoggedIn() && AccountManager.getInstance().getLoginType() == AccountManager.LOGIN_TYPE_ALI;
    }

    public void addLicenseListener(LicenseListener listener) {
        if (listener != null) {
            licenseListeners.add(listener);
        }
    }

    public void removeLicenseListener(LicenseListener listener) {
        licenseListeners.remove(listener);
    }

    public void notifyLicenseChanged() {
        for (LicenseListener listener : new HashSet<>(licenseListeners)) {
            listener.onLicenseChanged(deviceId, authLicense, authType);
        }
    }

    /**
     * Asks the licence server whether this device may use the module. A forced login without a
     * signed-in user is answered at once with onLoginRequired.
     */
    public void checkAuth(AuthCallback callback) {
        if (AppSettings.getInstance().isEnableUserModule() && AppSettings.getInstance().isForceLogin() && !isLoggedIn()) {
            MainThreadHandler.getInstance().post(callback::onLoginRequired);
            return;
        }
        request(CHECK_PATH, authLicense, new ResultHandler() {
            @Override
            public void onResult(JsonObject data) {
                String state = data.has("state") ? data.get("state").getAsString() : "";
                callSupported = data.has("call") && data.get("call").getAsBoolean();
                if ("activated".equals(state)) {
                    authorized = true;
                    callback.onActivated();
                } else if ("pay".equals(state)) {
                    authorized = false;
                    callback.onPayRequired();
                } else {
                    authorized = false;
                    callback.onAuthRequired();
                }
            }

            @Override
            public void onError(int code, String msg) {
                authorized = false;
                callback.onError(code, msg);
            }
        });
    }

    /**
     * Sends a scanned licence code to the licence server; on success it becomes this device's
     * licence and the licence listeners hear of it.
     */
    public void activate(String code, ActivateCallback callback) {
        request(ACTIVATE_PATH, code, new ResultHandler() {
            @Override
            public void onResult(JsonObject data) {
                authLicense = code;
                notifyLicenseChanged();
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onFail(errorCode, msg);
            }
        });
    }

    /**
     * Activates this device without a licence code: the licence server decides by the device (id,
     * MAC). An answer other than "activated" means a licence code must be scanned (onNeedScan).
     */
    public void activateOnline(OnlineActivateCallback callback) {
        callback.onStart();
        request(ACTIVATE_PATH, null, new ResultHandler() {
            @Override
            public void onResult(JsonObject data) {
                String state = data.has("state") ? data.get("state").getAsString() : "";
                if ("activated".equals(state)) {
                    authorized = true;
                    notifyLicenseChanged();
                    callback.onSuccess();
                } else {
                    callback.onNeedScan();
                }
                callback.onFinish();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onFail(code, msg);
                callback.onFinish();
            }
        });
    }

    /**
     * Moves this device to another licence (https://SERVER/v1/license/switch, same body and sign
     * as activate); on success it becomes this device's licence.
     */
    public void switchLicense(String license, ActivateCallback callback) {
        request(SWITCH_PATH, license, new ResultHandler() {
            @Override
            public void onResult(JsonObject data) {
                authLicense = license;
                notifyLicenseChanged();
                callback.onSuccess();
            }

            @Override
            public void onError(int errorCode, String msg) {
                callback.onFail(errorCode, msg);
            }
        });
    }

    private void request(String path, String license, ResultHandler handler) {
        JsonObject body = new JsonObject();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        body.addProperty("deviceId", deviceId);
        body.addProperty("mac", getDeviceMac());
        body.addProperty("authType", authType);
        body.addProperty("bid", authBid);
        body.addProperty("pid", authPid);
        body.addProperty("license", license);
        body.addProperty("time", time);
        Thread thread = new Thread(() -> {
            int code;
            String msg;
            JsonObject data = null;
            try {
                String secret = Key.getYsLicenseApiSecret();
                Request request = new Request.Builder()
                        .url("https://" + getLicenseServer() + path)
                        .header("sign", SignUtils.sign(deviceId + time, secret == null ? "" : secret))
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (response.body() == null) {
                        throw new IllegalStateException("HTTP " + response.code());
                    }
                    JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    code = envelope.get("code").getAsInt();
                    msg = envelope.has("message") && !envelope.get("message").isJsonNull() ? envelope.get("message").getAsString() : "";
                    if (code == 0) {
                        data = envelope.has("data") && envelope.get("data").isJsonObject() ? envelope.getAsJsonObject("data") : new JsonObject();
                    }
                }
            } catch (Exception | LinkageError e) {
                Logger.e(TAG, "licence request failed: " + e);
                code = 500;
                msg = String.valueOf(e.getMessage());
            }
            final int resultCode = code;
            final String resultMsg = msg;
            final JsonObject resultData = data;
            MainThreadHandler.getInstance().post(() -> {
                if (resultData != null) {
                    handler.onResult(resultData);
                } else {
                    handler.onError(resultCode, resultMsg);
                }
            });
        }, "UserManager-licence");
        thread.setDaemon(true);
        thread.start();
    }

    private interface ResultHandler {
        void onResult(JsonObject data);

        void onError(int code, String msg);
    }

    /**
     * Outcome of checkAuth: one of the five methods is called once.
     */
    public interface AuthCallback {
        void onError(int code, String msg);

        void onLoginRequired();

        void onAuthRequired();

        void onActivated();

        void onPayRequired();
    }

    public interface ActivateCallback {
        void onSuccess();

        void onFail(int code, String msg);
    }

    /**
     * Outcome of activateOnline: onStart first, then one of onFail, onNeedScan or onSuccess, then
     * onFinish.
     */
    public interface OnlineActivateCallback {
        void onFail(int errorCode, String message);

        void onStart();

        void onNeedScan();

        void onSuccess();

        void onFinish();
    }

    public interface LicenseListener {
        void onLicenseChanged(String deviceId, String license, int licenseType);
    }
}
