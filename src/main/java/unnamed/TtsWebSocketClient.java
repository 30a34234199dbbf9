/*
 * Text-to-speech client that turns each TTSRequest into one signed WebSocket session. play starts
 * a request at once, enqueue adds it on the single executor thread, and playNext takes the next
 * request only while playing is false. playRequest signs the URL with buildAuthUrl, opens the
 * socket and sends the sendRequest body on open. handleMessage then passes Base64-decoded audio to
 * listeners until a final status or an error ends the session. Every end path clears playing,
 * notifies onPlayEnd and calls playNext, which keeps the queue moving; stop and release clear
 * everything.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.TTSRequest;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class TtsWebSocketClient implements TtsModel {

    /**
     * Also used as the tag in the onPlayEnd that stop sends, because no request tag is available
     * there.
     */
    public static final String TAG = "TTSModelImplIfApi";

    private static final int NORMAL_CLOSURE_STATUS = 1000;

    // OkHttp WebSocket
    public final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Holds only the latest connection: each playRequest overwrites it, and stop cancels whatever
     * it points to.
     */
    public WebSocket webSocket;
    // 线程池
    public final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    // TTS 播放队列
    public final Queue<TTSRequest> requestQueue = new LinkedList<>();
    // 当前是否正在播放
    public volatile boolean playing = false;
    // 监听器集合（线程安全）
    public final Set<TtsModel.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * 添加监听器
     */
    @Override
    public void addListener(TtsModel.Listener listener) {
        listeners.add(listener);
    }

    /**
     * 移除监听器
     */
    @Override
    public void removeListener(TtsModel.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * 单次播放 TTS
     */
    @Override
    public void play(TTSRequest request) {
        // Starts at once, without queueing and without checking playing; queued requests move on
        // only when some session ends and calls playNext.
        if (request == null) return;
        playRequest(request);
    }

    /**
     * 添加请求到队列
     */
    @Override
    public synchronized void enqueue(final TTSRequest request) {
        if (request == null) return;

        // Queue work runs on the one executor thread, so requests are added and tried in call
        // order.
        executor.execute(() -> {
            synchronized (TtsWebSocketClient.this) { requestQueue.add(request); }
            playNext();
        });

    }

    /**
     * 播放下一个
     */
    private synchronized void playNext() {
        // Returns without action while a session is active; that session's end path calls back
        // here.
        if (playing || requestQueue.isEmpty()) return;
        TTSRequest request = requestQueue.poll();
        if (request == null) return;
        playRequest(request);
    }

    /**
     * 停止所有播放
     */
    @Override
    public void stop() {
        if (executor == null || executor.isShutdown()) return;

        executor.execute(() -> {
            if (webSocket != null) {
                WebSocket ws = webSocket;
                webSocket = null;
                // cancel drops the socket immediately, without a close handshake, so pending audio
                // stops arriving.
                ws.cancel();
            }
            playing = false;
            synchronized (TtsWebSocketClient.this) { requestQueue.clear(); }

            notifyPlayEnd(TAG);
        });
    }

    /**
     * 当前是否正在播放
     */
    @Override
    public boolean isPlaying() {
        return playing;
    }

    /**
     * 播放单次 TTS
     */
    public final void playRequest(TTSRequest request) {
        // Empty text never opens a socket; it goes straight on to the next queued request.
        if (TextUtils.isEmpty(request.getText())) {
            playing = false;
            playNext();
            return;
        }

        // Set before connecting, so playNext holds the queue while the handshake is still running.
        playing = true;
        notifyPlayStart(request.getTag());

        try {
            String key = Key.getIflyApiKey();
            String secret = Key.getIflyApiSecret();

            String url = "https://" + ServerHost.getHost() + "/v2/tts";
            Logger.d(TAG, "url = " + url);
            String authUrl = buildAuthUrl(url, key, secret);

            Request wsRequest = new Request.Builder().url(authUrl).build();

            webSocket = httpClient.newWebSocket(wsRequest, new WebSocketListener() {

                @Override
                public void onOpen(WebSocket ws, Response response) {
                    Logger.d(TAG, "WebSocket onOpen");
                    // The request body is sent only once the socket is open.
                    sendRequest(ws, request);
                }

                @Override
                public void onMessage(WebSocket ws, String text) {
                    // Each reply is tagged with the request that opened this socket, so listeners
                    // can match audio to requests.
                    handleMessage(ws, text, request.getTag());
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    Logger.e(TAG, "WebSocket failure: " + t.getMessage());
                    if (ws != webSocket) return;
                    // A connection failure ends this request and advances the queue, the same way
                    // a finished or error reply does.
                    playing = false;
                    notifyPlayEnd(request.getTag());
                    playNext();
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    Logger.d(TAG, "WebSocket onClosing: " + reason);
                    // Replies to the server's close frame with status 1000 to complete the close
                    // handshake.
                    ws.close(NORMAL_CLOSURE_STATUS, null);
                }

                @Override
                public void onClosed(WebSocket ws, int code, String reason) {
                    Logger.d(TAG, "WebSocket onClosed: " + reason);
                }
            });

        } catch (Exception e) {
            Logger.e(TAG, "playTTS error: " + e.getMessage());
            playing = false;
            notifyPlayEnd(request.getTag());
            playNext();
        }
    }

    /**
     * 发送 TTS 请求数据
     */
    public final void sendRequest(WebSocket ws, TTSRequest request) {
        Logger.d(TAG, "sendTtsRequest request = " + request);
        int speed = request.getSpeed();
        int speedTmp = 50;
        // Speed mapping: 50 sends no speed field, 30 sends 50, 70 sends 60, and any other value
        // sends 53. For example, 40 is neither 50, 30 nor 70, so speedTmp becomes 53.
        final boolean nonSetSpeed = 50 != speed;
        if (speed != 30) {
            speedTmp = speed == 70 ? 60 : 53;
        }

        // Builds a JSON body with three sections: common with app_id; business with audio format,
        // voice and levels; and data with the text.
        JsonObject root = new JsonObject();

        JsonObject common = new JsonObject();
        String appId = Key.getIflyAppIdCurrent(true);
        common.addProperty("app_id", appId);
        root.add("common", common);

        JsonObject business = new JsonObject();
        business.addProperty("aue", "raw");
        business.addProperty("auf", "audio/L16;rate=16000");
        business.addProperty("vcn", request.getSpokenMan());
        if (nonSetSpeed) {
            business.addProperty("speed", speedTmp);
        }
        business.addProperty("pitch", 50);
        business.addProperty("volume", 50);
        business.addProperty("tte", "UTF8");
        root.add("business", business);

        JsonObject data = new JsonObject();
        // The whole text goes out in this one message, with status fixed at 2.
        data.addProperty("status", 2);
        // Text is sent as Base64 of its UTF-8 bytes, on a single line.
        data.addProperty("text", Base64.encodeToString(request.getText().getBytes(java.nio.charset.StandardCharsets.UTF_8), Base64.NO_WRAP));
        root.add("data", data);

        ws.send(Json.toJson(root));
    }

    /**
     * 处理 WebSocket 消息
     */
    public final void handleMessage(WebSocket ws, String text, String tag) {
        try {
            JsonObject msg = Json.fromJson(text, JsonObject.class);
            int code = msg.get("code").getAsInt();
            // Any non-zero code ends the session: the socket is closed, playing is cleared,
            // listeners are told and the queue advances.
            if (code != 0) {
                Logger.e(TAG, "TTS Error code: " + code + ", message: " + msg.get("message").getAsString());
                if (ws != null) ws.close(NORMAL_CLOSURE_STATUS, "error");
                if (ws == webSocket) playing = false;
                notifyPlayEnd(tag);
                playNext();
                return;
            }

            JsonObject data = msg.getAsJsonObject("data");
            if (data != null) {
                if (data.has("audio")) {
                    JsonElement audioEl = data.get("audio");
                    // Each chunk that passes this check is Base64-decoded and given to every
                    // listener's onAudio with this request's tag.
                    if (!audioEl.isJsonNull()) {
                        byte[] pcm = Base64.decode(audioEl.getAsString(), Base64.DEFAULT);
                        notifyAudio(tag, pcm);
                    }
                }

                int status = data.get("status").getAsInt();
                // Status 2 marks the last reply: the socket is closed with reason "finished" and
                // the queue advances.
                if (status == 2) {
                    if (ws != null) ws.close(NORMAL_CLOSURE_STATUS, "finished");
                    if (ws == webSocket) playing = false;
                    notifyPlayEnd(tag);
                    playNext();
                }
            }

        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    /**
     * 构建鉴权 URL
     */
    public final String buildAuthUrl(String hostUrl, String key, String secret) throws Exception {
        URL url = new URL(hostUrl);
        // Locale.US and GMT keep the date English and zone-fixed whatever the device settings; the
        // same date string goes into both the signature and the query.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(Calendar.getInstance().getTime());

        // The signed text is three newline-joined lines: host, date, and the GET request line
        // built from the URL path.
        String builder = "host: " + url.getHost() + "\n" +
                "date: " + date + "\n" +
                "GET " + url.getPath() + " HTTP/1.1";

        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec spec = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(spec);
        // HMAC-SHA256 over that text, keyed with the UTF-8 secret, then Base64 without line
        // breaks.
        String sign = Base64.encodeToString(mac.doFinal(builder.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        String auth = String.format(
                "api_key=\"%s\", algorithm=\"%s\", headers=\"host date request-line\", signature=\"%s\"",
                key, "hmac-sha256", sign
        );
        // The whole authorization string is Base64-encoded again before it becomes a query value.
        String authorization = Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        HttpUrl httpUrl = HttpUrl.parse(hostUrl);
        // HttpUrl.parse returns null for a malformed URL; this turns that into an exception for
        // playRequest's catch.
        if (httpUrl == null) throw new Exception("Invalid base URL");

        return httpUrl.newBuilder()
                .addQueryParameter("authorization", authorization)
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build().toString();
    }

    // 通知播放结束
    private synchronized void notifyPlayEnd(String tag) {
        Logger.d(TAG, "notifyPlayEnd tag = " + tag);
        // Listeners live in a CopyOnWriteArraySet, so each loop walks a snapshot and a listener
        // may remove itself during its callback.
        if (listeners.isEmpty()) return;
        for (TtsModel.Listener l : listeners) {
            l.onPlayEnd(tag);
        }
    }

    // 通知播放开始
    private synchronized void notifyPlayStart(String tag) {
        Logger.d(TAG, "notifyPlayStart tag = " + tag);
        if (listeners.isEmpty()) return;
        for (TtsModel.Listener l : listeners) {
            l.onPlayStart(tag);
        }
    }

    // 通知播放音频
    private synchronized void notifyAudio(String tag, byte[] data) {
        if (listeners.isEmpty() || data == null) return;
        for (TtsModel.Listener l : listeners) {
            l.onAudio(tag, data);
        }
    }

    // 清理资源
    @Override
    public void release() {
        // stop only queues its work, and shutdown still lets that queued task run; any later
        // enqueue is rejected by the shut-down executor.
        stop();
        if (executor != null) {
            executor.shutdown();
        }
        synchronized (this) { requestQueue.clear(); }
        listeners.clear();
    }
}
