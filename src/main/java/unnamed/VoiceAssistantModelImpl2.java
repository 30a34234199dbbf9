/*
 * Runs a voice conversation loop. Recorded audio is cut into frames and streamed over a signed
 * WebSocket to a recognition service; final recognised sentences become either voice commands or
 * chat messages. Chat messages go to an LLM with a short history, and replies are shown and spoken
 * through the session manager. start binds the recording service, whose connection starts
 * recognition; audio framing and socket setup run on one single-thread executor, while recognition
 * results, commits and playback notices are posted to the main thread. Volatile flags shared with
 * the helper listener classes gate each stage, and stop, interrupt and release tear the stages
 * down.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.selviro.ai.R;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.data.VoiceAssistantTask;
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
import okhttp3.WebSocket;

/**
 * AI 语音对话模型。
 *
 * <p>维护语音识别、会话记录和语音指令分发。
 */
public class VoiceAssistantModelImpl2 implements VoiceAssistantModel {

    private static final String TAG = "VoiceAssistantModelImplIfApi";

    /**
     * Audio is sent in slices of exactly this many bytes; leftover bytes wait in pendingAudio
     * until a full slice is ready.
     */
    private static final int FRAME_SIZE = 1280;
    /**
     * sendFrame sleeps so that consecutive frames go out at least this many ms apart, which blocks
     * the executor thread meanwhile.
     */
    private static final int MIN_SEND_INTERVAL_MS = 40;
    /**
     * Role values stored in list items; requestLlm maps 0 to user and any other role to assistant.
     */
    private static final int ROLE_USER = 0;
    private static final int ROLE_ASSISTANT = 1;
    /**
     * A final sentence waits this long before it is committed, and a newer final sentence restarts
     * the wait.
     */
    private static final long PARTIAL_DELAY_MS = 1500L;
    /**
     * Minimum gap between list pushes made through refreshChatListThrottled.
     */
    private static final long MIN_UI_REFRESH_MS = 80L;
    /**
     * Status of the closing frame; the first frame uses 0 and middle frames use 1.
     */
    private static final int FRAME_STATUS_LAST = 2;

    /**
     * Runs on the main thread after PARTIAL_DELAY_MS. The finalPending check turns a stale or
     * repeated run into a no-op.
     */
    private final Runnable commitRunnable = () -> {
        if (this.finalPending) {
            finalPending = false;
            commitPendingText();
        }
    };

    private final Context context;
    private final ExecutorService executor;
    private final LlmClient llm;
    private final ServiceConnection serviceConnection =
            new RecordServiceConnection(this);
    private final List<AIChatListItem> chatItems = new ArrayList<>();
    private final OkHttpClient httpClient = new OkHttpClient();

    private AiCallRecordService recordService;

    private volatile boolean listening;
    private volatile boolean cancelled;
    /**
     * True from startAsr until the socket fails or closes, stop runs, or URL signing throws.
     * RecordCallback drops audio while it is false.
     */
    private volatile boolean asrActive;
    /**
     * When true, replies are shown but not spoken.
     */
    private volatile boolean ttsSuspended;
    /**
     * Number of queued or playing assistant utterances. While it is above zero, new recognised
     * text is parked in pendingText instead of starting a request.
     */
    private volatile int ttsActiveCount = 0;
    private long lastTtsEndTime = 0;
    /**
     * Holds at most one parked sentence; a later one overwrites it.
     */
    private String pendingText;

    /**
     * Set together with pendingAsrText when a commit is scheduled, and cleared by the commit
     * itself.
     */
    private boolean finalPending;
    private String pendingAsrText;

    private boolean serviceBound;
    private boolean llmRequesting;
    private String language;

    private ResultCallback<List<AIChatListItem>> chatListListener;
    private ResultCallback<ErrorMsg> errorListener;
    private ResultCallback<StateInfo> stateListener;
    private ResultCallback<String> playbackListener;
    private ResultCallback<Boolean> voiceActivityListener;
    private CommandCallback taskListener;

    private WebSocket webSocket;
    /**
     * Streaming state that startAsr resets: whether the first frame with session parameters has
     * gone out, whether the socket reported open, bytes not yet making a full frame, and the time
     * of the last sent frame.
     */
    private volatile boolean firstFrameSent;
    private volatile boolean socketOpen;
    private byte[] pendingAudio;
    private long lastSendTime;

    /**
     * Throttle state: refreshPending ensures only one delayed list push is scheduled at a time.
     */
    private long lastRefreshTime;
    private boolean refreshPending;

    /**
     * Callbacks are registered once here, so the same LLM client serves every request for the
     * model's lifetime.
     */
    public VoiceAssistantModelImpl2() {

        context = AppContextProvider.getContext();
        executor = Executors.newSingleThreadExecutor();
        llm = new LlmClientImpl();
        setupLlmCallbacks();

    }

    /**
     * These static accessors let the listener classes in this package read and change private
     * state; they do no locking or checks of their own.
     */
    public static AiCallRecordService getRecordService(VoiceAssistantModelImpl2 model) {
        return model.recordService;
    }

    public static ExecutorService getExecutor(VoiceAssistantModelImpl2 model) {
        return model.executor;
    }

    public static boolean isAsrActive(VoiceAssistantModelImpl2 model) {
        return model.asrActive;
    }

    public static boolean isListening(VoiceAssistantModelImpl2 model) {
        return model.listening;
    }

    public static String getPendingText(VoiceAssistantModelImpl2 model) {
        return model.pendingText;
    }

    public static int getTtsActiveCount(VoiceAssistantModelImpl2 model) {
        return model.ttsActiveCount;
    }

    public static void setRecordService(VoiceAssistantModelImpl2 model, AiCallRecordService service) {
        model.recordService = service;
    }

    public static void setAsrActive(VoiceAssistantModelImpl2 model, boolean active) {
        model.asrActive = active;
    }

    public static void setServiceBound(VoiceAssistantModelImpl2 model, boolean bound) {
        model.serviceBound = bound;
    }

    public static void setSocketOpen(VoiceAssistantModelImpl2 model, boolean open) {
        model.socketOpen = open;
    }

    public static void setLastTtsEndTime(VoiceAssistantModelImpl2 model, long time) {
        model.lastTtsEndTime = time;
    }

    public static void setPendingText(VoiceAssistantModelImpl2 model, String text) {
        model.pendingText = text;
    }

    public static void setTtsActiveCount(VoiceAssistantModelImpl2 model, int count) {
        model.ttsActiveCount = count;
    }

    public static void addMessageFor(VoiceAssistantModelImpl2 model, int role, String msg) {
        model.addMessage(role, msg);
    }

    /**
     * The dispatchers forward to private methods without changing threads, so each one runs on
     * whatever thread its caller is on.
     */
    public static void dispatchAsrMessage(VoiceAssistantModelImpl2 model, String text) {
        model.parseAsrMessage(text);
    }

    public static void dispatchError(VoiceAssistantModelImpl2 model, ErrorMsg error) {
        model.notifyError(error);
    }

    public static void dispatchVoiceActivity(VoiceAssistantModelImpl2 model, boolean active) {
        model.notifyVoiceActivity(active);
    }

    public static void dispatchState(VoiceAssistantModelImpl2 model, StateInfo state) {
        model.notifyState(state);
    }

    public static void dispatchPlaybackState(VoiceAssistantModelImpl2 model, boolean playing) {
        model.setPlaybackState(playing);
    }

    public static void dispatchAudioFrame(VoiceAssistantModelImpl2 model, byte[] data, int len, int status) {
        model.sendAudio(data, len, status);
    }

    public static void dispatchLlmRequest(VoiceAssistantModelImpl2 model, String text) {
        model.startLlmRequest(text);
    }

    public static void restartAsr(VoiceAssistantModelImpl2 model) {
        model.startAsr();
    }

    /**
     * Appends an item with a fresh random id and pushes the live list itself to the chat listener.
     */
    private void addMessage(int role, String msg) {
        chatItems.add(new AIChatListItem(
                UUID.randomUUID().toString(), role, msg));
        if (chatListListener != null) {
            chatListListener.onResult(chatItems);
        }
    }

    /**
     * A single instance is reused so that add and remove on the session manager refer to the same
     * object.
     */
    private final SessionManager.SessionListener ttsCallback =
            new TtsStateListener(this);

    /**
     * stop runs first so its socket-closing task is queued before the executor shuts down;
     * shutdown still lets already queued tasks run. The recording service is then unbound if
     * bound, and stopped.
     */
    @Override
    public void release() {
        SessionManager.getInstance().removeListener(ttsCallback);
        stop();

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        context.stopService(new Intent(context, AiCallRecordService.class));

    }

    /**
     * Builds an authenticated socket URL. The host, a GMT date in English format and the GET
     * request line are joined with newlines and signed with HMAC-SHA256 under the secret. The
     * Base64 signature goes into an authorization string, which is itself Base64 encoded into a
     * query parameter next to date and host. The scheme is switched to https so URL and HttpUrl
     * can parse it, then switched back.
     */
    private String buildSignedUrl(String base, String key, String secret) throws Exception {
        URL url = new URL(base.replace("wss://", "https://"));
        SimpleDateFormat fmt = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = fmt.format(Calendar.getInstance().getTime());
        // The signed text, the header list named below and the date sent as a query parameter must
        // stay in step; changing the layout or the date source changes the signature.
        String sign = "host: " + url.getHost() + "\ndate: " + date + "\nGET " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sig = Base64.encodeToString(mac.doFinal(sign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String auth = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                key, "hmac-sha256", "host date request-line", sig);
        return HttpUrl.parse(base.replace("wss://", "https://")).newBuilder()
                .addQueryParameter("authorization",
                        Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build().toString().replace("https://", "wss://");
    }

    /**
     * Each call appends the current session's items to whatever list is cached, so calling it
     * again in the same session stores those items again. An empty cache starts a new list.
     */
    @Override
    public void saveChatHistory() {
        String json = PrefsCache.getInstance().getString("ai_chat_cache", "");
        List<AIChatListItem> oldList;
        if (TextUtils.isEmpty(json)) {
            oldList = new ArrayList<>();
        } else {
            oldList = Json.fromJson(json, new TypeToken<List<AIChatListItem>>() {
            }.getType());
        }
        oldList.addAll(chatItems);
        String newJson = Json.toJson(oldList, new TypeToken<List<AIChatListItem>>() {
        }.getType());
        PrefsCache.getInstance().putString("ai_chat_cache", newJson);
    }

    private String getGeneratingText() {
        return AppContextProvider.getContext().getString(R.string.ysai_generating_content);
    }

    /**
     * Flags are cleared first, so the close callback that follows does not reconnect. The socket
     * teardown is queued on the executor behind any pending audio frames: it sends a closing frame
     * with whatever bytes are buffered, then closes with status 1000. The LLM, speech and
     * recording are stopped directly on the calling thread, and the speech count is reset to zero.
     */
    @Override
    public void stop() {
        listening = false;
        llmRequesting = false;
        if (executor != null && !executor.isShutdown()) {
            executor.execute(() -> {
                sendAudio(new byte[0], 0, FRAME_STATUS_LAST);
                asrActive = false;
                if (webSocket != null) {
                    webSocket.close(1000, "done");
                    webSocket = null;
                }
                socketOpen = false;
            });
        }
        llm.cancel();
        SessionManager.getInstance().stop();
        ttsActiveCount = 0;
        if (serviceBound && recordService != null) {
            recordService.stopRecording();
        }
        notifyState(new StateInfo(RecognitionState.STOPPED));
    }

    /**
     * Handles one final sentence on the main thread, dropping it unless the model is listening and
     * the recorder reports busy. A recognised command takes priority: speech is stopped, its count
     * reset, and the command is handed over. Otherwise, while speech is queued or playing, the
     * sentence is parked for TtsStateListener. If neither applies, any reply in flight is
     * cancelled, the placeholder is removed, the sentence is shown as a user message, and its LLM
     * request is deferred.
     */
    private void handleRecognizedText(String text) {
        if (!listening || !isRecordServiceBusy()) return;
        String trimmed = text != null ? text.trim() : "";
        if (TextUtils.isEmpty(trimmed)) return;
        Logger.i(TAG, "ASR 识别结果: " + trimmed);

        VoiceAssistantTask task = CommandParser.getInstance().parse(trimmed);
        if (task != null) {
            task.setContent(trimmed);
            Logger.i(TAG, "语音指令: " + trimmed);
            setPlaybackState(false);
            SessionManager.getInstance().stop();
            SessionManager.getInstance().removeListener(ttsCallback);
            ttsActiveCount = 0;
            if (taskListener != null) {
                taskListener.onCommand(task);
            }
            return;
        }

        if (ttsActiveCount > 0 || SessionManager.getInstance().isSpeaking()) {
            pendingText = trimmed;
            return;
        }

        SessionManager.getInstance().stop();
        llm.cancel();
        removePlaceholder();
        cancelled = false;
        ttsActiveCount = 0;

        addMessage(ROLE_USER, trimmed);

        pendingAsrText = trimmed;
        finalPending = true;
        // Removing before posting keeps at most one commit pending. For example, with two final
        // sentences 1 s apart, only the second is committed, 1.5 s after it arrives, although both
        // are shown as user messages.
        MainThreadHandler.getInstance().remove(commitRunnable);
        MainThreadHandler.getInstance().postDelayed(commitRunnable, PARTIAL_DELAY_MS);
    }

    @Override
    public void pause() {
        if (recordService != null) {
            recordService.pauseRecording();
        }
    }

    /**
     * Runs on the OkHttp reader thread. A nonzero code is reported as an error, and messages
     * without data.result or without words are skipped. Only results whose sub_end is true are
     * posted to the main thread, so partial results never reach handleRecognizedText. Any parse
     * failure, including a missing code or sub_end field, is logged and swallowed.
     */
    private void parseAsrMessage(String msg) {
        try {
            JsonObject obj = Json.fromJson(msg, JsonObject.class);
            int code = obj.get("code").getAsInt();
            if (code != 0) {
                notifyError(new ErrorMsg(TAG, obj.get("code").getAsInt(), obj.get("message").getAsString()));
                return;
            }
            if (!obj.has("data") || !obj.getAsJsonObject("data").has("result")) return;
            JsonObject result = obj.getAsJsonObject("data").getAsJsonObject("result");
            String text = extractAsrText(result);
            if (TextUtils.isEmpty(text)) return;
            if (result.get("sub_end").getAsBoolean()) {
                MainThreadHandler.getInstance().post(() -> handleRecognizedText(text));
            }
        } catch (Exception e) {
            Logger.e(TAG, "json: " + e.getMessage());
        }
    }

    @Override
    public void resume() {
        if (recordService != null) {
            recordService.resumeRecording();
        }
    }

    /**
     * Only responses with state 2 and non-empty text are acted on, and one arriving after
     * interrupt, while cancelled is set, is dropped. The reply replaces the last item in place
     * when that item is an assistant placeholder (empty or the generating text); otherwise it is
     * appended.
     */
    private void setupLlmCallbacks() {
        llm.setResponseListener(data -> {
            if (data.getState() != 2) return;
            String reply = data.getText();
            if (TextUtils.isEmpty(reply)) return;

            if (cancelled) return;
            llmRequesting = false;

            Logger.i(TAG, "LLM 返回完成");

            AIChatListItem last = chatItems.isEmpty() ? null : chatItems.get(chatItems.size() - 1);
            String genText = getGeneratingText();
            if (last != null && last.getRole() == ROLE_ASSISTANT
                    && (TextUtils.isEmpty(last.getMsg()) || genText.equals(last.getMsg()))) {
                replaceMessageText(last.getSid(), reply);
            } else {
                addMessage(ROLE_ASSISTANT, reply);
            }

            // The speech count is raised before language detection, so new input stays parked
            // while detection runs. A detection failure undoes the increment, and success
            // registers ttsCallback before speaking so the end event is seen.
            if (!ttsSuspended && !cancelled) {
                ttsActiveCount++;
                Logger.i(TAG, "TTS 入队, ttsActiveCount=" + ttsActiveCount + " 阻塞拾音");
                LanguageDetector.getInstance().identifyLanguage(reply)
                        .addOnSuccessListener(lang -> {
                            // interrupt may have run while detection was pending.
                            if (cancelled) return;
                            SessionManager.getInstance().addListener(ttsCallback);
                            SessionManager.getInstance().speak(TAG, reply, lang);
                        })
                        .addOnFailureListener(e -> {
                            ttsActiveCount--;
                            if (ttsActiveCount < 0) ttsActiveCount = 0;
                            Logger.e(TAG, "lang: " + e.getMessage());
                        });
            }
            // Pushes the list again 150 ms later on the main thread, whichever branch above ran.
            MainThreadHandler.getInstance().postDelayed(() -> {
                if (chatListListener != null) {
                    chatListListener.onResult(chatItems);
                }
            }, 150);
        });

        // Errors only clear the requesting flag; the placeholder stays in the list until a later
        // reply, interrupt or recognised sentence removes it.
        llm.setErrorListener(err -> {
            llmRequesting = false;
            Logger.e(TAG, "LLM err: " + err.getMessage());
        });
    }

    /**
     * Guarded by listening, so repeated calls do nothing until stop. The service is both started
     * and bound; recognition begins from RecordServiceConnection once binding completes, not here.
     */
    @Override
    public void start() {
        if (listening) return;
        listening = true;
        AudioFocusHelper.requestFocus(context);

        Intent intent = new Intent(context, AiCallRecordService.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean isRecordServiceBusy() {
        return recordService != null && recordService.isBusy();
    }

    @Override
    public void setMuteListener(ResultCallback<Boolean> callback) {
        this.voiceActivityListener = callback;
    }

    /**
     * An unthrottled push that also resets the throttle clock, so a throttled refresh right after
     * it waits the full interval.
     */
    private void refreshChatList() {
        lastRefreshTime = System.currentTimeMillis();
        refreshPending = false;
        if (chatListListener != null) {
            chatListListener.onResult(chatItems);
        }
    }

    @Override
    public void markInterrupted() {
        interrupt();
    }

    /**
     * Pushes at once if 80 ms have passed since the last push. Otherwise it schedules one delayed
     * push for the remaining time, and further calls in that window are absorbed. Example: with
     * the last push at 1000 and a call at 1030, a push is posted for 50 ms later, and a call at
     * 1050 adds nothing.
     */
    private void refreshChatListThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime >= MIN_UI_REFRESH_MS) {
            lastRefreshTime = now;
            refreshPending = false;
            if (chatListListener != null) {
                chatListListener.onResult(chatItems);
            }
        } else if (!refreshPending) {
            refreshPending = true;
            MainThreadHandler.getInstance().postDelayed(() -> {
                refreshPending = false;
                lastRefreshTime = System.currentTimeMillis();
                if (chatListListener != null) {
                    chatListListener.onResult(chatItems);
                }
            }, MIN_UI_REFRESH_MS - (now - lastRefreshTime));
        }
    }

    @Override
    public void setStateListener(ResultCallback<StateInfo> callback) {
        this.stateListener = callback;
    }

    /**
     * Error, state and voice-activity notices call their listener directly on the current thread,
     * which can be the executor, the socket thread, the recorder's callback thread or the main
     * thread.
     */
    private void notifyError(ErrorMsg error) {
        if (errorListener != null) {
            errorListener.onResult(error);
        }
    }

    @Override
    public void setErrorListener(ResultCallback<ErrorMsg> callback) {
        this.errorListener = callback;
    }

    private void notifyVoiceActivity(boolean active) {
        if (voiceActivityListener != null) {
            voiceActivityListener.onResult(active);
        }
    }

    @Override
    public void setPlayingListener(ResultCallback<String> callback) {
        this.playbackListener = callback;
    }

    private void notifyState(StateInfo state) {
        if (stateListener != null) {
            stateListener.onResult(state);
        }
    }

    @Override
    public void setCommandCallback(CommandCallback listener) {
        this.taskListener = listener;
    }

    /**
     * Scans from the newest item for the latest assistant item in the opposite playing state,
     * flips only that one, and posts its id to the playback listener on the main thread. Nothing
     * is reported if no item matches. The id alone does not say whether playback started or ended;
     * the item's flag does.
     */
    private void setPlaybackState(boolean playing) {
        if (playing) {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                if (chatItems.get(i).getRole() == ROLE_ASSISTANT && !chatItems.get(i).isPlaying()) {
                    chatItems.get(i).setPlaying(true);
                    String sid = chatItems.get(i).getSid();
                    MainThreadHandler.getInstance().post(() -> {
                        if (playbackListener != null) {
                            playbackListener.onResult(sid);
                        }
                    });
                    break;
                }
            }
        } else {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                if (chatItems.get(i).getRole() == ROLE_ASSISTANT && chatItems.get(i).isPlaying()) {
                    chatItems.get(i).setPlaying(false);
                    String sid = chatItems.get(i).getSid();
                    MainThreadHandler.getInstance().post(() -> {
                        if (playbackListener != null) {
                            playbackListener.onResult(sid);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Sets cancelled before anything else, so a reply or language-detection result arriving
     * afterwards is dropped. The flag stays set until handleRecognizedText or startLlmRequest
     * clears it.
     */
    @Override
    public void interrupt() {
        cancelled = true;
        setPlaybackState(false);
        SessionManager.getInstance().removeListener(ttsCallback);
        SessionManager.getInstance().stop();
        ttsActiveCount = 0;
        llm.cancel();
        llmRequesting = false;
        removePlaceholder();
    }

    /**
     * Re-checks listening and the recorder, because either may have changed during the delay. The
     * text is consumed before use, so a second run finds nothing. A command goes to the command
     * callback only if one is set; otherwise the text goes to the LLM.
     */
    private void commitPendingText() {
        if (!listening || !isRecordServiceBusy()) return;
        String text = pendingAsrText;
        pendingAsrText = null;
        if (TextUtils.isEmpty(text)) return;

        VoiceAssistantTask task = CommandParser.getInstance().parse(text);
        if (task != null && taskListener != null) {
            task.setContent(text);
            taskListener.onCommand(task);
            return;
        }
        startLlmRequest(text);
    }

    @Override
    public void setChatListener(ResultCallback<List<AIChatListItem>> callback) {
        this.chatListListener = callback;
    }

    /**
     * Concatenates every w field across result.ws[].cw[] in order. Segments or words missing those
     * keys are skipped, so a result with none yields an empty string.
     */
    private String extractAsrText(JsonObject result) {
        StringBuilder builder = new StringBuilder();
        if (result.has("ws")) {
            for (JsonElement ws : result.getAsJsonArray("ws")) {
                if (ws.getAsJsonObject().has("cw")) {
                    for (JsonElement word : ws.getAsJsonObject().getAsJsonArray("cw")) {
                        if (word.getAsJsonObject().has("w")) {
                            builder.append(word.getAsJsonObject().get("w").getAsString());
                        }
                    }
                }
            }
        }
        return builder.toString();
    }

    @Override
    public void setDelayEnabled(boolean enabled) {
    }

    /**
     * Removes only the newest assistant placeholder (empty or equal to the generating text), and
     * pushes the list only when one was removed.
     */
    private void removePlaceholder() {
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            AIChatListItem item = chatItems.get(i);
            if (item.getRole() == ROLE_ASSISTANT
                    && (TextUtils.isEmpty(item.getMsg()) || getGeneratingText().equals(item.getMsg()))) {
                chatItems.remove(i);
                if (chatListListener != null) {
                    chatListListener.onResult(chatItems);
                }
                break;
            }
        }
    }

    /**
     * Unlike interrupt, this leaves cancelled, the speech count and the registered speech listener
     * unchanged.
     */
    @Override
    public void stopTts() {
        setPlaybackState(false);
        SessionManager.getInstance().stop();
    }

    @Override
    public void setSuppressed(boolean suspended) {
        this.ttsSuspended = suspended;
    }

    /**
     * Synchronized and run on the executor. Leftover bytes are put in front of the new data, and
     * while the socket is not yet open the whole buffer is kept for later. Middle data is cut into
     * 1280-byte frames, the first of which carries the session parameters, and the tail is kept.
     * Example: 500 leftover bytes plus 2000 new ones make 2500, so one frame is sent and 1220
     * bytes wait.
     */
    private synchronized void sendAudio(byte[] data, int len, int status) {
        if (webSocket == null || !asrActive) {
            return;
        }
        byte[] buf;
        if (pendingAudio != null && pendingAudio.length > 0) {
            buf = new byte[pendingAudio.length + len];
            System.arraycopy(pendingAudio, 0, buf, 0, pendingAudio.length);
            System.arraycopy(data, 0, buf, pendingAudio.length, len);
            pendingAudio = null;
        } else {
            buf = new byte[len];
            System.arraycopy(data, 0, buf, 0, len);
        }
        if (!socketOpen) {
            pendingAudio = buf;
            return;
        }

        // If no first frame has gone out yet, up to 1280 bytes go as the first frame and the rest,
        // possibly empty, as the closing frame, so in this branch a first frame always comes
        // before the end.
        if (status == FRAME_STATUS_LAST) {
            if (!firstFrameSent) {
                int firstLen = Math.min(buf.length, FRAME_SIZE);
                sendFirstFrame(webSocket, buf, firstLen);
                if (buf.length > firstLen) {
                    byte[] rest = new byte[buf.length - firstLen];
                    System.arraycopy(buf, firstLen, rest, 0, rest.length);
                    sendFrame(rest, rest.length, FRAME_STATUS_LAST);
                } else {
                    sendFrame(new byte[0], 0, FRAME_STATUS_LAST);
                }
            } else {
                sendFrame(buf, buf.length, FRAME_STATUS_LAST);
            }
            pendingAudio = null;
            return;
        }

        int offset = 0;
        while (offset + FRAME_SIZE <= buf.length) {
            byte[] slice = new byte[FRAME_SIZE];
            System.arraycopy(buf, offset, slice, 0, FRAME_SIZE);
            if (!firstFrameSent) {
                sendFirstFrame(webSocket, slice, FRAME_SIZE);
            } else {
                sendFrame(slice, FRAME_SIZE, 1);
            }
            offset += FRAME_SIZE;
        }

        // When buf is an exact multiple of the frame size, nothing is kept and pendingAudio stays
        // cleared from the merge above.
        int remain = buf.length % FRAME_SIZE;
        if (remain != 0) {
            int consumed = buf.length / FRAME_SIZE * FRAME_SIZE;
            pendingAudio = new byte[buf.length - consumed];
            System.arraycopy(buf, consumed, pendingAudio, 0, pendingAudio.length);
        }
    }

    /**
     * Appends the text as a new list item, pushes the list, and returns the item's random id.
     */
    @Override
    public String addUserMessage(String text) {
        String sid = UUID.randomUUID().toString();
        AIChatListItem item = new AIChatListItem(sid, ROLE_ASSISTANT, text);
        chatItems.add(item);
        if (chatListListener != null) {
            chatListListener.onResult(chatItems);
        }
        return sid;
    }

    /**
     * Sends status 0 with the app id and recognition parameters; when no language is set, the
     * language falls back to LanguageHelper's candidates. It sets firstFrameSent so later frames
     * use sendFrame. It skips sendFrame's open check and does not update lastSendTime, so the next
     * frame is not delayed by it.
     */
    private void sendFirstFrame(WebSocket ws, byte[] audio, int len) {
        if (ws == null) return;
        JsonObject req = new JsonObject();
        JsonObject common = new JsonObject();
        common.addProperty("app_id", Key.getIflyAppIdCurrent(true));
        req.add("common", common);

        JsonObject business = new JsonObject();
        business.addProperty("aue", "raw");
        business.addProperty("language", "msft");
        business.addProperty("domain", "ist_mul_msft");
        business.addProperty("accent", "mandarin");
        String lang = TextUtils.isEmpty(language) ? LanguageHelper.getCandidateLanguages() : language;
        Logger.i(TAG, "sendFirstFrame language: " + lang);
        business.addProperty("language_name", lang);
        business.addProperty("dwa", "wpgs");
        business.addProperty("eos", 3000000);
        business.addProperty("rate", "16000");
        req.add("business", business);

        JsonObject data = new JsonObject();
        data.addProperty("status", 0);
        data.addProperty("audio", audio != null && len > 0
                ? Base64.encodeToString(audio, 0, len, Base64.NO_WRAP) : "");
        req.add("data", data);
        ws.send(Json.toJson(req));
        firstFrameSent = true;
    }

    /**
     * Drops the frame if the socket is missing or not open. Otherwise it sleeps so frames are at
     * least 40 ms apart: if the last send was 15 ms ago, it waits 25 ms. An interrupt during the
     * sleep is ignored and the frame still goes out.
     */
    private void sendFrame(byte[] audio, int len, int status) {
        if (webSocket == null || !socketOpen) {
            return;
        }
        // 帧间隔控制
        long now = System.currentTimeMillis();
        long elapsed = now - lastSendTime;
        if (elapsed < MIN_SEND_INTERVAL_MS) {
            try {
                Thread.sleep(MIN_SEND_INTERVAL_MS - elapsed);
            } catch (InterruptedException ignored) {
            }
        }
        lastSendTime = System.currentTimeMillis();

        JsonObject req = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        data.addProperty("audio", Base64.encodeToString(audio, 0, len, Base64.NO_WRAP));
        req.add("data", data);
        webSocket.send(Json.toJson(req));
    }

    /**
     * Adds the generating placeholder, which the reply later replaces in place, and clears
     * cancelled so that the reply is accepted.
     */
    private void startLlmRequest(String text) {
        chatItems.add(new AIChatListItem(UUID.randomUUID().toString(), ROLE_ASSISTANT, getGeneratingText()));
        if (chatListListener != null) {
            chatListListener.onResult(chatItems);
        }

        cancelled = false;
        llmRequesting = true;
        Logger.i(TAG, "LLM 开始请求, 阻塞拾音");
        requestLlm(text);
    }

    /**
     * Builds a new item with the same id and role instead of editing the old one, carries over its
     * playing flag, and pushes the list unthrottled.
     */
    private void replaceMessageText(String sid, String t) {
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (sid.equals(chatItems.get(i).getSid())) {
                AIChatListItem old = chatItems.get(i);
                AIChatListItem updated =
                        new AIChatListItem(old.getSid(), old.getRole(), t);
                updated.setPlaying(old.isPlaying());
                chatItems.set(i, updated);
                refreshChatList();
                break;
            }
        }
    }

    /**
     * While asrActive is true, calls return at once, so triggers from service connect, close and
     * failure do not stack connections. Stream state is reset on the calling thread. The URL is
     * signed on the executor, in submission order with queued audio frames. Recording starts right
     * after the socket request and before the socket opens; sendAudio buffers until onOpen. Any
     * exception clears asrActive so a later call can retry.
     */
    private void startAsr() {
        if (asrActive) {
            return;
        }
        asrActive = true;
        firstFrameSent = false;
        socketOpen = false;
        pendingAudio = null;
        lastSendTime = 0;
        Logger.i(TAG, "startASR 开始连接 WS, 若之前有 WS 则已关闭");
        executor.execute(() -> {
            try {
                String base = "wss://" + ServerHost.getHost() + "/v2/ist";
                String signed = buildSignedUrl(base,
                        Key.getIflyApiKeyCurrent(true),
                        Key.getIflyApiSecretCurrent(true));
                Request request = new Request.Builder().url(signed).build();
                webSocket = httpClient.newWebSocket(request, new AsrWebSocketListener(this));
                if (serviceBound && recordService != null) {
                    recordService.startRecording();
                }
                notifyState(new StateInfo(RecognitionState.RUNNING));
            } catch (Exception e) {
                asrActive = false;
                notifyError(new ErrorMsg(TAG, -1, "ASR: " + e.getMessage()));
            }
        });
    }

    /**
     * Sends a system prompt, then the last three list items in order, then the question. Example:
     * with five items, items 2, 3 and 4 are included; at this point the newest is the placeholder
     * that startLlmRequest just added.
     */
    private void requestLlm(String question) {
        List<ChatGptMessages> context = new ArrayList<>();
        context.add(new ChatGptMessages("system", "You are a assistant."));
        int size = chatItems.size();
        int start = Math.max(0, size - 3);
        for (int i = start; i < size; i++) {
            AIChatListItem item = chatItems.get(i);
            String role = item.getRole() == ROLE_USER ? "user" : "assistant";
            context.add(new ChatGptMessages(role, item.getMsg()));
        }
        context.add(new ChatGptMessages("user", question));
        llm.send(context);
    }
}
