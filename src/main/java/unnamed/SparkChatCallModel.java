/*
 * Runs a voice chat over a streaming WebSocket. PCM from a bound recording service is cut into
 * 1280-byte frames, wrapped in JSON that also carries iat, nlp and tts settings, and sent at most
 * every 40 ms on a single-thread send executor. Binary replies are decoded as JSON: recognised
 * speech (iat) and answer text (nlp) become AIChatListItem entries in chatItems, and Base64 TTS
 * audio is written to TtsAudioPlayer on a second single-thread executor, optionally held back
 * until the answer text ends. The call order is start, then the service connection opens the
 * socket, then onOpen starts recording. A VAD Bos after an Eos, or interrupt, marks the current
 * answer interrupted, so its audio and text are dropped until an nlp status-0 chunk starts a new
 * one.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.SimpleLocation;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.data.VoiceAssistantTask;
import com.selviro.ai.service.AiCallRecordService;

import java.lang.reflect.Type;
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
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class SparkChatCallModel implements AiCallModel {

    public static final String TAG = "AIChatCallModelImplSpark";

    // Spark API
    public static final String SOCKET_URL = "wss://" + ServerHost.getHost() + "/v1/openapi/chat";
    /**
     * Read once when the class loads; the key and secret only sign the connection URL in
     * buildAuthUrl, while the app id goes into every frame header.
     */
    public static final String IFLY_APP_ID = Key.getIflyAppId();
    public static final String IFLY_API_KEY = Key.getIflyApiKey();
    public static final String IFLY_API_SECRET = Key.getIflyApiSecret();

    /**
     * At the 16 kHz, 16-bit mono format declared in every frame, 1280 bytes is 640 samples or 40
     * ms of audio, matching MIN_SEND_INTERVAL_MS so upload pacing stays near real time.
     */
    public static final int FRAME_SIZE = 1280;
    public static final int MIN_SEND_INTERVAL_MS = 40;

    /**
     * Callers pass only STATUS_CONTINUE or STATUS_LAST; sendFrame itself turns the first frame
     * after each open into STATUS_FIRST.
     */
    public static final int STATUS_FIRST = 0;
    public static final int STATUS_CONTINUE = 1;
    public static final int STATUS_LAST = 2;

    /**
     * Minimum gap between the incremental chat-list notifications issued by throttleNotify.
     */
    public static final long NOTIFY_INTERVAL_MS = 80;

    private final Context context;
    private final String userId;
    private final OkHttpClient httpClient = new OkHttpClient();
    private Callback2<List<AIChatListItem>> chatListener;

    /**
     * Set by start and cleared by stop; audio upload, TTS playback and the delayed reconnect in
     * restartSocket all stop once it is false.
     */
    private volatile boolean running = false;
    /**
     * Replaced on every openSocket; the listener callbacks compare against it so events from a
     * superseded socket are ignored.
     */
    private WebSocket socket;
    private volatile boolean connected = false;
    private AiCallRecordService recordService;
    /**
     * One thread runs all frame sends plus the closing frame and close in stop and restartSocket,
     * so the close always follows audio already queued.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    private final TtsAudioPlayer audioPlayer;

    /**
     * True from the first played chunk of a reply until stopTts; it gates the audio-focus request,
     * the player start and the playing flag on the chat item.
     */
    private volatile boolean ttsStarted = false;
    /**
     * When set, TTS chunks that arrive before the answer text finishes wait in pendingTtsChunks
     * and are flushed on nlp status 2 or on the last TTS frame.
     */
    private boolean delayTts = false;
    private final List<byte[]> pendingTtsChunks = new ArrayList<>();
    /**
     * Set on nlp status 2 and cleared when an answer starts or is interrupted; with delayTts it
     * decides whether a chunk is buffered.
     */
    private volatile boolean nlpFinished = false;

    /**
     * Role 0 items come from recognised speech, role 1 from answers and addUserMessage; the
     * listener receives this live list rather than a copy.
     */
    private final List<AIChatListItem> chatItems = new ArrayList<>();
    /**
     * Set by markInterrupted or by a VAD Bos after an Eos; while set, TTS chunks and non-starting
     * nlp chunks are dropped, and only nlp status 0 clears it.
     */
    private volatile boolean interrupted = false;

    private boolean recordBound = false;
    /**
     * Reset in onOpen, so the first frame on each new connection is sent as STATUS_FIRST.
     */
    private int frameCount = 0;
    private long lastSendTime = 0;
    /**
     * Sid of the answer item being streamed, or null when none is open; nlp status 2, the last TTS
     * frame and interruption can close it.
     */
    private String currentSid;
    /**
     * This accumulates all NLP text of the current answer. It is reset when the answer starts or
     * finishes, on the last TTS frame, or on interruption.
     */
    private String nlpText = "";

    /**
     * Accumulated from cbm_llm and cbm_command payloads only for logging.
     */
    private String llmText = "";
    private String commandText = "";

    /**
     * Set on the first Eos and never cleared in this class, so afterwards every Bos interrupts the
     * current answer.
     */
    private boolean eosSeen = false;

    /**
     * Its onServiceConnected supplies recordService and schedules openSocket.
     */
    private final ServiceConnection serviceConnection = new SparkChatRecordConnection(this);

    /**
     * Makes playTtsAudio drop incoming chunks; it does not stop audio already playing.
     */
    private volatile boolean suppressAudio = false;

    private Callback2<String> ttsListener;
    private Callback2<ErrorMsg> errorListener;
    private Callback2<Boolean> muteListener;
    private Callback2<StateInfo> stateListener;

    /**
     * lastNotifyTime marks the last list notification; notifyPending is true while a delayed
     * notification is posted.
     */
    private long lastNotifyTime = 0;
    private boolean notifyPending = false;

    private VoiceTaskCallback taskCallback;

    /**
     * Null when no context is available, which turns requestAudioFocus and releaseAudioFocus into
     * no-ops.
     */
    private final AudioManager audioManager; // 音频焦点管理

    /**
     * Kept from requestAudioFocus until releaseAudioFocus so the same request can be abandoned.
     */
    private android.media.AudioFocusRequest audioFocusRequest;

    /**
     * Receives a task parsed from recognised speech; an utterance handled this way is not added to
     * the chat list.
     */
    public interface VoiceTaskCallback {
        void onVoiceTask(VoiceAssistantTask task);
    }

    // 定位
    private float latitude;
    /**
     * Both stay 0 without a stored location, and sendFrame then leaves them out; they are read
     * once here, so later location updates are not seen.
     */
    private float longitude;

    public SparkChatCallModel() {
        context = AppContextProvider.getContext();
        userId = UserManager.getInstance().getUserId();
        // 语音助手播放使用
        audioPlayer = new TtsAudioPlayer();
        // The player is started at construction; playTtsAudio calls start again for each new reply
        // after stopTts stopped it.
        audioPlayer.start();

        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } else {
            audioManager = null;
        }

        // 读取当前记录的位置信息
        SimpleLocation simpleLocation = AppSettings.getInstance().getLocation();
        if (simpleLocation != null) {
            latitude = (float) simpleLocation.getLatitude();
            longitude = (float) simpleLocation.getLongitude();
            Logger.d(TAG, "Location: " + latitude + ", " + longitude);
        }
    }



    @Override
    public void start() {
        // Calling start while running does nothing, so the service is bound at most once per run.
        if (running) {
            return;
        }
        running = true;

        AudioFocusHelper.init(context);

        // The service is started as well as bound, so unbinding in stop alone does not destroy it;
        // binding leads to SparkChatRecordConnection, which opens the socket, and onOpen then
        // starts recording.
        Intent intent = new Intent(context, AiCallRecordService.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop() {
        // Cleared first so RecordEventListener stops queuing audio and playTtsAudio drops chunks
        // at once.
        running = false;
        if (sendExecutor != null && !sendExecutor.isShutdown()) {
            // Queued behind pending audio frames, so an empty STATUS_LAST frame ends the stream
            // before close code 1000.
            sendExecutor.execute(() -> {
                if (socket != null) {
                    sendFrame(new byte[0], 0, STATUS_LAST);
                    socket.close(1000, "stop");
                    socket = null;
                }
                connected = false;
            });
        }
        stopTts();
        // Unbinding only while bound keeps repeated stop calls from unbinding twice, which Android
        // rejects with an exception.
        if (recordBound) {
            if (recordService != null) {
                recordService.stopRecord();
            }
            context.unbindService(serviceConnection);
            recordBound = false;
        }
        emitState(new StateInfo(RecognitionState.STOPPED));
    }

    @Override
    public void pause() {
        // Only the record service is paused; the socket stays open, and RecordEventListener skips
        // uploads while the service reports paused.
        if (recordService != null) {
            recordService.pause();
        }
    }

    @Override
    public void resume() {
        if (recordService != null) {
            recordService.resume();
        }
        // Reconnects if the socket has closed; onOpen then restarts recording when the service is
        // still bound.
        if (!connected) {
            openSocket();
        }
    }

    @Override
    public void setChatListener(Callback2<List<AIChatListItem>> callback) {
        chatListener = callback;
    }

    @Override
    public void setMuteListener(Callback2<Boolean> callback) {
        muteListener = callback;
    }

    @Override
    public void setErrorListener(Callback2<ErrorMsg> callback) {
        errorListener = callback;
    }

    @Override
    public void setStateListener(Callback2<StateInfo> callback) {
        stateListener = callback;
    }

    
    @Override
    public void release() {
        // 先释放 service / audio，再关闭线程池
        stop();
        // shutdown still runs tasks already queued, so the closing frame queued by stop is sent;
        // later submissions are rejected, which is why markInterrupted, interrupt and
        // restartSocket check isShutdown.
        sendExecutor.shutdown();
        ttsExecutor.shutdown();
    }

    @Override
    public void saveCache() {
        // Appends the current chatItems to any list already cached under ai_chat_cache; chatItems
        // is not cleared, so calling this twice stores the current items twice.
        String cacheJson = PrefsCache.getInstance().getString("ai_chat_cache", "");

        List<AIChatListItem> list;
        if (TextUtils.isEmpty(cacheJson)) {
            list = new ArrayList<>();
        } else {
            Type type = new TypeToken<List<AIChatListItem>>() {}.getType();
            list = Json.fromJson(cacheJson, type);
        }

        list.addAll(chatItems);

        String newJson = Json.toJson(list);
        PrefsCache.getInstance().putString("ai_chat_cache", newJson);
    }

    public void markInterrupted() {
        // Returns early after release; otherwise it drops the current answer's audio, buffered
        // chunks and open item so the next nlp status 0 starts a fresh one.
        if (sendExecutor.isShutdown()) return;
        interrupted = true;
        stopTts();
        pendingTtsChunks.clear();
        nlpText = "";
        nlpFinished = false;
        currentSid = null;
    }

    private void emitState(StateInfo info) {
        if (stateListener != null) {
            stateListener.onResult(info);
        }
    }

    public final void openSocket() {
        try {
            // The URL is signed again on each open because the current date is part of the
            // signature.
            String authUrl = buildAuthUrl(SOCKET_URL, IFLY_API_KEY, IFLY_API_SECRET);
            Request request = new Request.Builder().url(authUrl).build();

            // newWebSocket connects asynchronously; connection errors arrive in onFailure, and
            // only URL-building errors reach the catch below with code -1.
            socket = httpClient.newWebSocket(request, new WebSocketListener() {

                @Override
                public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                    connected = true;
                    // Per-connection state is reset so leftover bytes from the old connection are
                    // not prefixed to new audio and the first frame goes out undelayed as
                    // STATUS_FIRST.
                    frameCount = 0;
                    pendingAudio = null;
                    lastSendTime = 0;
                    emitState(new StateInfo(RecognitionState.RUNNING));
                    Logger.d(TAG, "WebSocket onOpen");

                    // Recording starts only here, so it begins once frames can be sent.
                    if (recordBound && recordService != null) {
                        recordService.startRecord();
                    }

                }

                // Text frames are ignored; server messages are handled only as binary frames
                // decoded as UTF-8 JSON.
                @Override
                public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {

                }

                @Override
                public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                    super.onMessage(webSocket, bytes);
                    String text = bytes.string(StandardCharsets.UTF_8);
                    Logger.d(TAG, "handleJsonMsg: " + text);
                    handleJsonMessage(text);
                }

                @Override
                public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response r) {
                    // Events from a socket already replaced or nulled by stop or restartSocket are
                    // ignored.
                    if (webSocket != socket) return;
                    Logger.e(TAG, "WebSocket onFailure: " + t.getMessage());
                    connected = false;
                    emitError(new ErrorMsg(TAG, -6, t.getMessage()));
                }

                @Override
                public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                    if (webSocket != socket) return;
                    connected = false;
                    Logger.d(TAG, "WebSocket onClosed: " + reason);
                }
            });
        } catch (Exception e) {
            emitError(new ErrorMsg(TAG, -1, "Connect failed: " + e.getMessage()));
        }
    }

    private byte[] pendingAudio;

    /**
     * Runs on sendExecutor via RecordEventListener. Bytes are merged with the leftover from the
     * previous call and cut into 1280-byte frames; for example, 500 leftover plus 2000 new gives
     * 2500, one frame is sent and 1220 bytes wait for the next call.
     */
    public final void sendAudioFrames(byte[] data, int size) {
        if (!connected) return;
        // ---- 拼接 ----
        byte[] merged;
        if (pendingAudio != null && pendingAudio.length > 0) {
            merged = new byte[pendingAudio.length + size];
            System.arraycopy(pendingAudio, 0, merged, 0, pendingAudio.length);
            // Only the first size bytes of data are used; the array may be larger.
            System.arraycopy(data, 0, merged, pendingAudio.length, size);
            pendingAudio = null;
        } else {
            merged = new byte[size];
            System.arraycopy(data, 0, merged, 0, size);

        }

        // ---- 切 frame ----
        int offset = 0;
        int len = merged.length;
        while (offset + FRAME_SIZE <= len) {
            byte[] frame = new byte[FRAME_SIZE];
            System.arraycopy(merged, offset, frame, 0, FRAME_SIZE);
            sendFrame(frame, FRAME_SIZE, STATUS_CONTINUE);
            offset += FRAME_SIZE;
        }
        // ---- 剩余缓存 ----
        if (offset < len) {
            int remain = len - offset;
            pendingAudio = new byte[remain];
            System.arraycopy(merged, offset, pendingAudio, 0, remain);
        }

    }

    private void sendFrame(byte[] data, int size, int status) {
        // Drops the frame when there is no open connection. Because this runs on the send thread,
        // the pacing sleep delays the queue, not the recorder.
        if (socket == null || !connected) return;

        long now = System.currentTimeMillis();
        long delta = now - lastSendTime;
        // Keeps frames at least 40 ms apart: if the last one went 15 ms ago, this sleeps 25 ms; an
        // interrupted sleep just sends early.
        if (delta < MIN_SEND_INTERVAL_MS) {
            try {
                Thread.sleep(MIN_SEND_INTERVAL_MS - delta);
            } catch (InterruptedException ignored) {
            }
        }
        // Taken after the sleep so the gap is measured between actual sends.
        lastSendTime = System.currentTimeMillis();

        if (status != STATUS_LAST) {
            // STATUS_LAST is kept as given; any other status becomes STATUS_FIRST for the first
            // frame of the connection and STATUS_CONTINUE after it.
            status = (frameCount == 0) ? STATUS_FIRST : STATUS_CONTINUE;
        }

        String b64 = Base64.encodeToString(data, 0, size, Base64.NO_WRAP);

        JsonObject root = new JsonObject();

        // header
        JsonObject headerObj = new JsonObject();
        headerObj.addProperty("app_id", IFLY_APP_ID);
        headerObj.addProperty("uid", userId);
        headerObj.addProperty("status", status);
        headerObj.addProperty("stmid", "1");
        headerObj.addProperty("scene", "sos_app");
        headerObj.addProperty("interact_mode", "continuous");

        // 携带经纬度
        if (latitude != 0 && longitude != 0) {
            headerObj.addProperty("msc.lat", latitude);
            headerObj.addProperty("msc.lng", longitude);
        }

        root.add("header", headerObj);

        // parameter
        JsonObject paramObj = new JsonObject();

        // Each service block nests its encoding settings under a key of the same name, such as
        // parameter.iat.iat, and the whole parameter section is resent with every frame.
        JsonObject iatObj = new JsonObject();
        JsonObject iatParams = new JsonObject();
        iatParams.addProperty("encoding", "utf8");
        iatParams.addProperty("compress", "raw");
        iatParams.addProperty("format", "json");
        iatObj.add("iat", iatParams);
        iatObj.addProperty("vgap", 50);
        paramObj.add("iat", iatObj);

        JsonObject nlpObj = new JsonObject();
        JsonObject nlpParams = new JsonObject();
        nlpParams.addProperty("encoding", "utf8");
        nlpParams.addProperty("compress", "raw");
        nlpParams.addProperty("format", "json");
        nlpObj.add("nlp", nlpParams);
        nlpObj.addProperty("new_session", "true");
        nlpObj.addProperty("prompt", "");
        paramObj.add("nlp", nlpObj);

        JsonObject ttsObj = new JsonObject();
        ttsObj.addProperty("vcn", "x5_lingxiaoyue_flow");
        ttsObj.addProperty("res_id", "");
        ttsObj.addProperty("res_gender", "");
        ttsObj.addProperty("speed", 50);
        ttsObj.addProperty("volume", 50);
        ttsObj.addProperty("pitch", 50);
        JsonObject ttsAudio = new JsonObject();
        ttsAudio.addProperty("encoding", "raw");
        // Answer audio is requested as raw 16 kHz 16-bit mono PCM, which playTtsAudio writes to
        // the player without decoding.
        ttsAudio.addProperty("sample_rate", 16000);
        ttsAudio.addProperty("channels", 1);
        ttsAudio.addProperty("bit_depth", 16);
        ttsAudio.addProperty("frame_size", 0);
        ttsObj.add("tts", ttsAudio);
        paramObj.add("tts", ttsObj);

        root.add("parameter", paramObj);

        // payload
        JsonObject payloadObj = new JsonObject();
        JsonObject audioObj = new JsonObject();
        // The payload status repeats the header status, so both mark the same first, middle or
        // last frame.
        audioObj.addProperty("status", status);
        audioObj.addProperty("audio", b64);
        audioObj.addProperty("encoding", "raw");
        audioObj.addProperty("sample_rate", 16000);
        audioObj.addProperty("channels", 1);
        audioObj.addProperty("bit_depth", 16);
        audioObj.addProperty("frame_size", 0);
        payloadObj.add("audio", audioObj);

        root.add("payload", payloadObj);

        String msg = Json.toJson(root);
        socket.send(msg);
        // Counted only after a real send, so frames dropped before the connection opens do not use
        // up STATUS_FIRST.
        frameCount++;
    }

    /**
     * Signs with HMAC-SHA256 keyed by the secret over host, date and request line, Base64-encodes
     * the result, wraps it in an authorization string that is Base64-encoded again, and adds it as
     * a query parameter with the same date and host.
     */
    private String buildAuthUrl(String baseUrl, String key, String secret) throws Exception {
        // The scheme is swapped to https because java.net.URL has no wss handler and HttpUrl
        // parses only http and https; it is swapped back at the end.
        URL url = new URL(baseUrl.replace("wss://", "https://"));
        // RFC 1123 date in GMT with Locale.US, so weekday and month names stay English whatever
        // the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = sdf.format(Calendar.getInstance().getTime());
        // The signed text is three newline-separated lines built from the same host and date that
        // go into the query.
        String signatureOrigin = "host: " + url.getHost() + "\n" + "date: " + date + "\n" + "GET " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sha = Base64.encodeToString(mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String authorization = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",key, "hmac-sha256", "host date request-line", sha);
        String signed = Base64.encodeToString(authorization.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return HttpUrl.parse(baseUrl.replace("wss://", "https://"))
                .newBuilder()
                .addQueryParameter("authorization", signed)
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build()
                .toString()
                .replace("https://", "wss://");

    }

    /**
     * A non-zero header code ends handling with an error; otherwise exactly one payload branch
     * runs, chosen in the order iat, nlp, cbm_tool_pk, cbm_command, cbm_llm, tts, event. Missing
     * fields, bad Base64 or non-JSON text throw, and the message is only logged.
     */
    private void handleJsonMessage(String msg) {
        try {
            JsonObject root = Json.fromJson(msg, JsonObject.class);

            // header
            if (root.has("header")) {
                JsonObject header = root.getAsJsonObject("header");
                if (header.has("code")) {
                    int code = header.get("code").getAsInt();
                    if (code != 0) {
                        Logger.e(TAG, "Server error: " + msg);
                        // Errors that arrive while an answer is interrupted are logged but not
                        // reported.
                        if (!interrupted) {
                            emitError(new ErrorMsg(TAG, code, header.get("message").getAsString()));
                        }
                        return;
                    }
                }
            }

            if (!root.has("payload")) return;
            JsonObject payload = root.getAsJsonObject("payload");

            if (payload.has("iat")) {
                JsonObject iatObj = payload.getAsJsonObject("iat");
                String textB64 = iatObj.get("text").getAsString();
                // The iat text is Base64 of a JSON document; parseIatText joins its ws[].cw[].w
                // strings.
                String json = new String(android.util.Base64.decode(textB64, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);

                String iat = parseIatText(json);

                Logger.d(TAG, "IAT (ASR): " + iat);

                int status = parseIatStatus(json);
                Logger.d(TAG, "IAT (ASR) status: " + status);


                // parseIatStatus returns -1 when the decoded JSON has no status or fails to parse,
                // so the command check runs only for such messages; a matched command skips the
                // chat list.
                if (status == -1 && taskCallback != null) {
                    VoiceAssistantTask task = CommandParser.getInstance().parse(iat);
                    if (task != null) {
                        task.setContent(iat);
                        Logger.i(TAG, "检测到语音指令: " + iat);
                        taskCallback.onVoiceTask(task);
                        return;
                    }
                }

                // Every iat message that reaches here adds its own role-0 item.
                addItem(0, iat);
            } else if (payload.has("nlp")) {
                JsonObject nlp = payload.getAsJsonObject("nlp");
                String textB64 = nlp.get("text").getAsString();
                String text = new String(Base64.decode(textB64, Base64.NO_WRAP), StandardCharsets.UTF_8);

                // Appended before the status switch; status 0 then overwrites nlpText with its own
                // text, so text left from an earlier answer is dropped.
                nlpText += text;
                Logger.d(TAG, "NLP: " + text);
                // A chunk with no status only accumulates into nlpText.
                int status = -1;
                if (nlp.has("status")) {
                    status = nlp.get("status").getAsInt();
                }

                // While interrupted, only a status-0 chunk passes, starting a fresh answer and
                // clearing the flag.
                if (interrupted && status != 0) return;

                if (status == 0) {
                    // 新的回答开始，新建AIChatListItem
                    interrupted = false;
                    nlpText = text;
                    nlpFinished = false;
                    currentSid = UUID.randomUUID().toString();
                    AIChatListItem item = new AIChatListItem(currentSid, 1, text);
                    chatItems.add(item);
                    // Notified at once, unlike status-1 updates, which go through throttleNotify.
                    notifyChatChanged();
                } else if (status == 1) {
                    // 回答中间结果，增量追加
                    if (currentSid == null) {
                        currentSid = UUID.randomUUID().toString();
                        AIChatListItem item = new AIChatListItem(currentSid, 1, text);
                        chatItems.add(item);
                        notifyChatChanged();
                    } else {
                        appendToItem(currentSid, text);
                    }
                } else if (status == 2) {
                    nlpFinished = true;

                    // Replaces the streamed text with the full accumulated answer: chunks "Hel"
                    // (0), "lo" (1) and "!" (2) leave the item reading "Hello" until this sets it
                    // to "Hello!".
                    String full = nlpText;
                    nlpText = "";
                    // 回答最终结果，更新列表中这条消息文本为最终结果
                    if (currentSid != null) {
                        finishItem(currentSid, full);
                        currentSid = null;
                    } else if (!TextUtils.isEmpty(full)) {
                        addItem(1, full);
                    }

                    // 如果开启了延迟TTS，且NLP结束了，就播放之前缓存的音频
                    if (delayTts && !pendingTtsChunks.isEmpty()) {
                        final List<byte[]> chunksToPlay = new ArrayList<>(pendingTtsChunks);
                        pendingTtsChunks.clear();

                        ttsExecutor.execute(() -> {
                            for (byte[] chunk : chunksToPlay) {
                                playTtsAudio(chunk);
                            }
                        });
                    }
                }
            } else if (payload.has("cbm_tool_pk")) {
                String textB64 = payload.getAsJsonObject("cbm_tool_pk").get("text").getAsString();
                String text = new String(android.util.Base64.decode(textB64, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);
                // The tool payload is only logged.
                Logger.d(TAG, "cbm_tool_pk: " + text);
            } else if (payload.has("cbm_command")) {
                String textB64 = payload.getAsJsonObject("cbm_command").get("text").getAsString();
                String text = new String(Base64.decode(textB64, Base64.NO_WRAP), StandardCharsets.UTF_8);
                int status = payload.getAsJsonObject("cbm_command").get("status").getAsInt();

                // Status 0 clears the buffer before appending; the command text is only logged.
                if (status == 0) {
                    commandText = "";
                } else if (status == 2) {
                    Logger.d(TAG, "cbm_command: " + commandText);
                }
                commandText += text;
            } else if (payload.has("cbm_llm")) {
                String textB64 = payload.getAsJsonObject("cbm_llm").get("text").getAsString();
                String text = new String(Base64.decode(textB64, Base64.NO_WRAP), StandardCharsets.UTF_8);
                int status = payload.getAsJsonObject("cbm_llm").get("status").getAsInt();

                // Same accumulation as cbm_command, used only for logging.
                if (status == 0) {
                    llmText = "";
                } else if (status == 2) {
                    Logger.d(TAG, "cbm_llm: " + llmText);
                }
                llmText += text;
                Logger.d(TAG, "cbm_llm: " + text + " status = " + status);
            } else if (payload.has("tts")) {
                // Audio for an interrupted answer is dropped entirely, including its last-frame
                // handling below.
                if (interrupted) {
                    return;
                }
                JsonObject tts = payload.getAsJsonObject("tts");
                if (tts.has("audio")) {
                    String audioB64 = tts.get("audio").getAsString();
                    if (!TextUtils.isEmpty(audioB64)) {
                        byte[] audioData = Base64.decode(audioB64, Base64.NO_WRAP);

                        // Buffered until the answer text finishes; otherwise each chunk is its own
                        // task, played in arrival order by the single TTS thread.
                        if (delayTts && !nlpFinished) {
                            pendingTtsChunks.add(audioData);
                        } else {
                            ttsExecutor.execute(() -> playTtsAudio(audioData));
                        }

                    }
                }
                if (tts.has("status")) {
                    int st = tts.get("status").getAsInt();
                    // On the last audio frame the answer is committed if nlp status 2 has not
                    // already done so (nlpText is then empty), buffered chunks are flushed, and
                    // stopTts is queued behind all of them so playback stops only after the queued
                    // writes.
                    if (st == STATUS_LAST) {
                        String full = nlpText;
                        if (!TextUtils.isEmpty(full)) {
                            nlpText = "";
                            if (currentSid != null) {
                                finishItem(currentSid, full);
                                currentSid = null;
                            } else {
                                addItem(1, full);
                            }
                        }

                        if (delayTts && !pendingTtsChunks.isEmpty()) {
                            final List<byte[]> chunksToPlay = new ArrayList<>(pendingTtsChunks);
                            pendingTtsChunks.clear();

                            ttsExecutor.execute(() -> {
                                for (byte[] chunk : chunksToPlay) {
                                    playTtsAudio(chunk);
                                }
                            });
                        }
                        ttsExecutor.execute(this::stopTts);
                    }
                }
            } else if (payload.has("event")) {
                String eventB64 = payload.getAsJsonObject("event").get("text").getAsString();
                String eventJson = new String(Base64.decode(eventB64, Base64.NO_WRAP), StandardCharsets.UTF_8);
                JsonObject event = Json.fromJson(eventJson, JsonObject.class);
                if (!event.has("key")) return;
                String key = event.get("key").getAsString();
                Logger.d(TAG, "VAD Event: " + key);

                // A Bos counts as an interruption only after some Eos has been seen; the first Bos
                // of a session never interrupts.
                if ("Eos".equals(key)) {
                    eosSeen = true;     // 记录已收到 Eos
                }

                if ("Bos".equals(key)) {
                    // Clears the same answer state as markInterrupted but, unlike interrupt, keeps
                    // the socket open.
                    if (eosSeen) {
                        // 新一轮说话开始，打断当前回答
                        interrupted = true;
                        nlpText = "";
                        nlpFinished = false;
                        currentSid = null;
                        pendingTtsChunks.clear();
                        stopTts();
                    }
                }

            }

        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    /**
     * Notifies immediately with the whole list, without throttling.
     */
    private void addItem(int role, String msg) {
        AIChatListItem item = new AIChatListItem(UUID.randomUUID().toString(), role, msg);
        chatItems.add(item);
        if (chatListener != null) {
            chatListener.onResult(chatItems);
        }
    }

    public final void notifyChatChanged() {
        // Calling this directly also resets the throttle window; a delayed notification already
        // posted still fires.
        lastNotifyTime = System.currentTimeMillis();
        notifyPending = false;
        if (chatListener != null) {
            chatListener.onResult(chatItems);
        }
    }

    /**
     * If the last notification was 30 ms ago, one call posts a notification 50 ms later and
     * further calls until then are absorbed; posted notifications run on the main thread, direct
     * ones on the caller's thread.
     */
    public final void throttleNotify() {
        long now = System.currentTimeMillis();
        if (now - lastNotifyTime >= NOTIFY_INTERVAL_MS) {
            notifyChatChanged();
        } else if (!notifyPending) {
            notifyPending = true;
            long delay = NOTIFY_INTERVAL_MS - (now - lastNotifyTime);
            MainThreadHandler.getInstance().postDelayed(() -> {
                notifyPending = false;
                notifyChatChanged();
            }, delay);
        }
    }

    /**
     * 添加一条回复消息并通知列表,返回唯一sid
     * @param msg 消息文本
     */
    public String addUserMessage(String msg) {
        // The item gets role 1, the same as answers, so setPlayingItem can mark it as playing.
        String sid = UUID.randomUUID().toString();
        AIChatListItem item = new AIChatListItem(sid, 1, msg);
        chatItems.add(item);
        if (chatListener != null) {
            chatListener.onResult(chatItems);
        }
        return sid;
    }

    /**
     * 用最终文本替换指定sid的消息
     * @param sid 对应消息的唯一sid
     * @param msg 最终文本
     */
    public final void finishItem(String sid, String msg) {
        // Searches from the end, where the open answer normally is; the item is replaced by a new
        // object that keeps its playing flag, and an unknown sid changes nothing and sends no
        // notification.
        if (sid == null || msg == null) return;
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (sid.equals(chatItems.get(i).getSid())) {
                AIChatListItem oldItem = chatItems.get(i);

                AIChatListItem item = new AIChatListItem(oldItem.getSid(), oldItem.getRole(), msg);
                item.setPlaying(oldItem.isPlaying());

                chatItems.set(i, item);
                notifyChatChanged();
                return;
            }
        }
    }

    public final void appendToItem(String sid, String msg) {
        // Empty text is ignored; matching works as in finishItem, but the notification is
        // throttled.
        if (sid == null || TextUtils.isEmpty(msg)) return;
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (sid.equals(chatItems.get(i).getSid())) {
                AIChatListItem oldItem = chatItems.get(i);
                AIChatListItem item = new AIChatListItem(oldItem.getSid(), oldItem.getRole(), oldItem.getMsg() + msg);
                item.setPlaying(oldItem.isPlaying());
                chatItems.set(i, item);
                throttleNotify();
                return;
            }
        }
    }

    public final int parseIatStatus(String iatJson) {
        try {
            JsonObject obj = Json.fromJson(iatJson, JsonObject.class);
            if (obj.has("status")) {
                return obj.get("status").getAsInt();
            }
        } catch (Exception ignored) {
        }
        // -1 stands for both a missing status and an unparseable document.
        return -1;
    }

    /**
     * Expects {"text":{"ws":[{"cw":[{"w":...}]}]}}; a missing text or ws yields an empty string,
     * and any malformed entry throws, so the whole result is empty.
     */
    public final String parseIatText(String iatJson) {
        try {
            JsonObject obj = Json.fromJson(iatJson, JsonObject.class);
            StringBuilder sb = new StringBuilder();
            if (obj.has("text") && obj.getAsJsonObject("text").has("ws")) {
                JsonArray words = obj.getAsJsonObject("text").getAsJsonArray("ws");
                for (JsonElement word : words) {
                    JsonArray cw = word.getAsJsonObject().getAsJsonArray("cw");
                    for (JsonElement charObj : cw) {
                        sb.append(charObj.getAsJsonObject().get("w").getAsString());
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Single thread, so TTS chunks are written in submission order and a queued stopTts runs only
     * after them.
     */
    private final ExecutorService ttsExecutor = Executors.newSingleThreadExecutor();

    /**
     * True only while bound to a service that reports itself paused.
     */
    private boolean hasActiveRecord() {
        // 只读录音状态
        return recordBound && recordService != null && recordService.isPaused();
    }

    private void emitError(ErrorMsg msg) {
        if (errorListener != null) {
            errorListener.onResult(msg);
        }
    }

    private void emitMuted(boolean muted) {
        if (muteListener != null) {
            muteListener.onResult(muted);
        }
    }

    /**
     * Package-private entry points through which SparkChatRecordConnection and RecordEventListener
     * reach model state.
     */
    void postMuted(boolean muted) {
        emitMuted(muted);
    }

    void setRecordService(AiCallRecordService service) {
        recordService = service;
    }

    AiCallRecordService getRecordService() {
        return recordService;
    }

    void setRecordBound(boolean bound) {
        recordBound = bound;
    }

    boolean isRunning() {
        return running;
    }

    boolean isConnected() {
        return connected;
    }

    ExecutorService getSendExecutor() {
        return sendExecutor;
    }

    boolean isRecordActive() {
        return hasActiveRecord();
    }

    public final void playTtsAudio(byte[] data) {
        // Empty, non-running, interrupted or suppressed audio is dropped. The first chunk of a
        // reply requests audio focus, starts the player and marks the newest answer item playing;
        // data is then written in pieces no larger than the player's buffer.
        if (data == null || data.length == 0 || !running || interrupted || suppressAudio) return;
        try {
            if (!ttsStarted) {
                requestAudioFocus();
                if (!audioPlayer.start()) {
                    Logger.e(TAG, "Failed to start TTS AudioPlayer");
                    return;
                }
                ttsStarted = true;
                setPlayingItem(true);
                Logger.d(TAG, "TTS AudioPlayer started");
            }

            // 分包写入
            int total = data.length;
            int chunkSize = Math.min(audioPlayer.getBufferSize(), total);
            // Ceiling division: with a 4096-byte buffer and 10000 bytes, count is 3 and the last
            // piece is 10000 - 2*4096 = 1808 bytes; a zero buffer size gives count 0 and writes
            // nothing.
            int count = (chunkSize == 0) ? 0 : (total / chunkSize + (total % chunkSize == 0 ? 0 : 1));

            int last = count - 1;
            int lastLength = total - (chunkSize * last);

            for (int i = 0; i < count; i++) {
                if (i == last) {
                    audioPlayer.write(data, i * chunkSize, lastLength);
                } else {
                    audioPlayer.write(data, i * chunkSize, chunkSize);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error playing TTS audio: " + e.getMessage());
        }
    }

    public void setTtsListener(Callback2<String> callback) {
        this.ttsListener = callback;
    }

    public void setTaskCallback(VoiceTaskCallback callback) {
        this.taskCallback = callback;
    }

    public void setSuppressAudio(boolean suppress) {
        this.suppressAudio = suppress;
    }

    public void setDelayTts(boolean delay) {
        this.delayTts = delay;
    }

    public final void stopTts() {
        // Does nothing unless playback started, so repeated calls have no effect; otherwise it
        // clears the playing flag, stops the player and gives up audio focus.
        if (ttsStarted) {
            ttsStarted = false;
            setPlayingItem(false);
            if (audioPlayer != null) {
                audioPlayer.stop();
                Logger.d(TAG, "TTS AudioPlayer stopped");
            }
            releaseAudioFocus();
        }
    }

    /**
     * Unlike a VAD interruption, this also closes the socket and reconnects, so the next audio
     * starts a new stream with STATUS_FIRST.
     */
    public void interrupt() {
        markInterrupted();

        if (sendExecutor.isShutdown()) return;

        restartSocket();
    }

    /**
     * Runs on sendExecutor behind queued frames: final frame and close, each with exceptions
     * swallowed, then a new socket 300 ms later on the main thread if still running. Nulling
     * socket makes the old socket's onClosed and onFailure be ignored.
     */
    public final void restartSocket() {
        if (sendExecutor.isShutdown()) return;
        try {
            sendExecutor.execute(() -> {
                if (socket != null) {
                    try {
                        sendFrame(new byte[0], 0, STATUS_LAST);
                    } catch (Exception ignored) {
                    }
                    try {
                        socket.close(1000, "user stopped TTS");
                    } catch (Exception ignored) {
                    }
                    socket = null;
                }
                connected = false;
                if (running && !sendExecutor.isShutdown()) {
                    MainThreadHandler.getInstance().postDelayed(SparkChatCallModel.this::openSocket, 300);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * True marks the newest role-1 item as playing and stops there even if it already was; false
     * clears the newest role-1 item that is playing. Items change in place, and ttsListener gets
     * the sid on the main thread only when a flag actually changed.
     */
    public final void setPlayingItem(boolean isPlaying) {
        if (isPlaying) {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                AIChatListItem item = chatItems.get(i);
                if (item.getRole() == 1) {
                    if (!item.isPlaying()) {
                        item.setPlaying(true);
                        String sid = item.getSid();
                        MainThreadHandler.getInstance().post(() -> {
                            if (ttsListener != null) {
                                ttsListener.onResult(sid);
                            }
                        });
                    }
                    break;
                }
            }
        } else {
            // 取消最近一条正在播放的回复的播放状态
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                AIChatListItem item = chatItems.get(i);
                if (item.getRole() == 1 && item.isPlaying()) {
                    item.setPlaying(false);
                    String sid = item.getSid();
                    MainThreadHandler.getInstance().post(() -> {
                        if (ttsListener != null) {
                            ttsListener.onResult(sid);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * AudioFocusRequest needs API 26 or later. A new request is built on each call, replacing the
     * stored one; ttsStarted keeps this to once per reply.
     */
    public final void requestAudioFocus() {
        if (audioManager == null) return;

        // Android 8.0 (API 26)+ 新版焦点逻辑
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusChange -> {
                    // Permanent or transient loss stops playback; ducking losses are ignored, and
                    // nothing restarts playback when focus returns.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                            focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        stopTts();
                    }
                })
                .build();

        audioManager.requestAudioFocus(audioFocusRequest);
    }

    public final void releaseAudioFocus() {
        if (audioManager == null) return;
        // Does nothing if no request is held, so a second call has no effect.
        if (audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        }
    }
}
