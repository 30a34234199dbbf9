/*
 * Keeps a process-wide running total of reported seconds and a talking flag, both behind one lock.
 * Each positive duration is posted to the usage service on its own daemon thread. Reports are
 * fire-and-forget: the outcome is only logged and a failed report is not retried. init and onEnter
 * reset the total and the flag, while onStart and onTalkStart only set the flag.
 */
package unnamed;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Counts the seconds a feature screen used and reports each finished talk to the usage service
 * (POST https://HOST/v1/usage/report {"type":N,"seconds":S}).
 * onEnter/init start a new count for the screen; onTalkEnd and addDuration report seconds.
 */
public class UsageTracker {

    public static final String TAG = "UsageTracker";

    public static final String REPORT_PATH = "/v1/usage/report";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final UsageTracker INSTANCE = new UsageTracker();

    private long totalSeconds;
    private boolean talking;

    public static UsageTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        totalSeconds = 0;
        talking = false;
    }

    public void onEnter() {
        init();
    }

    public synchronized void onStart() {
        talking = true;
    }

    public synchronized void onTalkStart() {
        talking = true;
    }

    /**
     * The flag is cleared under the lock, but the report runs outside it. For example,
     * onTalkEnd(12) adds 12 to the total and posts 12 seconds, while onTalkEnd(0) only clears the
     * flag.
     */
    public void onTalkEnd(long seconds) {
        synchronized (this) {
            talking = false;
        }
        addDuration(seconds);
    }

    public void addDuration(long seconds) {
        if (seconds <= 0) {
            return;
        }
        synchronized (this) {
            totalSeconds += seconds;
        }
        JsonObject body = new JsonObject();
        // The type is always 0 here, whatever feature the seconds came from.
        body.addProperty("type", 0);
        body.addProperty("seconds", seconds);
        Thread thread = new Thread(() -> {
            // The host is read when the thread runs, not when addDuration was called.
            Request request = new Request.Builder()
                    .url("https://" + ServerHost.getHost() + REPORT_PATH)
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                Logger.d(TAG, "reported " + seconds + " s: HTTP " + response.code());
            } catch (Exception e) {
                Logger.e(TAG, "usage report failed: " + e.getMessage());
            }
        }, "UsageTracker");
        thread.setDaemon(true);
        thread.start();
    }
}
