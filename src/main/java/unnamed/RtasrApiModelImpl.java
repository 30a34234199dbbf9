/*
 * Streams PCM audio to a real-time speech recognition server over a WebSocket and turns its JSON
 * replies into RTASRData results, which are optionally translated. start() signs a URL and opens
 * the socket on the single-thread executor, then starts a one-second duration timer and either the
 * bound recording service or the external-audio service. Audio arrives through RecordCallback or
 * feedExternalAudio. It is buffered until RtasrSocketListener sets audioReady, then sendAudioFrame
 * cuts it into fixed frames, and the first frame carries the business parameters. Server messages
 * come back through the listener into handleJsonMsg. cancel() queues the closing frame and closes
 * the socket shortly after; stop() also shuts the executor down, after which cancel,
 * feedExternalAudio and recorder audio return without queuing work.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;
import android.util.Base64;

import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;
import com.selviro.ai.service.DeviceRecordLiveService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/**
 * 讯飞实时语音识别
 */
public class RtasrApiModelImpl implements AsrModel {

    /**
     * Used both as the log tag and as the source of every ErrorMsg raised here and in
     * RtasrSocketListener.
     */
    public static final String TAG = "RTASRModelImplIfApi";
    public static final int CHUNK_SIZE = 1280; // 40ms音频
    /**
     * Minimum gap that sendRawAudio keeps between consecutive sends, and also the delay cancel
     * waits before closing the socket.
     */
    public static final int FRAME_INTERVAL_MS = 40;

    // 语言映射表
    public static final Map<String, String> LANGUAGE_MAP = new HashMap<>();

    static {
        // Filled once when the class loads, before any instance can call mapLanguageCode.
        initLanguageMap();
    }

    /**
     * One connection object per model, so the same instance passed to bindService can later be
     * handed to unbindService.
     */
    private final ServiceConnection serviceConnection = new RecordConnection(this);
    private final OkHttpClient httpClient = new OkHttpClient();
    private AsrModel.Callback2<RTASRData> resultCallback;
    /**
     * Package-private so RecordCallback can forward volume readings directly.
     */
    AsrModel.Callback2<Double> volumeCallback;
    private AsrModel.Callback2<ErrorMsg> errorCallback;
    private AsrModel.Callback2<Long> durationCallback;
    /**
     * Also read by RecordConnection to fetch notification strings.
     */
    final Context context;
    private String language;
    private String tranLanguage;
    /**
     * PCM file written during a session and converted by saveAsAac; setCachePath replaces it.
     */
    private String cachePath = AppContextProvider.getContext().getCacheDir() + File.separator + "temp_record_audio.pcm";
    private String tag;
    private ScheduledExecutorService timerExecutor;
    private boolean translate;
    /**
     * Set and cleared by RecordConnection; startServices and stopServices read it to decide
     * whether recording can start and whether the service must be unbound.
     */
    boolean bound = false;
    AudioRecordService audioService;
    /**
     * elapsedTime accumulates milliseconds across pause and resume, lastTickTime is the wall-clock
     * point each timer tick measures from, and duration is the copy returned by getDuration.
     */
    private long duration;
    private long elapsedTime;
    private long lastTickTime;
    /**
     * Last finished sentence; RtasrSocketListener delivers it again when the socket closes.
     */
    RTASRData lastResult;
    /**
     * When true, audio comes from feedExternalAudio while the device service runs instead of the
     * bound recorder, and start opens the PCM file itself.
     */
    private boolean externalAudio;
    private OutputStream pcmStream;
    /**
     * A single thread keeps connection setup, framing, cancel and AAC conversion in submission
     * order.
     */
    final ExecutorService executor;
    private final Translator translator;

    private WebSocket webSocket;
    /**
     * Volatile because the socket listener, the recorder callback and the main-thread handler read
     * and write these flags from their own threads.
     */
    volatile boolean running;
    volatile boolean paused;
    /**
     * Last sid seen from the server; a message without sid keeps the previous value.
     */
    private String sessionId;
    /**
     * Zero after start, so the first raw frame of a session is never delayed.
     */
    private long lastFrameTime = 0;

    // 音频缓存相关
    private byte[] audioBuffer;
    /**
     * Decides whether the next chunk goes out as the parameter-bearing first frame; start resets
     * it.
     */
    private volatile boolean firstFrameSent = false;
    /**
     * Only RtasrSocketListener.onOpen sets it true, and until then sendAudioFrame only accumulates
     * audio.
     */
    volatile boolean audioReady = false; // 控制是否可以发送音频数据
    /**
     * Read only when the first frame is built, so a change during a session applies from the next
     * start.
     */
    private boolean speakerDiarization;

    // 标识当前识别中的句子，从新句子开始时标一个随机数，下一句重新标
    private String utteranceId = null;

    /**
     * Takes the application context from AppContextProvider rather than from a caller, and creates
     * the executor once per instance.
     */
    public RtasrApiModelImpl() {
        this.context = AppContextProvider.getContext();
        this.translator = new TranslateModelImpl();
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 处理服务端返回的JSON消息
     */
    public final void handleJsonMsg(String msg) {
        Logger.d(TAG, "handleJsonMsg: " + msg);
        try {
            // A parse failure, a missing code field or a wrong type falls to the catch below and
            // is only logged.
            JsonObject json = Json.fromJson(msg, JsonObject.class);
            int code = json.get("code").getAsInt();
            sessionId = json.has("sid") ? json.get("sid").getAsString() : sessionId;

            // A non-zero code ends handling, so any data in the same message is ignored after the
            // error is reported.
            if (code != 0) { // 错误处理
                String errorMessage = json.has("message") ?
                        json.get("message").getAsString() : "unknown error";
                Logger.e(TAG, "RTASR Error code: " + code + ", message: " + errorMessage);
                notifyError(new ErrorMsg(TAG, code, errorMessage));
                return;
            }

            // 处理识别结果
            if (json.has("data")) {
                JsonObject dataJson = json.getAsJsonObject("data");
                if (dataJson.has("result")) {
                    JsonObject result = dataJson.getAsJsonObject("result");
                    String text = extractText(result);

                    // Results whose words are all empty produce no callback, so their sub_end flag
                    // does not close the current utterance.
                    if (!TextUtils.isEmpty(text)) {
                        // Type 1 marks an intermediate hypothesis and 2 a finished sentence,
                        // chosen by sub_end; a missing sub_end throws and ends in the outer catch.
                        int type = 1;
                        boolean subEnd = result.get("sub_end").getAsBoolean();
                        if (subEnd) {
                            type = 2; //一句出完
                        }
                        final RTASRData rtasrData = new RTASRData(tag, sessionId, type, language, text, 0, tranLanguage, "");

                        // 解析角色
                        if (result.has("ws")) {
                            // Only the first word of the first ws entry is inspected for the
                            // speaker role; a non-numeric rl leaves the role unset.
                            JsonArray wsArray = result.getAsJsonArray("ws");
                            if (wsArray.size() > 0) {
                                JsonObject wsObj = wsArray.get(0).getAsJsonObject();
                                if (wsObj.has("cw")) {
                                    JsonArray cwArray = wsObj.getAsJsonArray("cw");
                                    if (cwArray.size() > 0) {
                                        JsonObject cwObj = cwArray.get(0).getAsJsonObject();
                                        if (cwObj.has("rl")) {
                                            try {
                                                String rl = cwObj.get("rl").getAsString();
                                                int role = Integer.parseInt(rl);
                                                rtasrData.setRole(role);
                                            } catch (Exception ignore) {
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // 产生戳记
                        if (type == 1) {
                            // Every intermediate result of a sentence carries the same pid until
                            // it ends; for example, partials A and B and final C share one UUID,
                            // and the next partial gets a new one.
                            if (utteranceId == null) {
                                utteranceId = java.util.UUID.randomUUID().toString();
                            }
                            rtasrData.setPid(utteranceId);
                        }
                        // 完结用规划的戳记
                        if (type == 2) {
                            // A final with no preceding partials still gets its own id; clearing
                            // it afterwards makes the next sentence draw a new one, and the final
                            // is kept for the close-time resend.
                            if (utteranceId == null) {
                                utteranceId = java.util.UUID.randomUUID().toString();
                            }
                            rtasrData.setPid(utteranceId);
                            utteranceId = null;
                            lastResult = rtasrData;
                        }

                        // 翻译处理
                        if (translate && type == 2) {
                            Logger.d(TAG, "start translate");
                            final String sourceLang = mapLanguageCode(language);
                            final String targetLang = mapLanguageCode(tranLanguage);

                            // When both sides map to the same code the text is copied without
                            // calling the translator, except for zh. For example, en-US and en-GB
                            // both map to en and are copied; a null source mapping never matches.
                            if (sourceLang != null && sourceLang.equals(targetLang) && !sourceLang.equals("zh")) {
                                rtasrData.setTranState(2);
                                rtasrData.setTransData(rtasrData.getData() + " ");
                                notifyResult(rtasrData);
                            } else {
                                // The result is delivered from the translator's callback; when it
                                // passes null the sentence is never reported.
                                translator.translate(tag, sourceLang, targetLang, text, outText -> {
                                    if (outText != null) {
                                        rtasrData.setTranState(2);
                                        rtasrData.setTransData(outText.getOutText() + " ");
                                        notifyResult(rtasrData);
                                    }
                                });
                            }
                        } else {
                            // Partials, and finals when translation is off, are delivered
                            // directly.
                            notifyResult(rtasrData);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "handleJsonMsg error: " + e.getMessage());
        }
    }

    /**
     * 提取文本内容
     */
    public final String extractText(JsonObject result) {
        // Walks the ws then cw arrays and appends each w in order with no separator. For example,
        // ws [{cw:[{w:"he"}]},{cw:[{w:"llo"}]}] gives "hello"; a result without ws gives an empty
        // string.
        StringBuilder text = new StringBuilder();
        if (result.has("ws")) {
            JsonArray wsArray = result.getAsJsonArray("ws");
            for (JsonElement wsElement : wsArray) {
                JsonObject wsObj = wsElement.getAsJsonObject();
                if (wsObj.has("cw")) {
                    JsonArray cwArray = wsObj.getAsJsonArray("cw");
                    for (JsonElement cwElement : cwArray) {
                        JsonObject cwObj = cwElement.getAsJsonObject();
                        if (cwObj.has("w")) {
                            text.append(cwObj.get("w").getAsString());
                        }
                    }
                }
            }
        }
        return text.toString();
    }

    /**
     * 发送第一帧（包含业务参数）
     */
    public final void sendFirstFrame(WebSocket webSocket, byte[] audioData, int size) {
        // With no socket nothing is sent and firstFrameSent stays false, so a later chunk is tried
        // again as the first frame. Callers check audioReady; this method sends whenever a socket
        // exists.
        if (webSocket == null) return;

        // Only the first frame carries the common and business sections; every later frame sends
        // the data section alone.
        JsonObject frame = new JsonObject();

        // 通用参数
        JsonObject common = new JsonObject();
        common.addProperty("app_id", Key.getIflyAppIdCurrent(true));
        frame.add("common", common);

        // 业务参数
        JsonObject business = new JsonObject();
        business.addProperty("aue", "raw");
        business.addProperty("language", "msft");
        business.addProperty("domain", "ist_mul_msft");
        business.addProperty("accent", "mandarin");
        business.addProperty("language_name", language); // 用原值
        business.addProperty("dwa", "wpgs"); // 动态修正
        business.addProperty("eos", 3000000);
        business.addProperty("rate", "16000");
        if (speakerDiarization) {
            business.addProperty("spkdia", 2); //开启说话人分离
        }
        frame.add("business", business);

        // 数据参数
        JsonObject data = new JsonObject();
        data.addProperty("status", STATUS_FIRST); // 第一帧为0
        // With no audio, the first frame still goes out with an empty audio string so the
        // parameters reach the server.
        if (audioData != null && size > 0) {
            data.addProperty("audio", Base64.encodeToString(audioData, 0, size, Base64.NO_WRAP));
        } else {
            data.addProperty("audio", "");
        }
        frame.add("data", data);

        String json = Json.toJson(frame);
        Logger.d(TAG, "sendFirstFrame: " + json);
        webSocket.send(json);

        // Set after sending, so sendAudioFrame routes every later chunk through sendRawAudio.
        firstFrameSent = true;
    }

    /**
     * 发送原始音频数据帧
     */
    public final synchronized void sendRawAudio(byte[] audioData, int size, int status) {
        // The frame is dropped when the socket is gone or not yet open; buffering happens only in
        // sendAudioFrame.
        if (webSocket != null && audioReady) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastFrameTime;
            // Keeps frames at least 40 ms apart by sleeping the remainder. For example, a call 15
            // ms after the previous send sleeps 25 ms.
            if (elapsed < FRAME_INTERVAL_MS) {
                try {
                    Thread.sleep(FRAME_INTERVAL_MS - elapsed);
                } catch (InterruptedException ignore) {
                }
            }
            // Taken after the sleep, so the next gap is measured from the actual send.
            lastFrameTime = System.currentTimeMillis();

            JsonObject frame = new JsonObject();

            JsonObject data = new JsonObject();
            data.addProperty("status", status);
            data.addProperty("audio", Base64.encodeToString(audioData, 0, size, Base64.NO_WRAP));
            frame.add("data", data);

            String json = Json.toJson(frame);
            // Only the closing frame is logged in full.
            if (status==STATUS_LAST) {
                Logger.d(TAG, "sendRawAudio: " + json);
            }
            // Checked again after the sleep, because another thread may have closed or lost the
            // socket in the meantime.
            if (webSocket != null && audioReady) {
                webSocket.send(json);
            }
        }
    }

    /**
     * 发送音频数据，按1280字节分帧
     */
    public final synchronized void sendAudioFrame(byte[] audioData, int size, int status) {
        // Ignored once cancel's delayed close or a socket failure has cleared running, or before
        // start has created the socket.
        if (webSocket == null || !running) return;

        // 合并缓存中的数据
        byte[] audioToSend;
        // Prepends the partial frame left over from the previous call. For example, 500 leftover
        // bytes plus 3000 new bytes give 3500 to split.
        if (audioBuffer != null && audioBuffer.length > 0) {
            audioToSend = new byte[audioBuffer.length + size];
            System.arraycopy(audioBuffer, 0, audioToSend, 0, audioBuffer.length);
            System.arraycopy(audioData, 0, audioToSend, audioBuffer.length, size);
        } else {
            audioToSend = new byte[size];
            System.arraycopy(audioData, 0, audioToSend, 0, size);
        }

        // 如果尚未准备好，先缓存
        if (!audioReady) {
            audioBuffer = audioToSend;
            return;
        }

        // 处理最后帧
        if (status == STATUS_LAST) {
            if (!firstFrameSent) {
                int firstSize = Math.min(audioToSend.length, CHUNK_SIZE);
                sendFirstFrame(webSocket, audioToSend, firstSize);
                if (audioToSend.length > firstSize) {
                    int remaining = audioToSend.length - firstSize;
                    byte[] remainingData = new byte[remaining];
                    System.arraycopy(audioToSend, firstSize, remainingData, 0, remaining);
                    sendRawAudio(remainingData, remaining, STATUS_LAST);
                } else {
                    sendRawAudio(new byte[0], 0, STATUS_LAST);
                }
            } else {
                sendRawAudio(audioToSend, audioToSend.length, STATUS_LAST);
            }
            // The stream has ended, so no remainder is kept.
            audioBuffer = null;
            return;
        }

        // 分帧且有节奏发送
        int offset = 0;
        int totalLen = audioToSend.length;
        // Only whole 1280-byte chunks are sent here. For example, 3500 bytes send two chunks (2560
        // bytes) and keep 940 for the next call.
        while (offset + CHUNK_SIZE <= totalLen) {
            byte[] chunk = new byte[CHUNK_SIZE];
            System.arraycopy(audioToSend, offset, chunk, 0, CHUNK_SIZE);

            // The first chunk of a session goes out as the parameter frame, so the server gets its
            // configuration before any raw audio.
            if (!firstFrameSent) {
                sendFirstFrame(webSocket, chunk, CHUNK_SIZE);
            } else {
                sendRawAudio(chunk, CHUNK_SIZE, STATUS_CONTINUE);
            }
            offset += CHUNK_SIZE;
        }

        // 保留不足一帧的数据
        if (offset < totalLen) {
            // The remainder is carried into the next call; an exact multiple of the chunk size
            // clears the buffer.
            audioBuffer = new byte[totalLen - offset];
            System.arraycopy(audioToSend, offset, audioBuffer, 0, totalLen - offset);
        } else {
            audioBuffer = null;
        }
    }

    /**
     * 初始化语言映射表
     */
    public static void initLanguageMap() {
        // Keys are the caller's locale codes and values are the codes passed to the translator;
        // unlisted codes fall back in mapLanguageCode to the part before the first hyphen.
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
     * 映射语言代码
     */
    public final String mapLanguageCode(String originalCode) {
        // Empty or null input yields null, so the same-language shortcut in handleJsonMsg never
        // matches and the translator is called.
        if (TextUtils.isEmpty(originalCode)) {
            return null;
        }

        // For example, zh-HK maps to zh-TW from the table, while fr-FR is absent and becomes fr; a
        // code with no hyphen is returned unchanged.
        String mappedCode = LANGUAGE_MAP.get(originalCode);
        if (mappedCode == null) {
            mappedCode = originalCode.split("-")[0];
        }

        Logger.d(TAG, "language code: " + originalCode + " -> " + mappedCode);
        return mappedCode;
    }

    /**
     * 构建鉴权URL
     */
    public final String buildAuthUrl(String baseUrl, String apiKey, String apiSecret) throws Exception {
        boolean secure = baseUrl.startsWith("wss://");
        String httpsUrl = secure ? baseUrl.replace("wss://", "https://") : baseUrl.replace("ws://", "https://");
        URL url = new URL(httpsUrl);
        // 生成日期
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        // HTTP-style date in GMT with US month and day names; the same string is signed and sent
        // as the date parameter, so the two must be identical.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(Calendar.getInstance().getTime());

        // 生成签名字符串
        String preStr = "host: " + url.getHost() + "\n" +
                "date: " + date + "\n" +
                "GET " + url.getPath() + " HTTP/1.1";

        // The three signed lines correspond to the header list "host date request-line" declared
        // in the authorization text, so changing one requires changing the other.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // HMAC-SHA256 of the signing string keyed with the API secret, Base64-encoded without line
        // breaks so it fits inside a quoted value.
        String signature = Base64.encodeToString(mac.doFinal(preStr.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        // 生成authorization
        String authHead = String.format("api_key=\"%s\", algorithm=\"%s\", headers=\"%s\", signature=\"%s\"",
                apiKey, "hmac-sha256", "host date request-line", signature);
        // The whole authorization text is Base64-encoded again and sent as a query parameter
        // rather than as a header.
        String authorization = Base64.encodeToString(authHead.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // A parse failure throws, and start reports it through the error callback with code -1.
        HttpUrl httpUrl = HttpUrl.parse(httpsUrl);
        if (httpUrl == null) {
            throw new Exception("Invalid base URL");
        }

        HttpUrl authUrl = httpUrl.newBuilder()
                .addQueryParameter("authorization", authorization)
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build();

        // Only the https prefix is replaced, restoring wss or ws according to the original scheme.
        return authUrl.toString().replace("https://", secure ? "wss://" : "ws://");
    }
    /**
     * 开始识别
     * 创建WebSocket连接进行流式识别
     */
    @Override
    public synchronized void start(String tag, String lang, String tranLang, boolean isTran) {
        // A start while a session is running is ignored, and its parameters are discarded.
        if (running) {
            return;
        }
        AudioFocusHelper.request(context);
        this.language = lang;
        this.tranLanguage = tranLang;
        this.translate = isTran;
        this.tag = tag;
        // running is set before the socket exists. Audio arriving before newWebSocket returns is
        // dropped by sendAudioFrame's null-socket check; audio after that but before onOpen is
        // buffered.
        running = true;
        paused = false;

        // 重置缓存和状态
        audioBuffer = null;
        // Per-session framing state is reset so the new session opens with a parameter frame and
        // no stale audio, result or pid.
        lastFrameTime = 0;
        firstFrameSent = false;
        audioReady = false;
        lastResult = null;
        utteranceId = null;

        // cancel zeroes elapsedTime, so after a cancel the reported duration restarts from zero.
        if (elapsedTime == 0) {
            duration = elapsedTime;
        }

        Logger.d(TAG, "startRTASR " + tag + " " + this.language + " " + this.tranLanguage);
        // Network setup runs on the executor, off the caller's thread.
        this.executor.execute(() -> {
            try {
                String apiKey = Key.getIflyApiKeyCurrent(true);
                String apiSecret = Key.getIflyApiSecretCurrent(true);
                String baseUrl = "wss://"+ServerHost.getHost()+"/v2/ist"; 
                String urlWithAuth = buildAuthUrl(baseUrl, apiKey, apiSecret);
                // 创建WebSocket
                Request request = new Request.Builder().url(urlWithAuth).build();
                // newWebSocket returns immediately; the connection completes later in
                // RtasrSocketListener.onOpen.
                webSocket = httpClient.newWebSocket(request, new RtasrSocketListener(this));
                // 开启计时、重启录音
                lastTickTime = System.currentTimeMillis();
                // The timer's first tick runs at once with zero delay and measures from the
                // lastTickTime just taken, so it adds close to nothing.
                startTimer();
                // Recording starts only after the socket object exists, so captured audio is not
                // dropped by the null-socket check.
                startServices();
                // 重启 pcm 输出流
                if (externalAudio) {
                    // In external mode the PCM file is opened here; with the bound recorder,
                    // RecordCallback opens it when recording begins.
                    openPcmOutputStream();
                }
            } catch (Exception e) {
                Logger.e(TAG, "startRTASR error: " + e.getMessage());
                // A failed setup clears running so that a later start or resume can retry.
                running = false;
                notifyError(new ErrorMsg(TAG, -1, e.getMessage()));
            }
        });
    }

    /**
     * 停止识别
     * 关闭WebSocket连接，释放资源
     */
    @Override
    public void stop() {
        // cancel queues its task before the shutdown, and shutdown still runs tasks already
        // queued, so the closing frame is still sent.
        this.cancel();
        stopTimer();
        executor.shutdown();
        // With the result callback cleared, the close-time resend of lastResult in
        // RtasrSocketListener.onClosed is not delivered.
        resultCallback = null;
        AudioFocusHelper.abandon(context);
        stopServices();
    }

    /**
     * 暂停识别
     * 仅停止计时器，不关闭WebSocket连接
     */
    @Override
    public void pause() {
        // RecordCallback drops recorder audio while this flag is set and the socket stays open;
        // feedExternalAudio does not check it.
        paused = true;
        stopTimer();
    }

    /**
     * 恢复识别
     * 继续计时器，或重新安全启动
     */
    @Override
    public void resume() {
        paused = false;
        // Reset so the paused interval is not counted by the next tick.
        lastTickTime = System.currentTimeMillis();
        // If the session has ended in the meantime, for example after a socket failure, a new one
        // starts with the stored parameters.
        if (running) {
            startTimer();
        } else {
            start(tag, language, tranLanguage, translate);
        }
    }

    /**
     * 取消识别
     */
    @Override
    public void cancel() {
        // Returns without effect once stop has shut the executor down.
        if (executor == null || executor.isShutdown()) return;
        executor.execute(() -> {
            // Runs on the executor after any audio frames already queued, so the status-2 frame
            // sent below follows them.
            elapsedTime = 0;
            stopTimer();
            notifyDuration();
            stopServices();
            // 写入尾音频帧 状态2，结束
            sendAudioFrame(new byte[0], 0, STATUS_LAST);
            // 延迟一帧间隔后再关流
            MainThreadHandler.getInstance().postDelayed(() -> {
                // Runs one frame interval later on the main thread so the final frame goes out
                // first; close code 1000 is a normal closure.
                running = false;
                if (webSocket != null) {
                    webSocket.close(1000, "finished");
                    webSocket = null;
                }
            }, FRAME_INTERVAL_MS);
        });
    }

    /**
     * 判断识别器是否处于暂停状态
     *
     * @return 是否处于暂停状态
     */
    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * 启动识别
     *
     * @param tag  来源
     * @param lang 录音的语言
     */
    @Override
    public void startWithLanguage(String tag, String lang) {
        // Starts without translation; the empty target language is never used because translate is
        // false.
        this.start(tag, lang, "", false);
    }

    @Override
    public void setUseExternalAudio(boolean useExternalAudioData) {
        externalAudio = useExternalAudioData;
    }

    @Override
    public boolean isCustomAudioSupported() {
        // Always false here, whatever setUseExternalAudio was given.
        return false;
    }

    /**
     * 输入音频数据到识别引擎
     * 仅在setUseExternalAudio(true)时生效
     *
     * @param audio 音频数据
     */
    @Override
    public void feedExternalAudio(byte[] audio) {
        // Dropped unless a session is running in external mode; null or empty input is ignored.
        if (!running || !externalAudio) return;
        if (audio == null || audio.length == 0) return;
        // Copied before queuing because the caller may reuse its array once this returns.
        final byte[] audioCopy = new byte[audio.length];
        System.arraycopy(audio, 0, audioCopy, 0, audio.length);
        if (executor == null || executor.isShutdown()) return;
        // Each chunk is queued as a continuing frame; framing and the first-frame decision happen
        // in sendAudioFrame on the executor.
        executor.execute(() -> sendAudioFrame(audioCopy, audioCopy.length, STATUS_CONTINUE));
    }

    /**
     * 判断是否正在进行实时对话
     *
     * @return 是否正在录音
     */
    @Override
    public boolean isRecording() {
        // True only once the service is bound and reports that it is recording.
        return (bound && audioService != null && audioService.isRecording());
    }

    @Override
    public boolean isRecognizing() {
        return running;
    }

    @Override
    public void setStreamingEnabled(boolean enable) {

    }

    private void startServices() {
        // 开启并且绑定录音服务
        if (externalAudio) {
            Intent intent = new Intent(context, DeviceRecordLiveService.class);
            context.startService(intent);
            return;
        }
        Intent intent = new Intent(context, AudioRecordService.class);
        context.startService(intent);
        // Binding completes asynchronously, so on a first start bound is still false here, and
        // RecordConnection.onServiceConnected starts recording once the bind completes.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bound && audioService != null) {
            audioService.startRecording();
        }
    }

    private void stopServices() {
        // Recording is stopped whenever a recorder is still referenced, even in external mode.
        if (audioService != null) {
            audioService.stopRecording();
        }
        if (externalAudio) {
            Intent intent = new Intent(context, DeviceRecordLiveService.class);
            context.stopService(intent);
            return;
        }
        // bound is still false while a bind waits for onServiceConnected, so the unbind is tried
        // anyway; unbinding a connection that is not registered throws.
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // Not bound.
        }
        bound = false;
        Intent intent = new Intent(context, AudioRecordService.class);
        context.stopService(intent);
    }

    private void startTimer() {
        // Any previous timer is shut down first, so two timers never add to elapsedTime at the
        // same time.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }

        timerExecutor = Executors.newScheduledThreadPool(1);
        // Each tick adds the real time since the previous tick. For example, ticks at 1000 and
        // 2030 ms with lastTickTime 0 give elapsedTime 2030.
        timerExecutor.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            elapsedTime += now - lastTickTime;
            duration = elapsedTime;
            lastTickTime = now;
            notifyDuration();
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void notifyDuration() {
        if (durationCallback != null) {
            durationCallback.onResult(elapsedTime);
        }
    }

    void notifyResult(RTASRData rTASRData) {
        if (resultCallback != null) {
            Logger.d(TAG, "notifyRTASRData " + rTASRData);
            resultCallback.onResult(rTASRData);
        }
    }

    void notifyError(ErrorMsg errorMsg) {
        if (errorCallback != null) {
            errorCallback.onResult(errorMsg);
        }
    }

    void writePcmData(byte[] buffer, int offset, int length) {
        // No-op when no file is open, for example before recording starts or after the file is
        // closed.
        if (pcmStream == null) return;
        try {
            pcmStream.write(buffer, offset, length);
        } catch (IOException e) {
            // A write error is only logged; that chunk is missing from the file while recognition
            // continues.
            Logger.e(TAG, "writePcmData error " + e.getMessage());
        }
    }

    void closePcmOutputStream() {
        if (pcmStream == null) return;
        try {
            pcmStream.close();
            // Cleared only after a successful close; after a failed close the stream stays set.
            pcmStream = null;
        } catch (IOException e) {
            Logger.e(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }

    void openPcmOutputStream() {
        closePcmOutputStream();
        File pcmFile = new File(cachePath);
        try {
            // Any stream still open is closed first. Opening truncates any existing file at
            // cachePath; on failure no new stream is set.
            pcmStream = new FileOutputStream(pcmFile);
        } catch (IOException e) {
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    private void stopTimer() {
        // Shutdown lets a tick that is already running finish and schedules no further ticks.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
    }

    /**
     * @return 总时长
     * 单位毫秒
     */
    @Override
    public long getDuration() {
        // Milliseconds as of the last timer tick, so the value can lag by up to about one second.
        return duration;
    }

    @Override
    public void setDebugEnabled(boolean enable) {

    }

    @Override
    public void setDurationCallback(AsrModel.Callback2<Long> callback) {
        this.durationCallback = callback;
    }

    @Override
    public void setResultCallback(AsrModel.Callback2<RTASRData> callback) {
        this.resultCallback = callback;
    }

    @Override
    public void setVolumeCallback(AsrModel.Callback2<Double> callback) {
        this.volumeCallback = callback;
    }
    @Override
    public void setErrorCallback(AsrModel.Callback2<ErrorMsg> callback) {
        this.errorCallback = callback;
    }

    /**
     * pcm 转成 aac
     */
    @Override
    public void saveAsAac(AsrModel.Callback2<String> result) {
        // Runs on the executor after work already queued there, and closes the PCM file before
        // conversion.
        executor.execute(() -> {
            closePcmOutputStream();
            String pcmPath = cachePath;
            String saveAacPath = context.getFilesDir() + Constants.SEPARATOR
                    + TimeFormat.formatFileName(System.currentTimeMillis()) + ".aac";
            // 目标目录不存在则创建
            File parent = new File(saveAacPath);
            if (!parent.exists()) {
                parent.getParentFile().mkdirs();
            }
            boolean ok = AudioConverter.convert(pcmPath, saveAacPath, 16000, 1);
            // On success the PCM file is deleted and the AAC path passed to the callback; on
            // failure the callback gets null and the PCM file is kept.
            if (ok) {
                // 转换成功后，删除 PCM
                File pcm = new File(pcmPath);
                if (pcm.exists()) {
                    pcm.delete();
                }
                result.onResult(saveAacPath);
            } else {
                result.onResult(null);
            }
        });
    }

    @Override
    public void setCachePath(String cachePath) {
        // Takes effect at the next openPcmOutputStream or saveAsAac; a file already open keeps its
        // path.
        this.cachePath = cachePath;
    }

    @Override
    public void setSpeakerDiarization(boolean isEnable) {
        // Applied only when the next first frame is built.
        speakerDiarization = isEnable;
    }

    // 音频帧状态常量
    public static final int STATUS_FIRST = 0;    // 第一帧
    public static final int STATUS_CONTINUE = 1; // 中间帧
    /**
     * sendAudioFrame treats this status as the end of the stream and flushes its buffer.
     */
    public static final int STATUS_LAST = 2;     // 最后一帧
}
