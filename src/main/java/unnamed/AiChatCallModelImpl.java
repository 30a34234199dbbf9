/*
 * Runs a voice chat session. It starts and binds a recording service, streams captured audio over
 * a signed WebSocket for speech recognition, turns each finished sentence into a request to an LLM
 * client, and reports the stored user and assistant turns to listeners. The call order is start,
 * then the service connection, then startAsr after 500 ms. Audio callbacks copy their buffer and
 * hand it to a single-thread executor, which serializes all frame sending and the final flush.
 * running spans the whole session, while started covers one recognition socket.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.selviro.ai.constant.Key;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.service.AiCallRecordService;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class AiChatCallModelImpl implements AiCallModel {
    public static final String TAG = "AIChatCallModelImplIfApi";

    // 音频分帧参数
    public static final int MAX_CHUNK_SIZE = 1280;
    /**
     * sendFrame waits until at least this many milliseconds have passed since the previous paced
     * frame.
     */
    public static final int FRAME_INTERVAL_MS = 40;
    /**
     * These status values go into each frame's data object. The status-0 frame also carries the
     * configuration, and status 2 marks the final frame.
     */
    public static final int STATUS_FIRST = 0;
    public static final int STATUS_CONTINUE = 1;
    public static final int STATUS_LAST = 2;

    public final Context context;
    /**
     * Turns are kept in arrival order, with role 0 for the user and 1 for the assistant. askLlm
     * reads the last three of them, and saveCache appends all of them. Listeners receive this
     * same list object.
     */
    public final List<AIChatListItem> messages = new ArrayList<>();
    public final ExecutorService executor;
    public final OkHttpClient httpClient;

    // 回调监听器
    public Callback2<List<AIChatListItem>> resultListener;
    public Callback2<ErrorMsg> errorListener;
    public Callback2<StateInfo> stateListener;
    public Callback2<Boolean> muteListener;

    // LLM 相关
    public final LlmClient llmClient;

    // WebSocket 相关
    public WebSocket webSocket;
    /**
     * started is true from startAsr until the stop task runs. firstFrameSent decides whether the
     * next chunk goes out as the configuration frame. sendEnabled becomes true only in onOpen.
     */
    public volatile boolean started = false;
    public volatile boolean firstFrameSent = false;
    public volatile boolean sendEnabled = false;
    /**
     * lastSendTime is the time of the last paced frame. pendingAudio holds bytes received before
     * the socket opened, or bytes left over after whole chunks were cut.
     */
    public long lastSendTime = 0;
    public byte[] pendingAudio;

    // Service 相关
    public AiCallRecordService recordService;
    public boolean serviceBound = false;
    public final ServiceConnection serviceConnection = new RecordServiceConnection();

    // 运行状态
    public volatile boolean running = false;

    /**
     * The LLM listeners are registered here, so replies are handled before any session starts.
     */
    public AiChatCallModelImpl() {
        this.context = AppContextProvider.getContext();
        this.executor = Executors.newSingleThreadExecutor();
        this.httpClient = new OkHttpClient();
        this.llmClient = new LlmClientImpl();

        setupLlmListeners();
    }

    // ================================================================================
    // 构造阶段 - 资源准备
    // ================================================================================

    public final void setupLlmListeners() {
        llmClient.setResponseListener(data -> {
            // Only state 2 is handled as a reply, and every other state is ignored. The reply is
            // stored as role 1, which askLlm maps to "assistant".
            if (data.getState() == 2) {
                String reply = data.getText();
                Logger.d(TAG, "LLM reply: " + reply);
                addMessage(1, reply);
                // Language detection runs asynchronously. On success the reply and the detected
                // language go to SessionManager under TAG. A failure is only logged.
                LanguageDetector.getClient()
                        .identifyLanguage(reply)
                        .addOnSuccessListener(lang -> SessionManager.getInstance().speak(TAG, reply, lang))
                        .addOnFailureListener(e -> Logger.e(TAG, "identifyLanguage failed: " + e.getMessage()));
            }
        });
        llmClient.setErrorListener(errorMsg -> {
            Logger.e(TAG, "LLM error: " + errorMsg.getMessage());
        });
    }

    // ================================================================================
    // 启动阶段 - 业务准备
    // ================================================================================

    @Override
    public void start() {
        // Blocks a second start while a session is active. Only stop clears the flag.
        if (running) return;
        running = true;

        AudioFocusHelper.requestFocus(context);
        bindRecordService();
    }

    private void bindRecordService() {
        Intent intent = new Intent(context, AiCallRecordService.class);
        // Starting the service as well as binding to it keeps it alive apart from the binding.
        // release ends both, with unbindService and stopService.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public class RecordServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be this service's ServiceBinder, otherwise the cast throws
            // ClassCastException.
            AiCallRecordService.ServiceBinder binder = (AiCallRecordService.ServiceBinder) service;
            recordService = binder.getService();
            serviceBound = true;
            recordService.setListener(new RecordStateCallback());

            // The listener is attached first, and then startAsr is posted to the main thread with
            // a 500 ms delay.
            MainThreadHandler.getInstance().postDelayed(() -> startAsr(), 500L);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            // Only the bound flag is cleared. recordService keeps its last value, so pause, resume
            // and isServiceRecording still call it.
            notifyState(new StateInfo(RecognitionState.STOPPED));
        }

        public class RecordStateCallback implements AiCallRecordService.RecordListener {
            @Override
            public void onAudioData(byte[] data, int len) {
                // Audio is dropped while no recognition socket is active or when the buffer is
                // empty.
                if (!started || data == null || len <= 0) return;

                // Copies the first len bytes so that the queued task does not read data after this
                // callback returns.
                byte[] copy = new byte[len];
                System.arraycopy(data, 0, copy, 0, len);

                if (executor != null && !executor.isShutdown()) {
                    executor.execute(() -> sendAudioFrames(copy, len, STATUS_CONTINUE));
                }
            }

            @Override
            public void onVolume(double db) {
                // 波形数据暂不处理
            }

            @Override
            public void onRecordState(boolean isRecording, boolean isMuted) {
                // The mute state is forwarded on every callback. If recording stops while the
                // session is still running, recognition ends, and the state listener receives
                // STOPPED here and again in stop.
                notifyMute(isMuted);
                if (!isRecording && running) {
                    notifyState(new StateInfo(RecognitionState.STOPPED));
                    stop();
                }
            }
        }
    }

    // ================================================================================
    // ASR 大模块 - 语音识别
    // ================================================================================

    public final void startAsr() {
        // Resets the per-socket send state before the connect task is queued, so leftover audio or
        // first-frame status from an earlier socket is not carried over.
        if (started) return;
        started = true;
        firstFrameSent = false;
        sendEnabled = false;
        pendingAudio = null;
        lastSendTime = 0;

        // This runs on the single executor thread, so the socket exists before any audio task
        // queued later runs. Audio that arrives before onOpen collects in pendingAudio.
        executor.execute(() -> {
            try {
                String apiKey = Key.getIflyApiKeyCurrent(true);
                String apiSecret = Key.getIflyApiSecretCurrent(true);
                String wsUrl = ServerHost.getHost();
                String authUrl = buildAuthUrl("wss://" + wsUrl + "/v2/ist", apiKey, apiSecret);

                Request request = new Request.Builder()
                        .url(authUrl)
                        .build();

                webSocket = httpClient.newWebSocket(request, new AsrSocketListener());

                // recordService.startRecording() is invoked only while the service is bound.
                if (serviceBound && recordService != null) {
                    recordService.startRecording();
                }

                // RUNNING is reported once the socket is requested, which is before it has opened.
                notifyState(new StateInfo(RecognitionState.RUNNING));

            } catch (Exception e) {
                // Clearing started lets a later startAsr try again. running stays true.
                started = false;
                notifyError(new ErrorMsg(TAG, -1, "Failed to start ASR: " + e.getMessage()));
            }
        });
    }

    private class AsrSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // This is the only place that sets sendEnabled to true, so nothing is sent until the
            // socket opens.
            sendEnabled = true;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            handleJsonMsg(text);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (endSocket(webSocket)) {
                notifyError(new ErrorMsg(TAG, -1, "ASR connection failed: " + t.getMessage()));
            }
        }

    }

    private boolean endSocket(WebSocket ws) {
        synchronized (this) {
            if (ws != webSocket) return false;
            started = false;
            sendEnabled = false;
            pendingAudio = null;
            webSocket = null;
            return true;
        }
    }

    public final void handleJsonMsg(String message) {
        Logger.d(TAG, "handleJsonMsg: " + message);
        try {
            JsonObject json = Json.fromJson(message, JsonObject.class);

            // A non-zero code is passed to the error listener with the server's message, and the
            // rest of the message is skipped.
            int code = json.get("code").getAsInt();
            if (code != 0) {
                notifyError(new ErrorMsg(TAG, code, json.get("message").getAsString()));
                return;
            }

            if (json.has("data")) {
                JsonObject data = json.getAsJsonObject("data");
                if (data.has("result")) {
                    JsonObject result = data.getAsJsonObject("result");
                    String text = extractText(result);
                    if (!TextUtils.isEmpty(text)) {
                        // Only results with sub_end set to true become a sentence. Other results
                        // are logged at the top of this method and then discarded.
                        boolean isLast = result.get("sub_end").getAsBoolean();
                        if (isLast) {
                            // Posted to the main thread, where onSentenceResult and the LLM
                            // request then run.
                            MainThreadHandler.getInstance().post(() -> onSentenceResult(text));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    public final void onSentenceResult(String text) {
        // The sentence is ignored after stop, or while recordService.isRecording() returns false.
        if (!running || !isServiceRecording()) return;

        SessionManager.getInstance().stop();
        llmClient.cancel();

        // If StringUtils.clean returns an empty string, the sentence is dropped without storing a turn
        // or sending a request.
        String cleanText = StringUtils.clean(text);
        if (!TextUtils.isEmpty(cleanText)) {
            askLlm(cleanText);
            addMessage(0, cleanText);
        }
    }

    public final void askLlm(String question) {
        List<ChatGptMessages> messageList = new ArrayList<>();
        messageList.add(new ChatGptMessages("system", "You are a assistant."));

        // Takes at most the last three stored turns. With fewer turns, start is clamped to 0 and
        // all of them are used. Example: with 5 turns, indices 2 to 4 are sent. Role 0 maps to
        // "user" and any other role to "assistant".
        int start = Math.max(0, messages.size() - 3);
        for (int i = start; i < messages.size(); i++) {
            AIChatListItem msg = messages.get(i);
            String role = msg.getRole() == 0 ? "user" : "assistant";
            messageList.add(new ChatGptMessages(role, msg.getMsg()));
        }
        messageList.add(new ChatGptMessages("user", question));

        llmClient.send(messageList);
    }

    private boolean isServiceRecording() {
        return recordService != null && recordService.isRecording();
    }

    // ================================================================================
    // 发送阶段 - 音频数据发送
    // ================================================================================

    public final synchronized void sendAudioFrames(byte[] data, int len, int status) {
        // Synchronized so that pendingAudio and the frame order are never changed by two callers
        // at once. Audio is dropped once the socket is gone or started is false.
        if (webSocket == null || !started) return;

        byte[] combined;
        // Leftover bytes are put first so chunks stay contiguous. Example: 300 pending bytes plus
        // 2000 new bytes give 2300.
        if (pendingAudio != null && pendingAudio.length > 0) {
            combined = new byte[pendingAudio.length + len];
            System.arraycopy(pendingAudio, 0, combined, 0, pendingAudio.length);
            System.arraycopy(data, 0, combined, pendingAudio.length, len);
            pendingAudio = null;
        } else {
            combined = new byte[len];
            System.arraycopy(data, 0, combined, 0, len);
        }

        // Before onOpen, every call adds to this buffer without a size limit. The first call after
        // onOpen sends the whole buffer.
        if (!sendEnabled) {
            pendingAudio = combined;
            return;
        }

        // The final flush sends all remaining bytes, even when there are more than MAX_CHUNK_SIZE,
        // and always ends with a status-2 frame.
        if (status == STATUS_LAST) {
            if (!firstFrameSent) {
                // If no configuration frame has gone out yet, it carries up to 1280 bytes. The
                // rest, or an empty payload, follows as the last frame. Example: 3000 bytes give a
                // 1280-byte first frame and a 1720-byte last frame.
                int firstSize = Math.min(combined.length, MAX_CHUNK_SIZE);
                sendFirstFrame(webSocket, combined, firstSize);
                if (combined.length > firstSize) {
                    int remain = combined.length - firstSize;
                    byte[] rest = new byte[remain];
                    System.arraycopy(combined, firstSize, rest, 0, remain);
                    sendFrame(rest, rest.length, STATUS_LAST);
                } else {
                    sendFrame(new byte[0], 0, STATUS_LAST);
                }
            } else {
                sendFrame(combined, combined.length, STATUS_LAST);
            }
            pendingAudio = null;
        } else {
            int offset = 0;
            // Sends only whole 1280-byte chunks. Example: 3000 bytes give two chunks, and the
            // first of them becomes the configuration frame if none was sent. The remaining 440
            // bytes wait in pendingAudio for the next call.
            while (offset + MAX_CHUNK_SIZE <= combined.length) {
                byte[] chunk = new byte[MAX_CHUNK_SIZE];
                System.arraycopy(combined, offset, chunk, 0, MAX_CHUNK_SIZE);
                if (!firstFrameSent) {
                    sendFirstFrame(webSocket, chunk, MAX_CHUNK_SIZE);
                } else {
                    sendFrame(chunk, MAX_CHUNK_SIZE, STATUS_CONTINUE);
                }
                offset += MAX_CHUNK_SIZE;
            }
            if (offset < combined.length) {
                int remain = combined.length - offset;
                pendingAudio = new byte[remain];
                System.arraycopy(combined, offset, pendingAudio, 0, remain);
            }
        }
    }

    /**
     * Builds the opening message, with the app id, the recognition options and the first audio
     * slice as status 0. It is sent without pacing and does not update lastSendTime.
     */
    public final void sendFirstFrame(WebSocket ws, byte[] data, int len) {
        if (ws == null) return;

        JsonObject command = new JsonObject();

        JsonObject common = new JsonObject();
        common.addProperty("app_id", Key.getIflyAppIdCurrent(true));
        command.add("common", common);

        JsonObject business = new JsonObject();
        business.addProperty("aue", "raw");
        business.addProperty("language", "msft");
        business.addProperty("domain", "ist_mul_msft");
        business.addProperty("accent", "mandarin");
        business.addProperty("language_name", LanguageHelper.getCandidateLanguages());
        business.addProperty("dwa", "wpgs");
        business.addProperty("eos", 3000000);
        business.addProperty("rate", "16000");
        command.add("business", business);

        JsonObject audioData = new JsonObject();
        audioData.addProperty("status", STATUS_FIRST);
        if (data != null && len > 0) {
            // Empty audio is sent as an empty string rather than left out.
            audioData.addProperty("audio", Base64.encodeToString(data, 0, len, Base64.NO_WRAP));
        } else {
            audioData.addProperty("audio", "");
        }
        command.add("data", audioData);

        ws.send(Json.toJson(command));
        // Set only after sending, so every later chunk goes through sendFrame.
        firstFrameSent = true;
    }

    public final void sendFrame(byte[] data, int len, int status) {
        // If the socket is gone or not yet open, the frame is dropped without notice.
        if (webSocket == null || !sendEnabled) return;

        long now = System.currentTimeMillis();
        long sinceLast = now - lastSendTime;
        // The pause happens on the executor thread while the sendAudioFrames lock is held.
        // Example: a frame 15 ms after the previous one waits 25 ms. An interrupt cuts the wait
        // short, and the frame is still sent.
        if (sinceLast < FRAME_INTERVAL_MS) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS - sinceLast);
            } catch (InterruptedException ignored) {}
        }
        lastSendTime = System.currentTimeMillis();

        JsonObject command = new JsonObject();
        JsonObject audioData = new JsonObject();
        audioData.addProperty("status", status);
        audioData.addProperty("audio", Base64.encodeToString(data, 0, len, Base64.NO_WRAP));
        command.add("data", audioData);

        webSocket.send(Json.toJson(command));
    }

    public final String buildAuthUrl(String hostUrl, String apiKey, String apiSecret) throws Exception {
        // The ws or wss scheme is swapped for https only so that URL and HttpUrl can parse the
        // address. The last line swaps it back.
        boolean secure = hostUrl.startsWith("wss://");
        String httpUrl = secure ? "https://" + hostUrl.substring("wss://".length())
                : hostUrl.replace("ws://", "https://");
        URL url = new URL(httpUrl);

        // Uses an HTTP-style date in GMT with the US locale, so day and month names stay in
        // English whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(Calendar.getInstance().getTime());

        // The lines follow the order given in the headers field below, "host date request-line",
        // separated by \n.
        String preStr = "host: " + url.getHost() + "\ndate: " + date + "\nGET " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        // The signature is an HMAC-SHA256 over this text, keyed with the UTF-8 bytes of apiSecret
        // and Base64-encoded without line breaks.
        mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] hexDigits = mac.doFinal(preStr.getBytes(StandardCharsets.UTF_8));
        String sha = Base64.encodeToString(hexDigits, Base64.NO_WRAP);

        String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                apiKey, "hmac-sha256", "host date request-line", sha);
        // The whole authorization string is Base64-encoded again before it goes into the query,
        // and HttpUrl then percent-encodes it.
        authorization = Base64.encodeToString(authorization.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        HttpUrl authUrl = HttpUrl.parse(httpUrl).newBuilder()
                .addQueryParameter("authorization", authorization)
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build();

        return authUrl.toString().replace("https://", secure ? "wss://" : "ws://");
    }

    // ================================================================================
    // 识别结果处理 - 结果解析与回调
    // ================================================================================

    public final String extractText(JsonObject result) {
        StringBuilder sb = new StringBuilder();
        // Joins every w of every cw in every ws entry, in order. Missing arrays or fields add
        // nothing, so the result may be empty.
        if (result.has("ws")) {
            for (JsonElement wsEl : result.getAsJsonArray("ws")) {
                JsonObject ws = wsEl.getAsJsonObject();
                if (ws.has("cw")) {
                    for (JsonElement cwEl : ws.getAsJsonArray("cw")) {
                        JsonObject cw = cwEl.getAsJsonObject();
                        if (cw.has("w")) {
                            sb.append(cw.get("w").getAsString());
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    private void addMessage(int role, String msg) {
        // Each turn gets a random UUID as its id, and after every addition the listener receives
        // the whole list.
        AIChatListItem item = new AIChatListItem(UUID.randomUUID().toString(), role, msg);
        messages.add(item);
        notifyMessages(messages);
    }

    private void notifyMessages(List<AIChatListItem> msgList) {
        if (resultListener != null) {
            resultListener.onResult(msgList);
        }
    }

    private void notifyError(ErrorMsg error) {
        if (errorListener != null) {
            errorListener.onResult(error);
        }
    }

    private void notifyMute(boolean isMuted) {
        if (muteListener != null) {
            muteListener.onResult(isMuted);
        }
    }

    private void notifyState(StateInfo state) {
        if (stateListener != null) {
            stateListener.onResult(state);
        }
    }

    // ================================================================================
    // 停止阶段 - 停止识别
    // ================================================================================

    @Override
    public void stop() {
        // Clearing running first makes later sentence results and record-stop callbacks ignore
        // this session.
        running = false;
        if (executor != null && !executor.isShutdown()) {
            // The stop task is queued behind any pending audio tasks, so buffered audio goes out
            // as the last frame before the socket closes with code 1000 and the send state is
            // cleared.
            executor.execute(() -> {
                sendAudioFrames(new byte[0], 0, STATUS_LAST);
                started = false;
                if (webSocket != null) {
                    webSocket.close(1000, "finished");
                    webSocket = null;
                }
                sendEnabled = false;
            });
        }
        llmClient.cancel();
        SessionManager.getInstance().stop();
        if (serviceBound && recordService != null) {
            recordService.stopRecording();
        }
        // STOPPED is reported right away, before the queued close has run.
        notifyState(new StateInfo(RecognitionState.STOPPED));
    }

    @Override
    public void pause() {
        if (recordService != null) {
            recordService.pauseRecording();
        }
    }

    @Override
    public void resume() {
        if (recordService != null) {
            recordService.resumeRecording();
        }
    }

    // ================================================================================
    // 历史保存
    // ================================================================================

    @Override
    public void saveCache() {
        // Reads the stored JSON list under ai_chat_cache, or starts from an empty list when
        // nothing is stored. It then appends every turn of this session and writes the list back.
        String aiChatStr = PrefsCache.getInstance().getString("ai_chat_cache", "");
        List<AIChatListItem> chatList;
        if (TextUtils.isEmpty(aiChatStr)) {
            chatList = new ArrayList<>();
        } else {
            chatList = Json.fromJson(aiChatStr, new TypeToken<List<AIChatListItem>>() {
            }.getType());
        }
        chatList.addAll(messages);

        String json = Json.toJson(chatList);
        PrefsCache.getInstance().putString("ai_chat_cache", json);
    }

    // ================================================================================
    // 释放阶段 - 资源释放
    // ================================================================================

    @Override
    public void release() {
        // stop queues its close task before shutdown, and shutdown still lets
        // already-queued tasks run.
        stop();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        // stopService is called even when the service is not bound, which matches the startService
        // call in bindRecordService.
        Intent intent = new Intent(context, AiCallRecordService.class);
        context.stopService(intent);
    }

    // ================================================================================
    // 设置监听 - 事件回调注册
    // ================================================================================

    @Override
    public void setChatListener(Callback2<List<AIChatListItem>> listener) {
        this.resultListener = listener;
    }

    @Override
    public void setErrorListener(Callback2<ErrorMsg> listener) {
        this.errorListener = listener;
    }

    @Override
    public void setMuteListener(Callback2<Boolean> listener) {
        this.muteListener = listener;
    }

    @Override
    public void setStateListener(Callback2<StateInfo> listener) {
        this.stateListener = listener;
    }
}
