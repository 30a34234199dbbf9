package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The module's configuration: named service values (the credentials Key reads, the region
 * RegionManager reads) that the configuration service hands out at https://HOST/v1/config, HOST
 * being ServerHost's setting. The answer is the JSON envelope {"code":0,"message":...,"data":{name:
 * value,...}}. init starts one load in the background; getString waits for that load (up to
 * LOAD_TIMEOUT_MS) and then answers from what it got, or null for a name it does not hold. A failed
 * load is logged and a later init tries again.
 */
public class ConfigManager {

    public static final String TAG = "ConfigManager";

    public static final String CONFIG_PATH = "/v1/config";

    public static final long LOAD_TIMEOUT_MS = 10000L;

    private static final ConfigManager INSTANCE = new ConfigManager();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private volatile CountDownLatch loading;

    private volatile boolean loaded;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (loaded || loading != null) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        loading = latch;
        Thread thread = new Thread(() -> load(latch), "ConfigManager-load");
        thread.setDaemon(true);
        thread.start();
    }

    private void load(CountDownLatch latch) {
        try {
            Request request = new Request.Builder().url("https://" + ServerHost.getHost() + CONFIG_PATH).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new IllegalStateException("HTTP " + response.code());
                }
                JsonObject envelope = JsonParser.parseString(response.body().string()).getAsJsonObject();
                int code = envelope.get("code").getAsInt();
                if (code != 0) {
                    throw new IllegalStateException("code " + code);
                }
                for (Map.Entry<String, JsonElement> entry : envelope.getAsJsonObject("data").entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        values.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
                loaded = true;
                Logger.d(TAG, "configuration loaded: " + values.size() + " values");
            }
        } catch (Exception e) {
            Logger.e(TAG, "configuration load failed: " + e.getMessage());
        } finally {
            synchronized (this) {
                loading = null;
            }
            latch.countDown();
        }
    }

    public String getString(String name) {
        CountDownLatch latch = loading;
        if (latch != null) {
            try {
                latch.await(LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return values.get(name);
    }
}
