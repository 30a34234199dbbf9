package unnamed;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selviro.ai.constant.Key;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the usage and billing service whether the user may still use a feature (usage type as the
 * feature screens pass it): https://HOST/v1/usage/check?type=N, HOST being ServerHost's setting,
 * answers {"code":0,"data":{"paid":bool,"remainingSeconds":n}}. Only a paid account with time
 * left is allowed; any other answer, or no answer, ends in onExceeded. The callback runs on the
 * main thread.
 */
public class UsageChecker {

    public static final String TAG = "UsageChecker";

    public static final String CHECK_PATH = "/v1/usage/check";

    private static final UsageChecker INSTANCE = new UsageChecker();

    public static UsageChecker getInstance() {
        return INSTANCE;
    }

    public void check(int usageType, Callback callback) {
        Thread thread = new Thread(() -> {
            boolean allowed = false;
            try {
                String key = Key.getUsagePayApiKey();
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                Request request = new Request.Builder()
                        .url("https://" + ServerHost.getHost() + CHECK_PATH + "?type=" + usageType)
                        .header("time", time)
                        .header("sign", SignUtils.sign(usageType + time, key == null ? "" : key))
                        .build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (response.body() != null) {
                        JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
                        if (envelope.get("code").getAsInt() == 0 && envelope.get("data").isJsonObject()) {
                            JsonObject data = envelope.getAsJsonObject("data");
                            allowed = data.has("paid") && data.get("paid").getAsBoolean()
                                    && data.has("remainingSeconds") && data.get("remainingSeconds").getAsLong() > 0;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "usage check failed: " + e.getMessage());
            }
            final boolean result = allowed;
            MainThreadHandler.getInstance().post(() -> {
                if (result) {
                    callback.onAllowed();
                } else {
                    callback.onExceeded();
                }
            });
        }, "UsageChecker");
        thread.setDaemon(true);
        thread.start();
    }

    public interface Callback {
        void onAllowed();

        void onExceeded();
    }
}
