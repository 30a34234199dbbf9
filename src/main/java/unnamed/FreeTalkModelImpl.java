/*
 * Runs a live two-language conversation: it opens a signed WebSocket to a speech-recognition
 * endpoint, streams microphone audio from a bound AudioRecordService into it, parses the
 * recognition messages and sends each finished sentence to a Translator. startRTASR resets session
 * state, then on one background executor builds the URL, opens the socket, starts the tick timer
 * and starts the record service. Audio callbacks are queued on that same executor, so chunks,
 * pacing and the stop flush run strictly in order. The socket listener sets socketOpen and
 * recording, and audio that arrives before the socket opens waits in pendingAudio. stopRTASR sends
 * a last frame and closes the socket one frame interval later, and results, volume, errors and
 * recording state leave through four optional Callback listeners.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.selviro.ai.R;
import com.selviro.ai.constant.Key;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * RTASR自由对话模型实现：录音 + 实时语音识别 + 机器翻译。
 * <p>
 * 工作原理：
 * 1. startRTASR() 请求焦点 → 建立 WebSocket → 开始录音。
 * 2. 录音回调发送音频数据到 WebSocket，同时每 1 秒累计计时。
 * 3. 服务端返回识别结果（带 sub_end 标记），达到句尾则触发翻译。
 * 4. 通过 Callback 把识别/翻译的数据回调给监听者。
 */
public class FreeTalkModelImpl implements RtasrModel {
    public static final String TAG = "FreeTalkModelImplIfApi";
    // 音频帧参数：1280 字节 ≈ 40ms (16kHz, 16bit)
    public static final int FRAME_SIZE = 1280;
    /**
     * The least gap sendFrame keeps between continuation frames. Together with FRAME_SIZE it feeds
     * audio at about the rate it is recorded.
     */
    public static final int FRAME_INTERVAL_MS = 40;
    /**
     * These values go into each frame's data.status. STATUS_LAST also marks a finished sentence as
     * the tranState handed to emitRecognition.
     */
    public static final int STATUS_FIRST = 0;
    public static final int STATUS_CONTINUE = 1;
    public static final int STATUS_LAST = 2;

    // 语言代码映射表：有些语言代码不同，需要映射
    public static final Map<String, String> LANGUAGE_MAP = new HashMap<>();

    static {
        // Filled once when the class loads, before any instance calls toRtasrLanguage.
        initLanguageMap();
    }

    // HTTP 和 WebSocket 通信
    public final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Assigned on the executor thread in startRTASR and cleared on the main thread after
     * stopRTASR's delay. Every send path checks it for null first.
     */
    public WebSocket socket;
    // 录音服务相关
    public boolean serviceBound = false;
    public AudioRecordService recordService;
    public final ServiceConnection serviceConnection = new RecordServiceConnection();
    // 状态变量
    public long lastSendTime = 0L; // 上一帧音频的发送时间，用于控制发送间隔
    public volatile boolean recording = false; // 识别会话是否进行中
    public volatile boolean firstFrameSent = false; // 首帧是否已发送
    public volatile boolean socketOpen = false; // WebSocket 是否已打开，可以接收音频帧
    /**
     * Holds carry-over bytes. After a normal slice it is shorter than FRAME_SIZE, but while the
     * socket is not yet open every chunk is appended here, whatever its length.
     */
    public byte[] pendingAudio; // 不足一帧时缓存剩余数据
    public volatile boolean stopping = false; // 为 true 时忽略录音数据
    public String utteranceId; // 当前识别的句子 ID，句尾后重置
    public String sessionId; // 服务端返回的 sid
    public String tag;
    // 对话双方的语言
    public String language;
    public String tranLanguage;
    public final Context context;
    public final Translator translator; // 机器翻译
    public final ExecutorService executor; // 后台执行器
    /**
     * Replaced on every startTimer. elapsedTime is written only by its tick task and by stopRTASR,
     * which sets it to zero.
     */
    public ScheduledExecutorService timer; // 每秒计时器
    public long elapsedTime; // 累计计时时长
    public long lastTickTime; // 上次计时的时间点
    // --- 监听器回调 ---
    public Callback<RTASRData> resultListener;
    public Callback<Double> volumeListener;
    public Callback<ErrorMsg> errorListener;
    public Callback<Boolean> recordingListener;

    /**
     * Takes the context from AppContextProvider. The single-thread executor serializes socket
     * setup, audio sending and the stop sequence, and only release shuts it down.
     */
    public FreeTalkModelImpl() {
        this.context = AppContextProvider.getContext();
        this.translator = new TranslateModelImpl();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Entries override toRtasrLanguage's default of keeping the part before the first hyphen.
     * Without them, zh-HK would become zh and yue-HK would become yue.
     */
    public static void initLanguageMap() {
        LANGUAGE_MAP.put("zh-CN", "cn");
        LANGUAGE_MAP.put("wuu-CN", "cn");
        LANGUAGE_MAP.put("zh-CN-shandong", "cn");
        LANGUAGE_MAP.put("zh-CN-sichuan", "cn");
        LANGUAGE_MAP.put("zh-TW", "zh-TW");
        LANGUAGE_MAP.put("zh-HK", "zh-TW");
        LANGUAGE_MAP.put("yue-HK", "cn_cantonese");
        LANGUAGE_MAP.put("yue-CN", "cn_cantonese");
        LANGUAGE_MAP.put("kk-KZ", "kka");
    }

    /**
     * 把语言码映射为简短代码（如 zh-CN → cn），用于翻译。
     */
    public final String toRtasrLanguage(String code) {
        // Null or empty input returns null. In emitRecognition a null source skips the
        // same-language shortcut and still goes to the translator.
        if (TextUtils.isEmpty(code)) return null;
        String mapped = LANGUAGE_MAP.get(code);
        if (mapped == null) {
            // A code with no hyphen, such as fr, comes back unchanged because split then returns
            // the whole string.
            mapped = code.split("-")[0]; // 默认从语言代码中提取主体，例如 en-US → en
        }
        Logger.d(TAG, "language code: " + code + " -> " + mapped);
        return mapped;
    }

    /**
     * 生成带签名的 WebSocket URL，语音平台会要求校验 API key 和签名。
     *
     * @throws Exception 任一步失败则抛出异常
     */
    public final String buildSignedUrl(String baseUrl, String apiKey, String apiSecret) throws Exception {
        // URL is used only to read the host and the path, so ws and wss are first rewritten to
        // https for it to parse.
        URL url = new URL(toHttpsUrl(baseUrl));
        // Produces an RFC 1123 style time in GMT. Locale.US keeps the day and month names in
        // English whatever the device locale is. The same string is both signed and sent as the
        // date parameter, so the two always match.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String rfcTime = dateFormat.format(Calendar.getInstance().getTime());
        String signatureOrigin = "host: " + url.getHost() + "\n" +
                "date: " + rfcTime + "\n" +
                "GET " + url.getPath() + " HTTP/1.1";
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec keySpec = new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(keySpec);
        byte[] signatureHash = mac.doFinal(signatureOrigin.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps line breaks out of the base64 output, so it stays a single token inside
        // the header string and the query.
        String signature = Base64.encodeToString(signatureHash, Base64.NO_WRAP);
        String authHeaderBase = "api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"";
        // The headers value names, in order, the three signed lines above. Changing the signed
        // text means changing this list as well.
        String authHeader = String.format(authHeaderBase, apiKey, "hmac-sha256", "host date request-line", signature);
        String authBase64 = Base64.encodeToString(authHeader.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // HttpUrl.parse returns null for input it cannot parse. That becomes an exception, which
        // startRTASR catches and reports.
        HttpUrl httpUrl = HttpUrl.parse(toHttpsUrl(baseUrl));
        if (httpUrl == null) {
            throw new Exception("Invalid base URL");
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        // addQueryParameter percent-encodes each value, so the base64 '+', '/' and '=' and the
        // spaces and commas of the date survive in the query.
        urlBuilder.addQueryParameter("authorization", authBase64);
        urlBuilder.addQueryParameter("date", rfcTime);
        urlBuilder.addQueryParameter("host", url.getHost());
        HttpUrl finalHttpUrl = urlBuilder.build();
        // Only the https prefix is swapped back to wss. The query built above is left as it is.
        return finalHttpUrl.toString().replace("https://", "wss://");
    }

    private static String toHttpsUrl(String wsUrl) {
        return wsUrl.replace("wss://", "https://").replace("ws://", "https://");
    }

    /**
     * 解析 WebSocket onMessage 回来的 JSON，拆出识别文字和语言信息。
     */
    public final void parseMessage(String jsonStr) {
        Logger.d(TAG, "handleJsonMsg: " + jsonStr);
        try {
            JsonObject json = Json.fromJson(jsonStr, JsonObject.class);
            // A message without a code field throws here. The catch below only logs it, and no
            // error callback fires.
            int code = json.get("code").getAsInt();
            // sid is stored even from error replies, because this happens before the code check.
            if (json.has("sid")) {
                sessionId = json.get("sid").getAsString();
            }
            // A non-zero code goes to the error listener and ends processing of this message.
            // Socket and session flags are left as they are.
            if (code != 0) {
                String message = json.has("message") ? json.get("message").getAsString() : "unknown error";
                Logger.e(TAG, "RTASR Error code: " + code + ", message: " + message);
                notifyError(new ErrorMsg(TAG, code, message));
                return;
            }
            if (!json.has("data")) {
                return;
            }
            JsonObject dataObj = json.getAsJsonObject("data");
            if (!dataObj.has("result")) {
                return;
            }
            JsonObject resultObj = dataObj.getAsJsonObject("result");
            String data = extractText(resultObj);
            // A result with no words is dropped before utteranceId is touched. Even with sub_end
            // set, such a result neither opens nor closes a sentence.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            // If sub_end is missing, this call fails, and the catch below logs the message and
            // drops it.
            boolean subEnd = resultObj.get("sub_end").getAsBoolean();
            int ret = subEnd ? STATUS_LAST : STATUS_CONTINUE;
            // 服务端通过 sub_end 标记句子是否结束，未结束前保持同一个 id
            if (ret == STATUS_CONTINUE) {
                if (utteranceId == null) {
                    utteranceId = UUID.randomUUID().toString();
                }
            } else {
                if (utteranceId == null) {
                    utteranceId = UUID.randomUUID().toString();
                }
            }
            // The id is captured before the reset so the final result still carries it. For
            // example, partial, partial, final all share id X, and the next partial gets a new id.
            String id = utteranceId;
            if (subEnd) {
                // 句尾，下一个句子将生成新的 id
                utteranceId = null;
            }
            // Only the first language tag found among the words is used for the speaker choice.
            String detectedLang = extractDetectedLanguage(resultObj);
            emitRecognition(id, data, detectedLang, ret);
        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    /**
     * 识别后的 UI 回调逻辑：确定是哪个说话人 + 调用翻译。
     */
    public final void emitRecognition(String id, String text, String detectedLang, int tranState) {
        // Both session languages must resolve among LanguageHelper's available languages, or the
        // result is dropped without any callback.
        LanguageEntry sourceLang = LanguageHelper.findLanguage(language, LanguageHelper.getAvailableLanguages());
        LanguageEntry targetLang = LanguageHelper.findLanguage(tranLanguage, LanguageHelper.getAvailableLanguages());
        if (sourceLang == null || targetLang == null) {
            return;
        }
        // 说话人判定：服务端可能返回带有语言范围信息，可以据此推测该说话人的语言
        if (!TextUtils.isEmpty(detectedLang) && detectedLang.contains(targetLang.getCode())) {
            // For B the spoken language is tranLanguage and the target is language, the reverse of
            // speaker A's record.
            RTASRData b = new RTASRData(Role.B.name(), id, tranState, tranLanguage, text, 0,
                    language, "");
            notifyResult(b);
            // Partial results are delivered untranslated. Only STATUS_LAST results go on to
            // translation.
            if (tranState != STATUS_LAST) return; // 中间结果不翻译
            // 检查源语言和目标语言是否相同，相同则跳过翻译，直接拷贝结果的 text 给 transData
            String src = toRtasrLanguage(tranLanguage);
            String dst = toRtasrLanguage(language);
            // When both short codes match and are not "zh", no translation is made. The recognized
            // text moves to transData, data is emptied and the state becomes 2, which equals
            // STATUS_LAST.
            if (src != null && src.equals(dst) && !src.equals("zh")) {
                b.setTranState(2);
                b.setTransData(b.getData());
                b.setData("");
                notifyResult(b);
                return;
            }
            // The same RTASRData object is changed and sent a second time. Listeners first get it
            // with the text in data, and later with the translation in transData and data emptied.
            // A null reply leaves only the first delivery.
            translator.translate(id, src, dst, text, tranData -> {
                if (tranData != null) {
                    b.setTranState(2);
                    b.setTransData(tranData.getOutText());
                    b.setData("");
                    notifyResult(b);
                }
            });
        } else {
            // Speaker A speaks language, and the text is translated into tranLanguage.
            RTASRData a = new RTASRData(Role.A.name(), id, tranState, language, text, 0,
                    tranLanguage, "");
            notifyResult(a);
            if (tranState != STATUS_LAST) return;
            String src = toRtasrLanguage(language);
            String dst = toRtasrLanguage(tranLanguage);
            if (src != null && src.equals(dst) && !src.equals("zh")) {
                a.setTranState(2);
                a.setTransData(a.getData());
                a.setData("");
                notifyResult(a);
                return;
            }
            translator.translate(id, src, dst, text, tranData -> {
                if (tranData != null) {
                    a.setTranState(2);
                    a.setTransData(tranData.getOutText());
                    a.setData("");
                    notifyResult(a);
                }
            });
        }
    }

    /**
     * Walks the ws entries and then their cw entries, and returns the first language value it
     * finds, or null if none has one.
     */
    public final String extractDetectedLanguage(JsonObject resultObj) {
        if (!resultObj.has("ws")) {
            return null;
        }
        JsonArray wsArray = resultObj.getAsJsonArray("ws");
        for (JsonElement wsElement : wsArray) {
            JsonObject wsObj = wsElement.getAsJsonObject();
            if (!wsObj.has("cw")) continue;
            JsonArray cwArray = wsObj.getAsJsonArray("cw");
            for (JsonElement cwElement : cwArray) {
                JsonObject cwObj = cwElement.getAsJsonObject();
                if (cwObj.has("language")) {
                    return cwObj.get("language").getAsString();
                }
            }
        }
        return null;
    }

    /**
     * 把结构化 JSON 中的 words 拼接成可读文本。
     */
    public final String extractText(JsonObject resultObj) {
        // Joins every w value in order with no separator; words "Hel" and "lo" give "Hello".
        // Without ws the result is empty, which parseMessage treats as nothing to report.
        StringBuilder sb = new StringBuilder();
        if (resultObj.has("ws")) {
            JsonArray wsArray = resultObj.getAsJsonArray("ws");
            for (JsonElement wsElement : wsArray) {
                JsonObject wsObj = wsElement.getAsJsonObject();
                if (wsObj.has("cw")) {
                    JsonArray cwArray = wsObj.getAsJsonArray("cw");
                    for (JsonElement cwElement : cwArray) {
                        JsonObject cwObj = cwElement.getAsJsonObject();
                        if (cwObj.has("w")) {
                            sb.append(cwObj.get("w").getAsString());
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 确保音频以恒定帧大小（FRAME_SIZE）且有适当间隔（FRAME_INTERVAL_MS）发送，避免发送太快、字节数太少导致服务端拒绝。
     * STATUS_LAST 表示音频结束，会把剩余内容一次性发完并发送尾帧。
     */
    public final synchronized void sendAudioChunk(byte[] audio, int size, int status) {
        // Audio is thrown away, not buffered, when there is no socket or the session is not
        // running. synchronized keeps each call's pendingAudio and firstFrameSent updates
        // together.
        if (socket == null || !recording) return;
        byte[] buffer;
        // 把缓存的未发送数据与新数据拼接
        if (pendingAudio != null && pendingAudio.length > 0) {
            buffer = new byte[pendingAudio.length + size];
            System.arraycopy(pendingAudio, 0, buffer, 0, pendingAudio.length);
            System.arraycopy(audio, 0, buffer, pendingAudio.length, size);
        } else {
            buffer = new byte[size];
            System.arraycopy(audio, 0, buffer, 0, size);
        }
        // Before onOpen nothing is sent, and the buffer keeps growing with each chunk until the
        // socket opens.
        if (!socketOpen) {
            pendingAudio = buffer;
            return;
        }
        if (status == STATUS_LAST) {
            // 结束时立即发送所有残留
            if (!firstFrameSent) {
                // 第一帧前分片不足情况，取最多可发的字节数，并发送第一帧
                int firstFrameEnd = Math.min(buffer.length, FRAME_SIZE);
                sendFirstFrame(socket, buffer, firstFrameEnd);
                // 剩余部分作为尾帧
                if (buffer.length > firstFrameEnd) {
                    byte[] tail = new byte[buffer.length - firstFrameEnd];
                    System.arraycopy(buffer, firstFrameEnd, tail, 0, tail.length);
                    sendFrame(tail, tail.length, STATUS_LAST);
                } else {
                    sendFrame(new byte[0], 0, STATUS_LAST);
                }
            } else {
                // The whole remainder, which may be longer than FRAME_SIZE, goes out as one last
                // frame.
                sendFrame(buffer, buffer.length, STATUS_LAST);
            }
            pendingAudio = null;
            return;
        }
        // 正常情况：按照固定帧大小分片发送
        int total = buffer.length;
        int offset = 0;
        // Example: 1000 leftover bytes plus 2000 new bytes make 3000. Two 1280-byte frames are
        // sent, the first of them as the session's first frame if none was sent yet, and 440 bytes
        // are kept.
        while (offset + FRAME_SIZE <= total) {
            byte[] frame = new byte[FRAME_SIZE];
            System.arraycopy(buffer, offset, frame, 0, FRAME_SIZE);
            if (!firstFrameSent) {
                sendFirstFrame(socket, frame, FRAME_SIZE);
            } else {
                sendFrame(frame, FRAME_SIZE, STATUS_CONTINUE);
            }
            offset += FRAME_SIZE;
        }
        // 不足一帧的剩余部分缓存
        if (offset < total) {
            int remain = total - offset;
            pendingAudio = new byte[remain];
            System.arraycopy(buffer, offset, pendingAudio, 0, remain);
        } else {
            pendingAudio = null;
        }
    }

    /**
     * Listener methods run on the caller's thread. For recognition results and socket failures
     * that is the WebSocket callback thread.
     */
    private void notifyError(ErrorMsg message) {
        if (errorListener != null) {
            errorListener.onResult(message);
        }
    }

    private void notifyResult(RTASRData message) {
        Logger.d(TAG, "notifyRTASRData " + message);
        if (resultListener != null) {
            resultListener.onResult(message);
        }
    }

    private void notifyRecording(boolean isRecording) {
        if (recordingListener != null) {
            recordingListener.onResult(isRecording);
        }
    }

    /**
     * bindService is asynchronous, so on a first start serviceBound is still false here. Recording
     * then begins in onServiceConnected, because recording is already true. The immediate start
     * covers a service that was already bound.
     */
    private void startAudioService() {
        Intent serviceIntent = new Intent(context, AudioRecordService.class);
        context.startService(serviceIntent); // 启动 Service，让其在后台存活
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); // 绑定以访问控制方法
        if (serviceBound && recordService != null) {
            // 服务已绑定时立即开始录音
            recordService.startRecording();
        }
    }

    /**
     * Any previous timer is shut down first, so only one tick task counts. lastTickTime must be
     * set before this call, because the first tick runs at once.
     */
    private void startTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        timer = Executors.newScheduledThreadPool(1);
        // 每秒把距上次计时的时长累加到 elapsedTime
        timer.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            // Each tick adds the real gap since the previous tick, so a late tick still counts the
            // full time. Ticks at 0, 1003 and 2010 ms add 1003 and then 1007.
            elapsedTime += now - lastTickTime;
            lastTickTime = now;
        }, 0L, 1L, TimeUnit.SECONDS);
    }

    /**
     * shutdown lets a running tick finish but schedules no more. The reference is kept, so
     * startTimer replaces it later.
     */
    private void stopTimer() {
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
    }

    /**
     * 第一次发送音频的包头，包含语言参数和编码方式等元信息。
     */
    public final void sendFirstFrame(WebSocket sock, byte[] chunk, int size) {
        // Sends common and business settings together with up to size bytes of audio as
        // STATUS_FIRST. It then sets firstFrameSent, so later frames go through sendFrame. Unlike
        // sendFrame it neither paces nor checks socketOpen; its caller sendAudioChunk has already
        // checked socketOpen.
        if (sock == null) return;
        // 首帧需要携带 common/business 信息（语言映射等）
        JsonObject common = new JsonObject();
        common.addProperty("app_id", Key.getIflyAppIdCurrent(true));
        JsonObject businessArgs = new JsonObject();
        businessArgs.addProperty("aue", "raw");
        businessArgs.addProperty("language", "msft");
        businessArgs.addProperty("domain", "ist_mul_msft");
        businessArgs.addProperty("accent", "mandarin");
        // Lists both session languages separated by a comma, e.g. "zh-CN,en-US".
        businessArgs.addProperty("language_name", language + "," + tranLanguage);
        businessArgs.addProperty("dwa", "wpgs");
        businessArgs.addProperty("eos", 3000000);
        businessArgs.addProperty("rate", "16000");
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("status", STATUS_FIRST);
        // A null or empty chunk still sends an audio field, as an empty string.
        if (chunk != null && size > 0) {
            dataObj.addProperty("audio", Base64.encodeToString(chunk, 0, size, Base64.NO_WRAP));
        } else {
            dataObj.addProperty("audio", "");
        }
        JsonObject payload = new JsonObject();
        payload.add("common", common);
        payload.add("business", businessArgs);
        payload.add("data", dataObj);
        String json = Json.toJson(payload);
        Logger.d(TAG, "sendFirstFrame: " + json);
        sock.send(json);
        firstFrameSent = true;
    }

    /**
     * 控制帧发送流程：限制发送速度、编码、写入 socket。
     */
    public final void sendFrame(byte[] chunk, int size, int status) {
        // A frame is dropped without notice when the socket is missing or not open.
        if (socket == null) return;
        if (!socketOpen) return;
        long now = System.currentTimeMillis();
        long elapsed = now - lastSendTime;
        // If the previous frame left less than FRAME_INTERVAL_MS ago, this sleeps for the
        // difference on the executor thread, which delays all queued chunks; 15 ms since the last
        // send means a 25 ms sleep. An interrupt only ends the sleep early.
        if (elapsed < FRAME_INTERVAL_MS && status != STATUS_FIRST) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS - elapsed);
            } catch (InterruptedException ignored) {
            }
        }
        // Taken after the sleep, so the next gap is measured from the actual send.
        lastSendTime = System.currentTimeMillis();
        JsonObject dataObj = new JsonObject();
        dataObj.addProperty("status", status);
        dataObj.addProperty("audio", Base64.encodeToString(chunk, 0, size, Base64.NO_WRAP));
        JsonObject jsonPayload = new JsonObject();
        jsonPayload.add("data", dataObj);
        String json = Json.toJson(jsonPayload);
        // Checked again because the socket may have closed or failed during the sleep.
        if (socket != null && socketOpen) {
            socket.send(json);
        }
    }

    @Override
    public void release() {
        stopRTASR();
        stopTimer();
        // Queued after any pending start task, which may still bind before onServiceConnected runs.
        if (!executor.isShutdown()) {
            executor.execute(() -> {
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    // The session never reached startAudioService.
                }
                serviceBound = false;
                Intent serviceIntent = new Intent(context, AudioRecordService.class);
                context.stopService(serviceIntent);
            });
        }
        executor.shutdown();
        resultListener = null;
        AudioFocusHelper.abandonFocus(context);
    }

    @Override
    public boolean isRecording() {
        // True only while the bound service itself reports recording. The session flag recording
        // is not consulted here.
        return serviceBound && recordService != null && recordService.isRecording();
    }

    @Override
    public void stopRTASR() {
        if (executor != null && !executor.isShutdown()) {
            executor.execute(() -> {
                stopping = true;
                stopTimer();
                elapsedTime = 0;
                if (serviceBound && recordService != null) {
                    recordService.stopRecording();
                }
                // An empty STATUS_LAST chunk sends only what is buffered. If recording is already
                // false, for example after a socket failure, nothing is sent.
                sendAudioChunk(new byte[0], 0, STATUS_LAST);
                MainThreadHandler.getInstance().postDelayed(() -> {
                    recording = false;
                    socketOpen = false;
                    utteranceId = null;
                    if (socket != null) {
                        socket.close(1000, "finished");
                        socket = null;
                    }
                }, FRAME_INTERVAL_MS);
            });
        }
    }

    @Override
    public synchronized void startRTASR(String tag, String language, String tranLanguage) {
        // recording is set synchronously here, so a repeat call is ignored even before the
        // background setup has finished.
        if (recording) return;
        AudioFocusHelper.requestFocus(context);
        this.tag = tag;
        this.language = language;
        this.tranLanguage = tranLanguage;
        recording = true;
        // Every per-session value is reset, so leftover audio, ids or send timing from an earlier
        // session cannot carry into this one.
        stopping = false;
        pendingAudio = null;
        lastSendTime = 0;
        utteranceId = null;
        firstFrameSent = false;
        socketOpen = false;
        Logger.d(TAG, "startRTASR: " + tag + ", lang: " + language + ", tran: " + tranLanguage);
        executor.execute(() -> {
            try {
                String appId = Key.getIflyApiKey();
                String apiSecret = Key.getIflyApiSecret();
                String baseUrl = "wss://" + ServerHost.getHost() + "/v2/ist";
                String wsUrl = buildSignedUrl(baseUrl, appId, apiSecret);
                Request request = new Request.Builder().url(wsUrl).build();
                // newWebSocket returns at once. onOpen arrives later on OkHttp's thread, and only
                // then can audio frames be sent.
                socket = httpClient.newWebSocket(request, new SocketListener());
                lastTickTime = System.currentTimeMillis(); // 记录计时起点
                startTimer();
                startAudioService();
            } catch (Exception e) {
                Logger.e(TAG, "startRTASR error: " + e.getMessage());
                recording = false;
                notifyError(new ErrorMsg(TAG, -1, e.getMessage()));
            }
        });
    }

    @Override
    public void setResultListener(Callback<RTASRData> listener) {
        resultListener = listener;
    }

    @Override
    public void setVolumeListener(Callback<Double> listener) {
        volumeListener = listener;
    }

    @Override
    public void setErrorListener(Callback<ErrorMsg> listener) {
        errorListener = listener;
    }

    @Override
    public void setRecordingListener(Callback<Boolean> listener) {
        recordingListener = listener;
    }

    /**
     * Ties the record service to this session. On connect it shows the notification, installs
     * RecordCallback and starts recording if a session is running. On disconnect it only drops the
     * references.
     */
    public class RecordServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioRecordService.RecordServiceBinder serviceBinder = (AudioRecordService.RecordServiceBinder) binder;
            recordService = serviceBinder.getService();
            serviceBound = true;
            recordService.showNotification(context.getString(R.string.ysai_ai_free_talk),
                    context.getString(R.string.ysai_recording_recognition), null);
            recordService.setRecordStateListener(new RecordCallback());
            if (recording) {
                recordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            recordService = null;
        }

        /**
         * Carries service events to the volume and recording listeners and feeds captured audio
         * into the send path.
         */
        public class RecordCallback implements AudioRecordService.RecordStateListener {
            @Override
            public void onVolumeChanged(double volume) {
                if (volumeListener != null) {
                    volumeListener.onResult(volume);
                }
            }

            @Override
            public void onRecordingChanged(boolean recording) {
                notifyRecording(recording);
            }

            @Override
            public void onAudioData(byte[] data, int size) {
                // Checks the outer session flags. The copy keeps the queued task apart from the
                // array the service passed in. Sending is queued on the executor, so the recording
                // callback never waits for pacing and stays in order with the stop sequence.
                if (!recording || stopping) return;
                byte[] audio = new byte[size];
                System.arraycopy(data, 0, audio, 0, size);
                if (executor != null && !executor.isShutdown()) {
                    executor.execute(() -> {
                        if (stopping) return;
                        sendAudioChunk(audio, size, STATUS_CONTINUE);
                    });
                }
            }
        }
    }

    /**
     * OkHttp calls these methods on its own thread. They update the volatile flags that the
     * executor thread reads.
     */
    public class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Logger.d(TAG, "WebSocket onOpen");
            // From here on sendAudioChunk sends frames, and anything buffered in pendingAudio goes
            // out with the next chunk.
            socketOpen = true;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            parseMessage(text);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Clearing the flags drops later audio and lets startRTASR run again. The socket field
            // stays set until stopRTASR clears it.
            Logger.e(TAG, "WebSocket failure: " + t.getMessage());
            recording = false;
            socketOpen = false;
            notifyError(new ErrorMsg(TAG, -6, t.getMessage()));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Logger.d(TAG, "WebSocket onClosing: " + reason);
            // Answers the server's close with the normal code 1000 to finish the closing
            // handshake.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Logger.d(TAG, "WebSocket onClosed: " + reason);
            // A close from the server also ends the session, so a new startRTASR call is accepted.
            recording = false;
            socketOpen = false;
        }
    }
}
