/*
 * Runs a continuous voice conversation over one WebSocket. start binds the recording service,
 * whose connection opens the socket. Microphone audio is cut into 1280-byte frames, paced 40 ms
 * apart and sent as JSON, and binary replies are parsed into recognized speech, streamed answer
 * text, spoken audio and voice-activity events. Chat items, streaming buffers and interrupt flags
 * are shared by the socket callbacks, the audio thread, the TTS thread and the main thread. Answer
 * text builds up under one sid and is finalized on an nlp or tts end status, while TTS chunks play
 * on their own thread, optionally held back until the text ends.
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

public class SparkVoiceAssistant implements VoiceAssistantModel {

    public static final String TAG = "VoiceAssistantModelImplSpark";
    /**
     * Built once at class load; connect signs this URL with the API key and secret before opening
     * the socket.
     */
    public static final String WS_URL = "wss://" + ServerHost.getHost() + "/v1/openapi/chat";
    /**
     * At the 16 kHz, mono, 16-bit format declared in each frame, 1280 bytes is 640 samples, which
     * is 40 ms of audio and matches FRAME_INTERVAL_MS.
     */
    public static final int FRAME_BYTES = 1280;
    public static final int FRAME_INTERVAL_MS = 40;
    /**
     * Role values stored in each AIChatListItem; updatePlayingState looks only at items with
     * ROLE_ASSISTANT.
     */
    public static final int ROLE_USER = 0;
    public static final int ROLE_ASSISTANT = 1;
    public static final int ROLE_SYSTEM = 2;

    /**
     * Minimum gap between chat-list notifications while answer text streams in through
     * appendChatItem.
     */
    public static final long NOTIFY_INTERVAL_MS = 80;

    /**
     * Read once at class load; the key and secret are used only by buildAuthUrl, and the app id
     * goes into every frame header.
     */
    public static final String APP_ID = Key.getIflyAppId();
    public static final String API_KEY = Key.getIflyApiKey();
    public static final String API_SECRET = Key.getIflyApiSecret();

    public final Context context;
    public final String uid;
    public WebSocket socket;
    /**
     * Set true in onOpen and false on close, failure or teardown; feedAudio and sendAudioFrame do
     * nothing while it is false.
     */
    public volatile boolean connected = false;
    /**
     * True from start until stop; it gates reconnects after disconnectAsync, TTS playback and
     * stopping on a recording stop.
     */
    public volatile boolean active = false;
    public final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Single thread, so audio framing, sending and socket teardown run in submission order and the
     * final status-2 frame follows any queued audio.
     */
    public final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Plays TTS chunks one at a time in the order they were queued, off the socket thread.
     */
    public final ExecutorService ttsExecutor = Executors.newSingleThreadExecutor();
    public final TtsAudioPlayer audioPlayer;
    public final List<AIChatListItem> chatItems = new ArrayList<>();
    /**
     * Sid of the assistant chat item currently being streamed; null when no answer is in progress.
     */
    public String currentSid;
    public volatile boolean ttsPlaying = false;
    /**
     * When true, TTS chunks are held in pendingTtsChunks until the answer text has ended.
     */
    public boolean delayEnabled = false;
    public final List<byte[]> pendingTtsChunks = new ArrayList<>();
    /**
     * Set once the nlp or tts stream has signalled its end; after that, chunks play at once even
     * in delay mode.
     */
    public volatile boolean ttsEnded = false;
    /**
     * Set by markInterrupted or by a Bos event after Eos; nlp text and tts audio are dropped until
     * the next nlp status 0 clears it.
     */
    public volatile boolean interrupted = false;

    public boolean recording = false;
    public AiCallRecordService recordService;

    /**
     * Frames sent on the current socket, reset in onOpen; a value of zero marks the next non-final
     * frame as the first, with status 0.
     */
    public int frameSeq = 0;
    public long lastSendMs = 0;
    /**
     * Leftover bytes shorter than one frame, carried into the next feedAudio call and cleared when
     * a socket opens.
     */
    public byte[] pendingAudio;
    public String nlpBuffer = "";
    public String llmBuffer = "";
    public String commandBuffer = "";
    public final ServiceConnection serviceConnection = new SparkRecordConnection(this);

    /**
     * While true, playTtsAudio drops every chunk it is given.
     */
    public volatile boolean suppressed = false;

    public ResultCallback<StateInfo> stateListener;
    public ResultCallback<List<AIChatListItem>> chatListener;
    public ResultCallback<ErrorMsg> errorListener;
    public ResultCallback<String> playingListener;
    public ResultCallback<Boolean> muteListener;

    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;

    public CommandCallback callback;

    public float latitude;
    public float longitude;

    /**
     * Set when an Eos event arrives; a later Bos event is then treated as the user speaking over
     * the answer.
     */
    public boolean eosSeen = false;

    /**
     * Throttle state shared by throttleChatNotify, notifyChatList and the delayed notification
     * task.
     */
    public long lastNotifyMs = 0;
    public boolean notifyScheduled = false;

    /**
     * Context, user id and location are captured once here. Coordinates are kept as floats, and a
     * zero latitude or longitude is later treated as no location.
     */
    public SparkVoiceAssistant() {
        this.context = AppContextProvider.getContext();
        this.uid = UserManager.getInstance().getUserId();
        audioPlayer = new TtsAudioPlayer();
        audioPlayer.start();
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        SimpleLocation location = AppSettings.getInstance().getLocation();
        if (location != null) {
            latitude = (float) location.getLatitude();
            longitude = (float) location.getLongitude();
            Logger.d(TAG, "Location: " + this.latitude + ", " + this.longitude);
        }
    }

    @Override
    public void start() {
        if (active) return;
        active = true;

        AudioFocusHelper.prepare(context);

        Intent serviceIntent = new Intent(context, AiCallRecordService.class);
        context.startService(serviceIntent);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void stop() {
        active = false;
        if (audioExecutor != null && !audioExecutor.isShutdown()) {
            audioExecutor.execute(() -> {
                if (socket != null) {
                    sendAudioFrame(new byte[0], 0, 2);
                    socket.close(1000, "stop");
                    socket = null;
                }
                connected = false;
            });
        }
        stopTts();
        if (recording) {
            if (recordService != null) {
                recordService.stopRecording();
            }
            context.unbindService(serviceConnection);
            recording = false;
        }
        notifyStateListener(new StateInfo(RecognitionState.STOPPED));
    }

    @Override
    public void interrupt() {
        markInterrupted();
        if (!audioExecutor.isShutdown()) {
            disconnectAsync();
        }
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
        if (!connected) {
            connect();
        }
    }

    @Override
    public void release() {
        stop();
        audioExecutor.shutdown();
        ttsExecutor.shutdown();
    }

    @Override
    public void saveChatHistory() {
        String cache = PrefsCache.getInstance().getString("ai_chat_cache", "");
        List<AIChatListItem> cacheList;
        if (TextUtils.isEmpty(cache)) {
            cacheList = new ArrayList<>();
        } else {
            cacheList = Json.fromJson(cache, new TypeToken<List<AIChatListItem>>() {}.getType());
        }
        cacheList.addAll(chatItems);
        PrefsCache.getInstance().putString("ai_chat_cache", Json.toJson(cacheList));
    }

    @Override
    public String addUserMessage(String text) {
        String sid = UUID.randomUUID().toString();
        AIChatListItem item = new AIChatListItem(sid, ROLE_ASSISTANT, text);
        chatItems.add(item);
        if (chatListener != null) {
            chatListener.onResult(chatItems);
        }
        return sid;
    }

    @Override
    public void markInterrupted() {
        if (audioExecutor.isShutdown()) return;
        interrupted = true;
        stopTts();
        pendingTtsChunks.clear();
        nlpBuffer = "";
        ttsEnded = false;
        currentSid = null;
    }

    @Override
    public void setDelayEnabled(boolean enabled) {
        this.delayEnabled = enabled;
    }

    @Override
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    @Override
    public void setChatListener(ResultCallback<List<AIChatListItem>> listener) {
        chatListener = listener;
    }

    @Override
    public void setErrorListener(ResultCallback<ErrorMsg> listener) {
        errorListener = listener;
    }

    @Override
    public void setStateListener(ResultCallback<StateInfo> listener) {
        stateListener = listener;
    }

    @Override
    public void setMuteListener(ResultCallback<Boolean> listener) {
        muteListener = listener;
    }

    @Override
    public void setPlayingListener(ResultCallback<String> listener) {
        playingListener = listener;
    }

    @Override
    public void setCommandCallback(CommandCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the audio thread. Example: 500 pending bytes plus 3000 new ones make 3500, so two
     * 1280-byte frames (2560 bytes) are sent and 940 bytes are kept. Each send may sleep for
     * pacing, so the calls are serialized.
     */
    public final void feedAudio(byte[] data, int size) {
        if (!connected) return;

        byte[] bufferAudio;
        // Only the first size bytes of data are used, because the recorder's buffer can be longer
        // than its valid length.
        if (pendingAudio != null && pendingAudio.length > 0) {
            bufferAudio = new byte[pendingAudio.length + size];
            System.arraycopy(pendingAudio, 0, bufferAudio, 0, pendingAudio.length);
            System.arraycopy(data, 0, bufferAudio, pendingAudio.length, size);
            pendingAudio = null;
        } else {
            bufferAudio = new byte[size];
            System.arraycopy(data, 0, bufferAudio, 0, size);
        }

        int len = bufferAudio.length;
        int pos = 0;
        while (pos + FRAME_BYTES <= len) {
            byte[] frame = new byte[FRAME_BYTES];
            System.arraycopy(bufferAudio, pos, frame, 0, FRAME_BYTES);
            sendAudioFrame(frame, FRAME_BYTES, 1);
            pos += FRAME_BYTES;
        }

        // Keep the incomplete tail for the next call
        if (pos < len) {
            int remain = len - pos;
            pendingAudio = new byte[remain];
            System.arraycopy(bufferAudio, pos, pendingAudio, 0, remain);
        }
    }

    /**
     * Sleeps so frames leave at least 40 ms apart: if the last send was 15 ms ago, it waits 25 ms.
     * It blocks its calling thread, which is the audio thread for every caller here.
     */
    public final void sendAudioFrame(byte[] audio, int len, int status) {
        if (socket == null || !connected) return;
        long elapsed = System.currentTimeMillis() - lastSendMs;
        if (elapsed < FRAME_INTERVAL_MS) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS - elapsed);
            } catch (InterruptedException ignored) {
            }
        }
        lastSendMs = System.currentTimeMillis();

        int finalStatus = status;
        // Callers pass 1 for audio or 2 for the end of audio. A non-final frame becomes 0 when it
        // is the first since the socket opened, otherwise 1.
        if (status != 2) {
            finalStatus = (frameSeq == 0) ? 0 : 1;
        }
        String audioB64 = Base64.encodeToString(audio, 0, len, Base64.NO_WRAP);

        // Every frame repeats the full header and the recognition, dialogue and speech parameters,
        // not just the audio.
        JsonObject frame = new JsonObject();

        JsonObject header = new JsonObject();
        header.addProperty("app_id", APP_ID);
        header.addProperty("uid", uid);
        header.addProperty("status", finalStatus);
        header.addProperty("stmid", "1");
        header.addProperty("scene", "sos_app");
        header.addProperty("interact_mode", "continuous");
        // Location is sent only when both coordinates are non-zero.
        if (latitude != 0 && longitude != 0) {
            header.addProperty("msc.lat", latitude);
            header.addProperty("msc.lng", longitude);
        }
        frame.add("header", header);

        JsonObject parameter = new JsonObject();

        JsonObject iatParam = new JsonObject();
        JsonObject iatBlock = new JsonObject();
        iatBlock.addProperty("encoding", "utf8");
        iatBlock.addProperty("compress", "raw");
        iatBlock.addProperty("format", "json");
        iatParam.add("iat", iatBlock);
        iatParam.addProperty("vgap", 50);
        parameter.add("iat", iatParam);

        JsonObject nlpParam = new JsonObject();
        JsonObject nlpBlock = new JsonObject();
        nlpBlock.addProperty("encoding", "utf8");
        nlpBlock.addProperty("compress", "raw");
        nlpBlock.addProperty("format", "json");
        nlpParam.add("nlp", nlpBlock);
        nlpParam.addProperty("new_session", "true");
        nlpParam.addProperty("prompt", "");
        parameter.add("nlp", nlpParam);

        JsonObject ttsParam = new JsonObject();
        ttsParam.addProperty("vcn", "x5_lingxiaoyue_flow");
        ttsParam.addProperty("res_id", "");
        ttsParam.addProperty("res_gender", "");
        ttsParam.addProperty("speed", 50);
        ttsParam.addProperty("volume", 50);
        ttsParam.addProperty("pitch", 50);
        JsonObject ttsBlock = new JsonObject();
        ttsBlock.addProperty("encoding", "raw");
        ttsBlock.addProperty("sample_rate", 16000);
        ttsBlock.addProperty("channels", 1);
        ttsBlock.addProperty("bit_depth", 16);
        ttsBlock.addProperty("frame_size", 0);
        ttsParam.add("tts", ttsBlock);
        parameter.add("tts", ttsParam);

        frame.add("parameter", parameter);

        JsonObject payload = new JsonObject();
        JsonObject audioBlock = new JsonObject();
        audioBlock.addProperty("status", finalStatus);
        audioBlock.addProperty("audio", audioB64);
        audioBlock.addProperty("encoding", "raw");
        audioBlock.addProperty("sample_rate", 16000);
        audioBlock.addProperty("channels", 1);
        audioBlock.addProperty("bit_depth", 16);
        audioBlock.addProperty("frame_size", 0);
        payload.add("audio", audioBlock);
        frame.add("payload", payload);

        String json = Json.toJson(frame);
        socket.send(json);
        // Counted only after a successful hand-off to the socket, so early returns above leave the
        // first-frame status pending.
        frameSeq++;
    }

    public final void connect() {
        // Reached from the main thread (the service connection and disconnectAsync post it there)
        // and from resume. The signed URL embeds the current time, so every attempt signs again.
        try {
            String url = buildAuthUrl(WS_URL, API_KEY, API_SECRET);
            Logger.d(TAG, "APP_ID: " + APP_ID);
            Logger.d(TAG, "Auth URL: " + WS_URL);

            Request request = new Request.Builder().url(url).build();
            // The new socket is stored before the old one is cancelled, so the old socket's close
            // or failure callbacks fail the identity checks below and leave connected untouched.
            WebSocket previous = socket;
            socket = httpClient.newWebSocket(request, new WebSocketListener() {
                @Override
                public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
                    // Resets per-socket framing state so the first frame on this socket carries
                    // status 0. Recording starts only once the socket can take audio.
                    connected = true;
                    frameSeq = 0;
                    pendingAudio = null;
                    lastSendMs = 0;
                    notifyStateListener(new StateInfo(RecognitionState.RUNNING));
                    Logger.d(TAG, "WebSocket onOpen");
                    if (recording && recordService != null) {
                        recordService.startRecording();
                    }
                }

                @Override
                public void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
                    // Ignores callbacks from a socket that has already been replaced or dropped.
                    if (webSocket != socket) return;
                    connected = false;
                    Logger.d(TAG, "WebSocket onClosed: " + reason);
                }

                @Override
                public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
                    if (webSocket != socket) return;
                    Logger.e(TAG, "WebSocket onFailure: " + t.getMessage());
                    connected = false;
                    // Failure is reported to the error listener but no reconnect happens here;
                    // resume or disconnectAsync reopen the socket.
                    notifyErrorListener(new ErrorMsg(TAG, -6, t.getMessage()));
                }

                @Override
                public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                    // Text frames are ignored; messages are handled from binary frames.
                }

                @Override
                public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
                    super.onMessage(webSocket, bytes);
                    String msg = bytes.string(StandardCharsets.UTF_8);
                    Logger.d(TAG, "handleJsonMsg: " + msg);
                    handleJsonMsg(msg);
                }
            });
            if (previous != null) {
                previous.cancel();
            }
        } catch (Exception e) {
            notifyErrorListener(new ErrorMsg(TAG, -1, "Connect failed: " + e.getMessage()));
        }
    }

    /**
     * Runs the teardown on the audio thread so it follows queued frames. Each step swallows its
     * own error so the flag is still cleared. A reconnect is posted after 300 ms only if the
     * assistant is active both when the teardown runs and when the delay fires.
     */
    public final void disconnectAsync() {
        if (audioExecutor.isShutdown()) return;
        try {
            audioExecutor.execute(() -> {
                if (socket != null) {
                    try { sendAudioFrame(new byte[0], 0, 2); } catch (Exception ignored) {}
                    try { socket.close(1000, "user stopped TTS"); } catch (Exception ignored) {}
                    socket = null;
                }
                connected = false;
                if (active && !audioExecutor.isShutdown()) {
                    MainThreadHandler.getInstance().postDelayed(() -> {
                        if (active) {
                            connect();
                        }
                    }, 300);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Executor was shut down between check and execute
        }
    }

    /**
     * Adds a complete item under a fresh sid and notifies at once, without throttling.
     */
    private void addChatItem(int role, String msg) {
        AIChatListItem item = new AIChatListItem(UUID.randomUUID().toString(), role, msg);
        chatItems.add(item);
        if (chatListener != null) {
            chatListener.onResult(chatItems);
        }
    }

    /**
     * Searches from the newest item, since the streaming answer is normally last. The item is
     * replaced by a copy with the text appended and the playing flag kept. An unknown sid or empty
     * text changes nothing.
     */
    public final void appendChatItem(String sid, String text) {
        if (sid == null || TextUtils.isEmpty(text)) return;
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (sid.equals(chatItems.get(i).getSid())) {
                AIChatListItem item = chatItems.get(i);
                AIChatListItem newItem = new AIChatListItem(item.getSid(), item.getRole(), item.getMsg() + text);
                newItem.setPlaying(item.isPlaying());
                chatItems.set(i, newItem);
                throttleChatNotify();
                return;
            }
        }

    }

    /**
     * Overwrites the streamed text with the final buffered message and notifies at once, which
     * also resets the throttle clock.
     */
    private void replaceChatItem(String sid, String finalMsg) {
        if (sid == null || finalMsg == null) return;
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (sid.equals(chatItems.get(i).getSid())) {
                AIChatListItem item = chatItems.get(i);
                AIChatListItem newItem = new AIChatListItem(item.getSid(), item.getRole(), finalMsg);
                newItem.setPlaying(item.isPlaying());
                chatItems.set(i, newItem);
                notifyChatList();
                return;
            }
        }

    }

    /**
     * Recording the time here makes throttleChatNotify wait a full interval after any immediate
     * notification.
     */
    private void notifyChatList() {
        lastNotifyMs = System.currentTimeMillis();
        notifyScheduled = false;
        if (chatListener != null) {
            chatListener.onResult(chatItems);
        }
    }

    /**
     * Example: last notify at 1000 ms and now at 1030 ms is only 30 ms apart, so one notification
     * is posted for 1080 ms. Calls before it fires only update the list, because notifyScheduled
     * is set. A call at 1100 ms notifies at once.
     */
    private void throttleChatNotify() {
        long now = System.currentTimeMillis();
        if (now - lastNotifyMs >= NOTIFY_INTERVAL_MS) {
            lastNotifyMs = now;
            notifyScheduled = false;
            if (chatListener != null) {
                chatListener.onResult(chatItems);
            }
        } else if (!notifyScheduled) {
            notifyScheduled = true;
            MainThreadHandler.getInstance().postDelayed(() -> {
                notifyScheduled = false;
                lastNotifyMs = System.currentTimeMillis();
                if (chatListener != null) {
                    chatListener.onResult(chatItems);
                }
            }, NOTIFY_INTERVAL_MS - (now - lastNotifyMs));
        }
    }

    private void notifyStateListener(StateInfo stateInfo) {
        if (stateListener != null) {
            stateListener.onResult(stateInfo);
        }
    }

    /**
     * Touches only the newest assistant item. Starting marks it playing unless it already is;
     * stopping clears it only if it is playing. The listener gets the sid on the main thread.
     */
    private void updatePlayingState(boolean playing) {
        if (playing) {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                if (chatItems.get(i).getRole() == ROLE_ASSISTANT) {
                    AIChatListItem item = chatItems.get(i);
                    if (!item.isPlaying()) {
                        item.setPlaying(true);
                        final String sid = item.getSid();
                        MainThreadHandler.getInstance().post(() -> {
                            if (playingListener != null) {
                                playingListener.onResult(sid);
                            }
                        });
                    }
                    break;
                }
            }
        } else {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                if (chatItems.get(i).getRole() == ROLE_ASSISTANT && chatItems.get(i).isPlaying()) {
                    AIChatListItem item = chatItems.get(i);
                    item.setPlaying(false);
                    final String sid = item.getSid();
                    MainThreadHandler.getInstance().post(() -> {
                        if (playingListener != null) {
                            playingListener.onResult(sid);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Drops empty chunks and any chunk arriving after stop, interrupt or suppression. The first
     * chunk of a playback takes audio focus and starts the player; later chunks only write.
     */
    public final void playTtsAudio(byte[] audio) {
        if (audio == null || audio.length == 0 || !active || interrupted || suppressed) {
            return;
        }
        try {
            if (!ttsPlaying) {
                requestAudioFocus();
                if (!audioPlayer.start()) {
                    Logger.e(TAG, "Failed to start TTS AudioPlayer");
                    return;
                }
                ttsPlaying = true;
                updatePlayingState(true);
                Logger.d(TAG, "TTS AudioPlayer started");
            }
            // Writes in pieces no larger than the player's buffer. Example: a 4096-byte buffer and
            // 10000 bytes give 3 chunks, with the last one 10000 - 8192 = 1808 bytes. Audio
            // shorter than the buffer is written once.
            int mtu = audioPlayer.getBufferSize();
            int totalLength = audio.length;
            int chunkSize = Math.min(mtu, totalLength);
            int chunkCount = (chunkSize != 0) ? (totalLength % chunkSize == 0 ? (totalLength / chunkSize) : (1 + totalLength / chunkSize)) : 0;
            int iChunk = 0;
            int lastChunk = chunkCount - 1;
            int lastChunkSize = totalLength - (chunkSize * lastChunk);
            while (iChunk < chunkCount) {
                if (iChunk == lastChunk) {
                    audioPlayer.write(audio, iChunk * chunkSize, lastChunkSize);
                } else {
                    audioPlayer.write(audio, iChunk * chunkSize, chunkSize);
                }
                iChunk++;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error playing TTS audio: " + e.getMessage());
        }
    }

    @Override
    public final void stopTts() {
        if (ttsPlaying) {
            ttsPlaying = false;
            updatePlayingState(false);
            if (audioPlayer != null) {
                audioPlayer.stop();
                Logger.d(TAG, "TTS AudioPlayer stopped");
            }
            releaseAudioFocus();
        }
    }

    /**
     * A new request is built on each playback start. Losing focus, permanently or transiently,
     * stops playback, and resuming needs a new chunk.
     */
    public final void requestAudioFocus() {
        if (audioManager == null) return;
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setOnAudioFocusChangeListener(focusChange -> {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        stopTts();
                    }
                })
                .build();
        audioManager.requestAudioFocus(focusRequest);
    }

    public final void releaseAudioFocus() {
        // Clears the request so a second release does nothing.
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            focusRequest = null;
        }
    }

    /**
     * Concatenates every w string across text.ws[].cw[] in order. Any parse or shape error returns
     * an empty string.
     */
    public final String parseIatText(String json) {
        try {
            JsonObject obj = Json.fromJson(json, JsonObject.class);
            StringBuilder sb = new StringBuilder();
            if (obj.has("text") && obj.getAsJsonObject("text").has("ws")) {
                JsonArray wsArr = obj.getAsJsonObject("text").getAsJsonArray("ws");
                for (JsonElement el : wsArr) {
                    JsonObject ws = el.getAsJsonObject();
                    JsonArray cwArr = ws.getAsJsonArray("cw");
                    for (JsonElement cwEl : cwArr) {
                        sb.append(cwEl.getAsJsonObject().get("w").getAsString());
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns -1 when the field is absent or the JSON cannot be read; handleJsonMsg treats -1 as
     * no status.
     */
    public final int parseIatStatus(String json) {
        try {
            JsonObject obj = Json.fromJson(json, JsonObject.class);
            if (obj.has("status")) {
                return obj.get("status").getAsInt();
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * False whenever the service is not bound.
     */
    boolean isRecordMuted() {
        return recording && recordService != null && recordService.isMuted();
    }

    void notifyMuteListener(boolean mute) {
        if (muteListener != null) {
            muteListener.onResult(mute);
        }
    }

    private void notifyErrorListener(ErrorMsg err) {
        if (errorListener != null) {
            errorListener.onResult(err);
        }
    }

    /**
     * Runs on the socket thread. A non-zero header code is logged, reported only when not
     * interrupted, and ends handling. A payload is handled by the first matching key in this
     * order: iat, then nlp, then exactly one of the cbm, tts or event branches.
     */
    private void handleJsonMsg(String message) {
        try {
            JsonObject obj = Json.fromJson(message, JsonObject.class);

            if (obj.has("header") && obj.getAsJsonObject("header").has("code")) {
                int code = obj.getAsJsonObject("header").get("code").getAsInt();
                if (code != 0) {
                    Logger.e(TAG, "Server error: " + message);
                    if (!interrupted) {
                        notifyErrorListener(new ErrorMsg(TAG, code, obj.getAsJsonObject("header").get("message").getAsString()));
                    }
                    return;
                }
            }

            if (obj.has("payload")) {
                JsonObject payload = obj.getAsJsonObject("payload");

                if (payload.has("iat")) {
                    // Recognition text arrives base64-encoded and holds its own JSON, which is
                    // decoded before parsing.
                    String iatText64 = payload.getAsJsonObject("iat").get("text").getAsString();
                    String iatJson = new String(Base64.decode(iatText64, Base64.NO_WRAP), StandardCharsets.UTF_8);
                    String iatContent = parseIatText(iatJson);
                    Logger.d(TAG, "IAT (ASR): " + iatContent);

                    int status = parseIatStatus(iatJson);
                    Logger.d(TAG, "IAT (ASR) status: " + status);
                    // Voice commands are only checked when the IAT result carries no status
                    if (status == -1 && callback != null) {
                        VoiceAssistantTask task = CommandParser.getInstance().parse(iatContent);
                        if (task != null) {
                            task.setContent(iatContent);
                            Logger.i(TAG, "检测到语音指令: " + iatContent);
                            // A recognized command goes to the callback and is not added to the
                            // chat.
                            callback.onCommand(task);
                            return;
                        }
                    }

                    addChatItem(ROLE_USER, iatContent);
                    return;
                }

                if (payload.has("nlp")) {
                    String nlpText64 = payload.getAsJsonObject("nlp").get("text").getAsString();
                    String nlpContent = new String(Base64.decode(nlpText64, Base64.NO_WRAP), StandardCharsets.UTF_8);
                    // The buffer grows with every chunk; status 0 below restarts it from this
                    // chunk, and status 2 takes the whole buffer as the final answer.
                    nlpBuffer += nlpContent;
                    Logger.d(TAG, "NLP: " + nlpContent);

                    // Example: "Hel" with status 0, "lo" with status 1, then "" with status 2
                    // creates the item "Hel", appends "lo", and finally replaces it with the
                    // buffer "Hello".
                    int nlpStatus = payload.getAsJsonObject("nlp").has("status") ? payload.getAsJsonObject("nlp").get("status").getAsInt() : -1;
                    if (interrupted && nlpStatus != 0) {
                        // discard stale NLP after interrupt
                    } else if (nlpStatus == 0) {
                        // Status 0 starts a new answer: it lifts an earlier interrupt and opens a
                        // new assistant item.
                        interrupted = false;
                        nlpBuffer = nlpContent;
                        ttsEnded = false;
                        currentSid = UUID.randomUUID().toString();
                        AIChatListItem newItem = new AIChatListItem(currentSid, ROLE_ASSISTANT, nlpContent);
                        chatItems.add(newItem);
                        notifyChatList();
                    } else if (nlpStatus == 1) {
                        // A continuation with no open item, for example one arriving after a Bos
                        // event cleared it, starts its own item.
                        if (currentSid == null) {
                            currentSid = UUID.randomUUID().toString();
                            AIChatListItem newItem = new AIChatListItem(currentSid, ROLE_ASSISTANT, nlpContent);
                            chatItems.add(newItem);
                            notifyChatList();
                        } else {
                            appendChatItem(currentSid, nlpContent);
                        }
                    } else if (nlpStatus == 2) {
                        // Marks the text as ended so later TTS chunks play at once, then flushes
                        // held chunks to the TTS thread in their original order.
                        ttsEnded = true;
                        String fullMsg = nlpBuffer;
                        nlpBuffer = "";
                        if (currentSid != null) {
                            replaceChatItem(currentSid, fullMsg);
                            currentSid = null;
                        } else if (!TextUtils.isEmpty(fullMsg)) {
                            addChatItem(ROLE_ASSISTANT, fullMsg);
                        }
                        if (delayEnabled && !pendingTtsChunks.isEmpty()) {
                            List<byte[]> chunks = new ArrayList<>(pendingTtsChunks);
                            pendingTtsChunks.clear();
                            ttsExecutor.execute(() -> {
                                for (byte[] chunk : chunks) {
                                    playTtsAudio(chunk);
                                }
                            });
                        }
                    }
                } else if (payload.has("cbm_tool_pk")) {
                    String cbmText64 = payload.getAsJsonObject("cbm_tool_pk").get("text").getAsString();
                    byte[] cbmBytes = Base64.decode(cbmText64, Base64.NO_WRAP);
                    String cbmContent = new String(cbmBytes, StandardCharsets.UTF_8);
                    Logger.d(TAG, "cbm_tool_pk: " + cbmContent);
                } else if (payload.has("cbm_command")) {
                    String cbmText64 = payload.getAsJsonObject("cbm_command").get("text").getAsString();
                    byte[] cbmBytes = Base64.decode(cbmText64, Base64.NO_WRAP);
                    String cbmContent = new String(cbmBytes, StandardCharsets.UTF_8);
                    int status = payload.getAsJsonObject("cbm_command").get("status").getAsInt();

                    // Status 0 restarts the buffer. On status 2 the logged buffer does not yet
                    // include this last piece, which is appended after the log.
                    if (status == 0) {
                        commandBuffer = "";
                    } else if (status == 2) {
                        Logger.d(TAG, "cbm_command: " + commandBuffer);
                    }
                    commandBuffer += cbmContent;

                } else if (payload.has("cbm_llm")) {
                    String cbmText64 = payload.getAsJsonObject("cbm_llm").get("text").getAsString();
                    byte[] cbmBytes = Base64.decode(cbmText64, Base64.NO_WRAP);
                    String cbmContent = new String(cbmBytes, StandardCharsets.UTF_8);
                    int status = payload.getAsJsonObject("cbm_llm").get("status").getAsInt();

                    if (status == 0) {
                        llmBuffer = "";
                    } else if (status == 2) {
                        Logger.d(TAG, "cbm_llm: " + llmBuffer);
                    }
                    llmBuffer += cbmContent;

                    Logger.d(TAG, "cbm_llm: " + cbmContent + " status = " + status);
                } else if (payload.has("tts")) {
                    // Audio is ignored while interrupted. In delay mode, chunks wait until the nlp
                    // stream has ended; otherwise each is queued for playback.
                    if (!interrupted) {
                        JsonObject ttsObj = payload.getAsJsonObject("tts");
                        boolean ttsFinal = false;
                        if (ttsObj.has("audio")) {
                            String audioB64 = ttsObj.get("audio").getAsString();
                            if (!TextUtils.isEmpty(audioB64)) {
                                byte[] audioData = Base64.decode(audioB64, Base64.NO_WRAP);
                                if (delayEnabled && !ttsEnded) {
                                    pendingTtsChunks.add(audioData);
                                } else {
                                    ttsExecutor.execute(() -> playTtsAudio(audioData));
                                }
                            }
                        }
                        if (ttsObj.has("status") && ttsObj.get("status").getAsInt() == 2) {
                            ttsFinal = true;
                        }
                        // Finalizes the chat text only when the buffer still holds text, since nlp
                        // status 2 may already have done so. Held chunks are flushed first, and
                        // stopTts is queued after them on the same thread, so playback stops only
                        // after those writes.
                        if (ttsFinal) {
                            String fullMsg = nlpBuffer;
                            if (!TextUtils.isEmpty(fullMsg)) {
                                nlpBuffer = "";
                                if (currentSid != null) {
                                    replaceChatItem(currentSid, fullMsg);
                                    currentSid = null;
                                } else {
                                    addChatItem(ROLE_ASSISTANT, fullMsg);
                                }
                            }
                            if (delayEnabled && !pendingTtsChunks.isEmpty()) {
                                List<byte[]> chunks = new ArrayList<>(pendingTtsChunks);
                                pendingTtsChunks.clear();
                                ttsExecutor.execute(() -> {
                                    for (byte[] chunk : chunks) {
                                        playTtsAudio(chunk);
                                    }
                                });
                            }
                            ttsExecutor.execute(this::stopTts);
                        }
                    }
                } else if (payload.has("event")) {
                    // Event text is base64 of a small JSON object whose key names the
                    // voice-activity event.
                    String eventText64 = payload.getAsJsonObject("event").get("text").getAsString();
                    String eventJson = new String(Base64.decode(eventText64, Base64.NO_WRAP), StandardCharsets.UTF_8);
                    JsonObject eventObj = Json.fromJson(eventJson, JsonObject.class);
                    if (eventObj.has("key")) {
                        String key = eventObj.get("key").getAsString();
                        Logger.d(TAG, "VAD Event: " + key);
                        if ("Eos".equals(key)) {
                            eosSeen = true;
                        }
                        // Speech started again after an end of speech: drop the current answer
                        if ("Bos".equals(key) && eosSeen) {
                            interrupted = true;
                            nlpBuffer = "";
                            ttsEnded = false;
                            currentSid = null;
                            pendingTtsChunks.clear();
                            stopTts();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    /**
     * Signs a string of the host, the RFC 1123 GMT date and the GET request line with HMAC-SHA256
     * keyed by the secret. The signature goes, base64-encoded, into an authorization string that
     * is base64-encoded again. That string, the date and the host become query parameters.
     */
    private String buildAuthUrl(String wsUrl, String apiKey, String apiSecret) throws Exception {
        // The scheme is switched to https because java.net.URL and HttpUrl do not parse wss; it is
        // switched back when the URL is returned.
        URL url = new URL(wsUrl.replace("wss://", "https://"));

        // The US locale keeps the day and month names in English whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(Calendar.getInstance().getTime());

        String signatureOrigin = "host: " + url.getHost() + "\n"
                + "date: " + date + "\n"
                + "GET " + url.getPath() + " HTTP/1.1";

        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec spec = new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(spec);
        byte[] sigBytes = mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8));
        String signatureSha = Base64.encodeToString(sigBytes, Base64.NO_WRAP);

        String auth = String.format(
                "api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                apiKey, "hmac-sha256", "host date request-line", signatureSha);
        String authBase64 = Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        HttpUrl httpUrl = HttpUrl.parse(wsUrl.replace("wss://", "https://")).newBuilder()
                .addQueryParameter("authorization", authBase64)
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build();
        return httpUrl.toString().replace("https://", "wss://");
    }

}
