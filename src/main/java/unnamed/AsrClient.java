/*
 * Streams microphone audio to a speech recognition WebSocket and reports the recognised text.
 * startWithLanguage resets the session and, on a single worker thread, builds an HMAC-signed wss
 * URL, opens the socket with AsrSocketListener and starts recording. AsrRecorderCallback queues
 * each audio chunk on that same thread for bufferAndSend. bufferAndSend holds audio until the
 * socket opens, then cuts it into 1280-byte frames, and the first frame carries the session
 * parameters. Server replies go through handleJsonMessage to the result listener, and a final
 * result calls stop, which flushes the rest as the last frame and closes the socket.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.text.TextUtils;
import android.util.Base64;

import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ErrorMsg;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

public class AsrClient implements AsrModel2 {

    /**
     * AsrSocketListener and AsrRecorderCallback log with this same string written out literally.
     */
    public static final String TAG = "ASRModelImplIfApi";

    public static final int FRAME_BYTES = 1280;
    /**
     * Read as 16-bit mono at the 16000 rate declared in the first frame, 1280 bytes are 640
     * samples, which is 40 ms.
     */
    public static final int MIN_SEND_INTERVAL_MS = 40; // 1280字节≈40ms音频

    public final OkHttpClient httpClient = new OkHttpClient();
    public WebSocket webSocket;
    /**
     * These flags are written from the worker thread, the socket callback thread, the recorder
     * callback and the main thread, hence volatile.
     */
    public volatile boolean running;
    public volatile boolean capturing;
    public String language;

    public AsrModel2.AsrCallback<ASRData> resultListener;

    public AsrModel2.AsrCallback<ErrorMsg> errorListener;
    public volatile boolean firstFrameSent = false;

    /**
     * Holds audio not yet sent: everything recorded before the socket opens, and afterwards the
     * tail shorter than FRAME_BYTES.
     */
    public byte[] pendingAudio;
    public volatile boolean connected = false;
    private volatile boolean stopRequested = false;

    /**
     * Zero means no frame has been paced yet, so the first paced frame is never delayed.
     */
    public long lastSendTime = 0;


    public final AudioRecorder recorder = new AudioRecorder();
    // 使用单线程，确保音频处理顺序性
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Together with the accessors below, this lets the listener classes reach the client, and this
     * executor makes recorder chunks run in order between start's task and stop's final flush.
     */
    public static ExecutorService getExecutor(AsrClient client) {
        return client.executor;
    }

    public static boolean isRunning(AsrClient client) {
        return client.running;
    }

    public static void setRunning(AsrClient client, boolean running) {
        client.running = running;
    }

    public static void setCapturing(AsrClient client, boolean capturing) {
        client.capturing = capturing;
    }

    public static void setConnected(AsrClient client, boolean connected) {
        client.connected = connected;
        if (connected && client.stopRequested) {
            if (!client.executor.isShutdown()) {
                client.stop();
            } else if (client.webSocket != null) {
                client.webSocket.close(1000, "finished");
            }
        }
    }

    public static void handleMessage(AsrClient client, String text) {
        client.handleJsonMessage(text);
    }

    public static void dispatchError(AsrClient client, ErrorMsg errorMsg) {
        client.notifyError(errorMsg);
    }

    public static void dispatchAudio(AsrClient client, byte[] data, int size, int status) {
        client.bufferAndSend(data, size, status);
    }


    @Override
    public void setResultListener(AsrModel2.AsrCallback<ASRData> listener) {
        resultListener = listener;
    }

    /**
     * A missing listener or null data is dropped without notice, which also covers results that
     * arrive after release.
     */
    private void notifyResult(ASRData data) {
        if (resultListener != null && data != null) {
            resultListener.onResult(data);
        }
    }

    @Override
    public void setErrorListener(AsrModel2.AsrCallback<ErrorMsg> listener) {
        errorListener = listener;
    }

    private void notifyError(ErrorMsg errorMsg) {
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    /**
     * 启动ASR服务
     */
    @Override
    public void start() {
        startWithLanguage(null);
    }

    /**
     * 启动ASR服务（指定语言）
     *
     * @param lang 语言代码，支持多语言
     */
    @Override
    public void startWithLanguage(String lang) {
        // Checked on the caller's thread, so a second start while running only logs and returns.
        if (running) {
            Logger.d(TAG, "ASR is already running");
            return;
        }

        language = lang;
        // running is set before the worker task, and the session fields are reset, so leftover
        // audio or a first-frame flag from an earlier session cannot leak into this one.
        running = true;
        firstFrameSent = false;
        connected = false;
        pendingAudio = null;
        lastSendTime = 0;
        stopRequested = false;

        Logger.d(TAG, "Starting ASR");
        executor.execute(() -> {
            try {
                // Any failure from here on, in key lookup, signing or socket setup, clears running
                // and reports code -1 through the error listener.
                String apiKey = Key.getIflyApiKeyCurrent(true);
                String apiSecret = Key.getIflyApiSecretCurrent(true);
                String url = "wss://" + ServerHost.getHost() + "/v2/ist";

                String authUrl = buildAuthUrl(url, apiKey, apiSecret);

                // Start WebSocket connection
                Request request = new Request.Builder().url(authUrl).build();
                // newWebSocket connects asynchronously and recording starts right after, so audio
                // arriving before onOpen piles up in pendingAudio.
                webSocket = httpClient.newWebSocket(request, new AsrSocketListener(this));

                // Begin recording audio
                startRecording();

            } catch (Exception e) {
                Logger.e(TAG, "Error starting ASR: " + e.getMessage());
                running = false;
                notifyError(new ErrorMsg(TAG, -1, "Failed to start ASR: " + e.getMessage()));
            }
        });
    }

    /**
     * 停止ASR服务
     */
    @Override
    public void stop() {
        // Queued on the worker, so every chunk already queued is sent first. The empty STATUS_LAST
        // call flushes pendingAudio as the final frame, and running is cleared only afterwards
        // because bufferAndSend ignores all calls once running is false.
        executor.execute(() -> {
            stopRequested = true;
            if (running && webSocket != null && !connected) {
                recorder.stopRecording();
                capturing = false;
                return;
            }
            stopRequested = false;
            bufferAndSend(new byte[0], 0, STATUS_LAST);
            running = false;
            recorder.stopRecording();
            capturing = false;

            // Closing is posted to the main thread 40 ms later, giving the last frame time to go
            // out, and 1000 is the normal-closure code.
            final WebSocket closingSocket = webSocket;
            MainThreadHandler.getInstance().postDelayed(() -> {
                // Close WebSocket after a short delay
                if (closingSocket != null) {
                    closingSocket.close(1000, "finished");
                }
                if (webSocket == closingSocket) {
                    webSocket = null;
                    connected = false;
                }
            }, MIN_SEND_INTERVAL_MS);
            Logger.d(TAG, "ASR stopped");
        });
    }

    /**
     * 释放ASR资源
     */
    @Override
    public void release() {
        // stop only queues its work. shutdown still runs tasks already queued, including that one,
        // but the listeners are cleared right away, so a final result arriving after release is
        // not reported.
        stop();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        resultListener = null;
        errorListener = null;
    }

    /**
     * Signs the string "host: H\ndate: D\nGET /v2/ist HTTP/1.1" with HmacSHA256 keyed by
     * apiSecret, then Base64-encodes it. That signature goes into an authorization header naming
     * apiKey and the signed headers, which is Base64-encoded again and sent as a query parameter
     * next to the same date and host. The scheme is swapped to https for parsing and swapped back
     * at the end.
     */
    public final String buildAuthUrl(String baseUrl, String apiKey, String apiSecret) throws Exception {
        URL url = new URL(baseUrl.replaceFirst("^wss?://", "https://"));
        // Locale.US and GMT keep the day and month names in English whatever the device locale is,
        // and the same date string is both signed and sent.
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(Calendar.getInstance().getTime());
        String host = url.getHost();
        String path = url.getPath();

        // The line order host, date, request line must match the headers value "host date
        // request-line" declared in the header below.
        String signatureString = "host: " + host + "\n" + "date: " + date + "\n" + "GET " + path + " HTTP/1.1";

        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec spec = new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(spec);
        byte[] signatureBytes = mac.doFinal(signatureString.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);

        String authHeader = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"", apiKey, "hmac-sha256", "host date request-line", signature);
        String authBase64 = Base64.encodeToString(authHeader.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // HttpUrl.parse returns null on a malformed URL, and that is turned into an exception that
        // start's catch reports.
        HttpUrl httpUrl = HttpUrl.parse(baseUrl.replaceFirst("^wss?://", "https://"));
        if (httpUrl == null) {
            throw new Exception("Invalid base URL");
        }

        HttpUrl finalUrl = httpUrl.newBuilder().addQueryParameter("authorization", authBase64).addQueryParameter("date", date).addQueryParameter("host", host).build();

        // Convert back to wss:// for WebSocket
        return finalUrl.toString().replaceFirst("^https://", "wss://");
    }

    /**
     * A non-zero code is reported as an error with the server message, or "unknown error" if there
     * is none. Otherwise non-empty text from data.result goes out with status 2 when sub_end is
     * true, which also calls stop, and status 1 when it is not. A missing code or sub_end, or any
     * other parse failure, is only logged, not sent to the error listener.
     */
    public final void handleJsonMessage(String msg) {
        try {
            JsonObject resp = Json.fromJson(msg, JsonObject.class);

            int code = resp.get("code").getAsInt();
            if (code != 0) {
                String message = resp.has("message") ? resp.get("message").getAsString() : "unknown error";
                Logger.e(TAG, "ASR Error code: " + code + ", message: " + message);
                notifyError(new ErrorMsg(TAG, code, message));
                return;
            }

            if (resp.has("data")) {
                JsonObject data = resp.getAsJsonObject("data");
                if (data.has("result")) {
                    JsonObject result = data.getAsJsonObject("result");
                    String transcribedText = extractText(result);

                    if (!TextUtils.isEmpty(transcribedText)) {
                        boolean isLast = result.get("sub_end").getAsBoolean();
                        int status = isLast ? 2 : 1;
                        // 如果是最后一条 结束录音
                        notifyResult(new ASRData(status, transcribedText));
                        if (isLast) {
                            // Called on the socket's callback thread, stop only queues the final
                            // flush and close on the worker.
                            stop();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    /**
     * Joins every w of every cw of every ws in order. For example, ws
     * [{cw:[{w:"你"}]},{cw:[{w:"好"}]}] gives "你好", and an entry missing a key is skipped, giving an
     * empty string when none match.
     */
    public final String extractText(JsonObject result) {
        StringBuilder sb = new StringBuilder();

        if (result.has("ws")) {
            for (JsonElement wsEl : result.getAsJsonArray("ws")) {
                JsonObject wsObj = wsEl.getAsJsonObject();
                if (wsObj.has("cw")) {
                    for (JsonElement cwEl : wsObj.getAsJsonArray("cw")) {
                        JsonObject cwObj = cwEl.getAsJsonObject();
                        if (cwObj.has("w")) {
                            sb.append(cwObj.get("w").getAsString());
                        }
                    }
                }
            }
        }

        return sb.toString();
    }


    public static final int STATUS_FIRST = 0;
    public static final int STATUS_CONTINUE = 1;
    public static final int STATUS_LAST = 2;

    public final void startRecording() {
        // The listener is set before recording starts, so onStart and the first onData are not
        // missed.
        recorder.setListener(new AsrRecorderCallback(this));
        recorder.startRecording();
    }

    /**
     * 缓存并发送音频数据帧
     *
     * @param data     音频数据
     * @param size     数据大小
     * @param status   帧状态
     */
    public final synchronized void bufferAndSend(byte[] data, int size, int status) {
        // synchronized, so one merge and send runs at a time, and calls before the socket exists
        // or after running is cleared are dropped along with their audio.
        if (webSocket == null || !running) return;

        byte[] buffer;
        // The leftover tail comes before the new chunk. Example: 500 pending plus 2000 new is 2500
        // bytes, one 1280-byte frame is sent, and 1220 bytes stay pending.
        if (pendingAudio != null && pendingAudio.length > 0) {
            buffer = new byte[pendingAudio.length + size];
            System.arraycopy(pendingAudio, 0, buffer, 0, pendingAudio.length);
            System.arraycopy(data, 0, buffer, pendingAudio.length, size);
        } else {
            buffer = new byte[size];
            System.arraycopy(data, 0, buffer, 0, size);
        }

        // Before onOpen nothing is sent, and the whole merged buffer keeps growing in
        // pendingAudio.
        if (!connected) {
            pendingAudio = buffer;
            return;
        }

        // On the last call, if nothing has gone out yet, the first frame still has to be sent. It
        // carries up to 1280 bytes, and the rest, or an empty payload, follows as STATUS_LAST.
        if (status == STATUS_LAST) {
            if (!firstFrameSent) {
                // 不足 FRAME_BYTES，也要发首帧
                int sendLen = Math.min(buffer.length, FRAME_BYTES);
                sendFirstFrame(webSocket, buffer, sendLen);

                // 剩余发给 STATUS_LAST
                if (buffer.length > sendLen) {
                    byte[] remain = new byte[buffer.length - sendLen];
                    System.arraycopy(buffer, sendLen, remain, 0, remain.length);
                    sendAudioFrame(remain, remain.length, STATUS_LAST);
                } else {
                    // 没有剩余直接发空帧最后
                    sendAudioFrame(new byte[0], 0, STATUS_LAST);
                }
            } else {
                // 已经发过首帧，直接把剩余数据发给 STATUS_LAST
                sendAudioFrame(buffer, buffer.length, STATUS_LAST);
            }
            pendingAudio = null;
            return;
        }

        // 非最后帧，按 FRAME_BYTES 切帧
        int offset = 0;
        // Only whole 1280-byte frames are sent here. The first one in a session goes through
        // sendFirstFrame with the parameters, and the rest go as STATUS_CONTINUE.
        while (offset + FRAME_BYTES <= buffer.length) {
            byte[] frame = new byte[FRAME_BYTES];
            System.arraycopy(buffer, offset, frame, 0, FRAME_BYTES);

            if (!firstFrameSent) {
                sendFirstFrame(webSocket, frame, FRAME_BYTES);
            } else {
                sendAudioFrame(frame, FRAME_BYTES, STATUS_CONTINUE);
            }

            offset += FRAME_BYTES;
        }

        // 剩余缓存起来
        if (offset < buffer.length) {
            pendingAudio = new byte[buffer.length - offset];
            System.arraycopy(buffer, offset, pendingAudio, 0, pendingAudio.length);
        } else {
            pendingAudio = null;
        }
    }

    /**
     * Sends on the socket passed in without checking connected or pacing, and marks the session so
     * that later frames go through sendAudioFrame.
     */
    public final void sendFirstFrame(WebSocket ws, byte[] audio, int size) {
        if (ws == null) return;

        JsonObject frame = new JsonObject();

        JsonObject common = new JsonObject();
        common.addProperty("app_id", Key.getIflyAppIdCurrent(true));
        frame.add("common", common);

        JsonObject business = new JsonObject();
        business.addProperty("aue", "raw");
        business.addProperty("language", "msft");
        business.addProperty("domain", "ist_mul_msft");
        business.addProperty("accent", "mandarin");

        // With no language given, or an empty one, the candidate list from LanguageHelper is sent
        // instead.
        String languageName = TextUtils.isEmpty(language) ? LanguageHelper.getCandidateLanguages() : language;
        Logger.i(TAG, "sendFirstFrame language: " + languageName);
        business.addProperty("language_name", languageName);
        business.addProperty("dwa", "wpgs");
        business.addProperty("eos", 3000000);
        business.addProperty("rate", "16000");
        frame.add("business", business);

        JsonObject data = new JsonObject();
        data.addProperty("status", STATUS_FIRST);
        // A first frame with no audio, as when stop comes before any data, still goes out with an
        // empty audio string.
        if (audio != null && size > 0) {
            data.addProperty("audio", Base64.encodeToString(audio, 0, size, Base64.NO_WRAP));
        } else {
            data.addProperty("audio", "");
        }
        frame.add("data", data);

        String jsonStr = Json.toJson(frame);
        Logger.d(TAG, "sendFirstFrame: " + jsonStr);
        ws.send(jsonStr);
        firstFrameSent = true;
    }

    /**
     * 发送后续音频帧
     */
    public final void sendAudioFrame(byte[] audio, int size, int status) {
        // Frames are dropped once the socket is gone or not connected.
        if (webSocket == null || !connected) return;

        long now = System.currentTimeMillis();
        long interval = now - lastSendTime;
        // Callers in this class pass only STATUS_CONTINUE or STATUS_LAST, so every frame is paced.
        // Example: if the last send was 15 ms ago, the worker sleeps 25 ms, which also holds back
        // every queued chunk.
        if (interval < MIN_SEND_INTERVAL_MS
                && status != STATUS_FIRST) {
            try { Thread.sleep(MIN_SEND_INTERVAL_MS - interval); } catch (InterruptedException ignored) {}
        }
        lastSendTime = System.currentTimeMillis();

        JsonObject frame = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        data.addProperty("audio", Base64.encodeToString(audio, 0, size, Base64.NO_WRAP));
        frame.add("data", data);

        String jsonStr = Json.toJson(frame);
        // Checked again because the sleep above gives the main thread or socket callbacks time to
        // null the socket or clear connected.
        if (webSocket != null && connected) {
            webSocket.send(jsonStr);
        }
    }
}
