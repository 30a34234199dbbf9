/*
 * Runs a voice assistant loop: a bound recording service pushes audio into a streaming Microsoft
 * Speech SDK recognizer, and recognized text becomes a pending user chat item. After 1500 ms
 * without a new final result, the pending text is dispatched either as a parsed command or to an
 * LLM together with recent history. Streamed LLM updates overwrite one assistant item; the
 * finished reply is language-detected and spoken through SessionManager, whose listener toggles
 * the playing flag of the newest assistant item. Recognizer setup and teardown share a
 * single-thread executor, while recognition results, silence timing and throttled list
 * notifications run through the main-thread handler. start must come first; stop ends recognition,
 * and release also shuts the executor down and unbinds the service.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.google.gson.reflect.TypeToken;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.data.VoiceAssistantTask;
import com.selviro.ai.service.AiCallRecordService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 语音助手模型实现类
 * 负责语音识别、LLM交互、会话管理等
 */
public class VoiceAssistantModelImpl implements VoiceAssistantModel {

    /**
     * Used both as the log tag and as the session hint passed to speak; onComplete ignores
     * sessions whose hint differs.
     */
    public static final String TAG = "VoiceAssistantModelImplMs";
    // 静音超时时长（毫秒）
    public static final long SILENCE_TIMEOUT_MS = 1500L;
    // 聊天列表通知节流间隔（毫秒）
    public static final long THROTTLE_MS = 80L;

    public final Context context;// 上下文
    // 是否已启动语音助手
    public volatile boolean running = false;
    // 是否正在语音识别
    public volatile boolean recognizing = false;
    // 是否被打断
    public volatile boolean interrupted = false;
    // 为true时回复完成后不进入播报会话
    public volatile boolean paused = false;
    // 是否正在检测语言
    public volatile boolean detectingLanguage = false;
    // 单线程线程池
    public final ExecutorService executor;
    // 聊天消息列表
    public final List<AIChatListItem> chatItems = new ArrayList<>();
    // 聊天列表回调
    public ResultCallback<List<AIChatListItem>> chatListener;
    // 静音状态回调
    public ResultCallback<Boolean> mutedListener;
    // 语音服务流程状态回调
    public ResultCallback<StateInfo> stateListener;
    // 语音服务异常回调
    public ResultCallback<ErrorMsg> errorListener;
    // 指令回调
    public CommandCallback taskListener;
    // 消息播放状态回调
    public ResultCallback<String> playingListener;
    // 服务是否绑定
    public boolean serviceBound = false;

    /**
     * Null until the service first connects; isRecordBusy treats null as not busy, which makes
     * every recognition callback return early.
     */
    public AiCallRecordService recordService; // 录音服务
    /**
     * Created and started by startRecognition and closed and nulled by stop, both on the executor,
     * so all lifecycle calls on it run on one thread.
     */
    public SpeechRecognizer recognizer; // 语音识别器
    public SpeechConfig speechConfig; // 语音识别配置
    /**
     * Receives audio from the record listener only while recognizing is true, so audio that
     * arrives before setup finishes is dropped.
     */
    public PushAudioInputStream audioStream;// 音频流
    // 等待静音超时的用户消息ID
    public String pendingSid;
    public String pendingText;
    public final LlmClient llmClient;// LLM客户端
    /**
     * Set at LLM state 0 and cleared at state 2 or by markInterrupted; while it is null, streamed
     * chunks are ignored.
     */
    public String replySid; // 回复消息ID
    /**
     * Shared by the immediate and throttled notify paths; because both stamp it, a full notify
     * also restarts the 80 ms throttle window.
     */
    public long lastNotifyTime = 0;// 上次通知时间
    /**
     * Keeps at most one delayed throttled notify queued at a time.
     */
    public boolean notifyScheduled = false;// 是否已经设置了通知
    /**
     * Set when the timer is armed and cleared by the timeout task before dispatching, so the task
     * does nothing on a run after the flag has been consumed.
     */
    public boolean silenceWaiting;// 是否等待静音超时


    // 会话管理监听器
    public final SessionManager.SessionListener sessionListener = new SessionManager.SessionListener() {
        // The hint is not checked here, so any session start marks the newest assistant item that
        // is not yet playing as playing.
        @Override
        public void onStart(String hint) {
            // 更新播放状态
            updatePlaying(true);
        }

        @Override
        public void onComplete(String hint) {
            if (!TAG.equals(hint)) return;// 只处理自己的会话
            updatePlaying(false);
            // Stopping the session and clearing detectingLanguage lets recognition results be
            // accepted as user input again.
            SessionManager.getInstance().stop();
            detectingLanguage = false;
        }
    };
    /**
     * 录音服务连接
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        // On first bind, start leads to recognition by this path: cache the service, install the
        // record listener, then schedule startRecognition 500 ms later on the main thread.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // 获取服务
            recordService = ((AiCallRecordService.ServiceBinder) binder).getService();
            // 标记服务已绑定
            serviceBound = true;
            // 设置录音回调
            recordService.setListener(new AiCallRecordService.RecordListener() {
                @Override
                public void onVolume(double db) {
                }

                @Override
                public void onStateChanged(boolean busy, boolean muted) {
                    notifyMuted(muted);// 更新静音状态
                    // The running check keeps the stop() issued by stop from calling
                    // stop again, because running is cleared first.
                    if (!busy && running) {// 如果录音服务已经停止并且语音助手正在运行
                        notifyState(new StateInfo(RecognitionState.STOPPED));// 更新识别状态
                        stop();// 停止识别
                    }
                }

                @Override
                public void onAudioData(byte[] data, int len) {
                    // The stream is created on the executor and nulled by stop, so both checks are
                    // needed to avoid writing before setup or after teardown.
                    if (recognizing && audioStream != null)
                        // 将音频数据写入推送流
                        audioStream.write(data);
                }
            });
            // 延迟500ms启动识别
            MainThreadHandler.getInstance().postDelayed(() -> startRecognition(), 500L);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;// 标记服务已断开
        }
    };

    /**
     * The executor created here is the one startRecognition and stop share; after release shuts it
     * down, stop no longer queues teardown and startRecognition cannot submit work.
     */
    public VoiceAssistantModelImpl() {
        // 初始化上下文
        this.context = AppContextProvider.getContext();
        // 创建单线程
        this.executor = Executors.newSingleThreadExecutor();
        // 创建LLM客户端
        this.llmClient = new LlmClientImpl();
        // 初始化LLM客户端
        initLlmCallbacks();
    }

    /**
     * 添加聊天列表item
     *
     * @param role 角色，0用户，1助手
     * @param content  聊天内容
     */
    private void addChatItem(int role, String content) {
        // 创建聊天列表item
        AIChatListItem item = new AIChatListItem(UUID.randomUUID().toString(), role, content);
        // 将item添加到聊天列表
        chatItems.add(item);
        // 如果设置了监听器，则通知聊天列表更新
        if (chatListener != null) chatListener.onResult(chatItems);
    }

    private void initLlmCallbacks() {
        // 设置LLM客户端的响应监听器
        llmClient.setResponseListener(data -> {
            // 根据LLM客户端的状态进行不同的操作：0开始，1流式输出，2完成
            switch (data.getState()) {
                // State 0 opens a reply: it clears the interrupt flag and picks a new sid, so
                // later updates attach to a new assistant item rather than to an older one.
                case 0:
                    interrupted = false; // 重置中断标志
                    replySid = UUID.randomUUID().toString(); // 生成回复消息ID
                    break;
                case 1:
                    // Each update's text replaces the item's message rather than being appended;
                    // the item is searched from the end, and a new object replaces it with the
                    // playing flag copied over.
                    if (replySid != null && !TextUtils.isEmpty(data.getText())) {
                        for (int i = chatItems.size() - 1; i >= 0; i--) {
                            if (replySid.equals(chatItems.get(i).getSid())) {
                                AIChatListItem old = chatItems.get(i);
                                AIChatListItem item = new AIChatListItem(old.getSid(), old.getRole(), data.getText());
                                item.setPlaying(old.isPlaying());
                                chatItems.set(i, item);
                                // Updates to an existing item are throttled, while the first
                                // update, which appends the item, notifies the listener at once.
                                notifyChatChangedThrottled();
                                return;
                            }
                        }
                        chatItems.add(new AIChatListItem(replySid, 1, data.getText()));
                        notifyChatChanged();
                    }
                    break;
                case 2:
                    // The final text is written unthrottled, and replySid is cleared so late
                    // updates are ignored; the reply is spoken only when setSuppressed(true) is
                    // not in effect and no interrupt happened.
                    if (replySid != null && !TextUtils.isEmpty(data.getText())) {
                        updateChatItemText(replySid, data.getText());
                        replySid = null;
                        if (!paused && !interrupted) {
                            // While this is true, both recognition handlers drop results;
                            // onComplete, the failure branch and markInterrupted reset it.
                            detectingLanguage = true;
                            LanguageDetector.getInstance().identifyLanguage(data.getText())
                                    .onSuccess(l -> {
                                        // interrupted is checked again because detection is
                                        // asynchronous, and markInterrupted may run before it
                                        // completes.
                                        if (!interrupted) {
                                            // The TAG hint passed to speak is what lets onComplete
                                            // recognise this session as its own.
                                            SessionManager.getInstance().addListener(sessionListener);
                                            SessionManager.getInstance().speak(TAG, data.getText(), l);
                                        }
                                    })
                                    .onFailure(ee -> {
                                        detectingLanguage = false;
                                        Logger.e(TAG, "lang fail: " + ee.getMessage());
                                    });
                        }
                    }
                    break;
            }
        });
        // 设置LLM客户端的错误监听器
        llmClient.setErrorListener(m -> Logger.e(TAG, "LLM error: " + m.getMessage()));
    }

    /**
     * False before the service first binds, so results are ignored until recording is running.
     */
    private boolean isRecordBusy() {
        return recordService != null && recordService.isBusy();
    }

    /**
     * The listener is called at once and the throttle state is reset, so a throttled update that
     * follows waits a full interval; a delayed notify that is already posted still runs.
     */
    private void notifyChatChanged() {
        // 当前时间
        lastNotifyTime = System.currentTimeMillis();
        // 清除已安排标记
        notifyScheduled = false;
        // 如果有监听器，则通知
        if (chatListener != null) chatListener.onResult(chatItems);
    }

    /**
     * Example: with the last notify at t=1000, an update at t=1030 posts a notify 50 ms later (80
     * - 30); further updates before it fires see notifyScheduled and post nothing, and the delayed
     * run sends the latest chatItems.
     */
    private void notifyChatChangedThrottled() {
        // 获取当前时间
        long now = System.currentTimeMillis();
        // 如果当前时间距离上次通知时间大于等于阈值，则通知
        if (now - lastNotifyTime >= THROTTLE_MS) {
            lastNotifyTime = now;
            notifyScheduled = false;
            // 通知监听器
            if (chatListener != null) chatListener.onResult(chatItems);
        } else if (!notifyScheduled) {// 如果没有安排下一次通知，则安排
            // 标记为已安排
            notifyScheduled = true;
            MainThreadHandler.getInstance().postDelayed(() -> {
                // 标记为未安排
                notifyScheduled = false;
                // 更新上次通知时间
                lastNotifyTime = System.currentTimeMillis();
                // 通知监听器
                if (chatListener != null) chatListener.onResult(chatItems);
                // 延迟时间为THROTTLE_MS减去当前时间与上次通知时间的差值
            }, THROTTLE_MS - (now - lastNotifyTime));
        }
    }

    private void notifyMuted(boolean m) {
        if (mutedListener != null) mutedListener.onResult(m);
    }

    private void notifyState(StateInfo s) {
        if (stateListener != null) stateListener.onResult(s);
    }

    /**
     * true marks the newest assistant item that is not playing; false clears the newest assistant
     * item that is playing. Only one item changes per call, and the listener gets that item's sid
     * on the main thread, not the new flag value.
     */
    private void updatePlaying(boolean p) {
        if (p) {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                if (chatItems.get(i).getRole() == 1 && !chatItems.get(i).isPlaying()) {
                    chatItems.get(i).setPlaying(true);
                    String sid = chatItems.get(i).getSid();
                    MainThreadHandler.getInstance().post(() -> {
                        if (playingListener != null) playingListener.onResult(sid);
                    });
                    break;
                }
            }
        } else {
            for (int i = chatItems.size() - 1; i >= 0; i--) {
                if (chatItems.get(i).getRole() == 1 && chatItems.get(i).isPlaying()) {
                    chatItems.get(i).setPlaying(false);
                    String sid = chatItems.get(i).getSid();
                    MainThreadHandler.getInstance().post(() -> {
                        if (playingListener != null) playingListener.onResult(sid);
                    });
                    break;
                }
            }
        }
    }

    /**
     * 静音超时后处理待发送的用户消息：匹配到指令则回调指令，否则发送给LLM
     */
    private void dispatchPendingCommand() {
        // The timer can fire after stop or once recording has ended. An early return keeps
        // pendingSid, so that text stays pending.
        if (!running || !isRecordBusy() || pendingSid == null) return;
        // The text is read from the chat item, so the last partial or final update is what gets
        // dispatched.
        String text = "";
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (pendingSid.equals(chatItems.get(i).getSid())) {
                text = chatItems.get(i).getMsg();
                break;
            }
        }
        // Cleared before dispatch so the next utterance starts a new user item, even when the text
        // turns out to be empty.
        pendingSid = null;
        if (TextUtils.isEmpty(text)) return;
        // A parsed command goes to taskListener with its text filled in; when nothing matches, or
        // no command callback is set, the text is sent to the LLM.
        VoiceAssistantTask task = CommandParser.getInstance().parse(text);
        if (task != null && taskListener != null) {
            task.setContent(text);
            taskListener.onCommand(task);
        } else {
            sendToLlm(text);
        }
    }

    /**
     * A new item object replaces the old one, keeping its playing flag; if no item has the sid,
     * nothing changes and no listener is called.
     */
    private void updateChatItemText(String sid, String message) {
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            if (sid.equals(chatItems.get(i).getSid())) {
                AIChatListItem old = chatItems.get(i);
                AIChatListItem updated = new AIChatListItem(old.getSid(), old.getRole(), message);
                updated.setPlaying(old.isPlaying());
                chatItems.set(i, updated);
                notifyChatChanged();
                return;
            }
        }
    }

    /**
     * Each request is a fixed system prompt, up to three preceding chat items mapped by role, then
     * the dispatched text.
     */
    private void sendToLlm(String text) {
        List<ChatGptMessages> messages = new ArrayList<>();
        messages.add(new ChatGptMessages("system", "You are a assistant."));
        int s = chatItems.size();
        // The dispatched utterance is the newest user item; it is sent once, as the final message.
        if (s > 0 && chatItems.get(s - 1).getRole() == 0 && text.equals(chatItems.get(s - 1).getMsg())) s--;
        // Example: for items [u1, a1, u2, a2, u3] with text equal to u3, s drops to 4 and f is 1,
        // so a1, u2 and a2 are sent, followed by u3 once.
        int f = Math.max(0, s - 3);
        for (int i = f; i < s; i++) {
            messages.add(new ChatGptMessages(chatItems.get(i).getRole() == 0 ? "user" : "assistant", chatItems.get(i).getMsg()));
        }
        messages.add(new ChatGptMessages("user", text));
        llmClient.send(messages);
    }

    /**
     * 识别最终结果
     *
     * @param text 识别结果文本
     */
    public final void onFinalRecognized(String text) {
        // 如果不是运行状态或者录音已结束，直接返回
        if (!running || !isRecordBusy()) return;
        // 去掉文本前后的空格
        String t = text == null ? "" : text.trim();
        // 如果文本为空，直接返回
        if (TextUtils.isEmpty(t)) return;
        // 解析指令
        VoiceAssistantTask task = CommandParser.getInstance().parse(t);
        // Commands skip the silence timer and the speaking check: they stop any speech, clear the
        // playing flag and go straight to taskListener, even while a reply is being spoken.
        if (task != null) {
            // 设置指令内容
            task.setContent(t);
            Logger.i(TAG, "语音指令: " + t);
            // 重置会话
            SessionManager.getInstance().stop();
            // 结束本模块的会话
            SessionManager.getInstance().stop();
            // 重置检测语言标志
            detectingLanguage = false;
            // 更新播放状态
            updatePlaying(false);
            // 如果有指令回调，则执行回调
            if (taskListener != null) taskListener.onCommand(task);
            return;
        }
        // 如果正在检测语言或者会话已经激活，直接返回
        if (detectingLanguage || SessionManager.getInstance().isSpeaking()) return;
        // 重置会话
        SessionManager.getInstance().stop();
        // 取消LLM请求
        cancelLlmRequest();
        // 重置中断标志
        interrupted = false;
        // 重置检测语言标志
        detectingLanguage = false;
        // 已有待处理的用户消息则更新，否则新建一条
        if (pendingSid != null) {
            // Final results that arrive before the timeout overwrite the same pending item rather
            // than being concatenated, and each one restarts the 1500 ms wait.
            updateChatItemText(pendingSid, t);
        } else {
            pendingSid = UUID.randomUUID().toString();
            chatItems.add(new AIChatListItem(pendingSid, 0, t));
            if (chatListener != null) chatListener.onResult(chatItems);
        }
        // 开始静音计时器
        armSilenceTimer();
    }

    /**
     * 处理部分语音识别结果
     *
     * @param text 语音识别结果
     */
    public final void onPartialRecognized(String text) {
        // 如果没有运行，直接返回
        if (!running) return;
        // 如果录音已结束，直接返回
        if (!isRecordBusy()) return;
        // 如果文本为空，直接返回
        if (TextUtils.isEmpty(text)) return;
        // 如果正在检测语言或者会话已经开始，直接返回
        if (detectingLanguage || SessionManager.getInstance().isSpeaking()) return;
        // 没有待处理的用户消息则新建一条，否则更新
        if (pendingSid == null) {
            // Partial results create or update the pending item but never arm the silence timer,
            // so only a final result starts the countdown to dispatch.
            pendingSid = UUID.randomUUID().toString();
            chatItems.add(new AIChatListItem(pendingSid, 0, text));
            if (chatListener != null) chatListener.onResult(chatItems);
        } else {
            updateChatItemText(pendingSid, text);
        }
    }

    @Override
    public void release() {
        // stop queues the teardown before shutdown(); shutdown still runs tasks already
        // queued but rejects new ones.
        SessionManager.getInstance().stop();// 清除会话
        stop(); // 停止录音识别
        if (executor != null && !executor.isShutdown()) executor.shutdown();
        if (serviceBound) {
            // Unbinding happens after stop has already asked the service to stop recording.
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        // stopService is needed in addition to unbinding because start both starts and binds the
        // service.
        context.stopService(new Intent(context, AiCallRecordService.class));
    }

    @Override
    public void saveChatHistory() {
        // Every current item is appended to the stored JSON list without matching sids, so the
        // stored list grows with each call.
        String cached = PrefsCache.getInstance().getString("ai_chat_cache", "");
        List<AIChatListItem> list = TextUtils.isEmpty(cached) ? new ArrayList<>() :
                Json.fromJson(cached, new TypeToken<List<AIChatListItem>>() {
                }.getType());
        list.addAll(chatItems);
        PrefsCache.getInstance().putString("ai_chat_cache",
                Json.toJson(list, new TypeToken<List<AIChatListItem>>() {
                }.getType()));
    }

    /**
     * startRecognition calls this on the executor thread, so errorListener may run off the main
     * thread.
     */
    public final void notifyError(ErrorMsg m) {
        if (errorListener != null) errorListener.onResult(m);
    }

    /**
     * 停止录音识别
     */
    @Override
    public void stop() {
        // 停止录音
        running = false;
        // 执行器可用时，提交释放识别器和音频流的任务
        if (executor != null && !executor.isShutdown()) {
            // Teardown is queued behind any pending startRecognition task on the single thread;
            // the stop is awaited with get() before close, and each failure is ignored so the
            // stream is still closed.
            executor.execute(() -> {
                // recognizing is not reset here; it returns to false through the sessionStopped or
                // canceled events.
                if (recognizer != null) {
                    try {
                        recognizer.stopContinuousRecognitionAsync().get();
                    } catch (Exception ignored) {
                    }
                    try {
                        recognizer.close();
                    } catch (Exception ignored) {
                    }
                    recognizer = null;
                }
                if (audioStream != null) {
                    try {
                        audioStream.close();
                    } catch (Exception ignored) {
                    }
                    audioStream = null;
                }
            });
        }
        // 取消LLM请求
        cancelLlmRequest();
        // 重置会话
        SessionManager.getInstance().stop();
        // 如果服务已经绑定，停止录音服务
        if (serviceBound && recordService != null) recordService.stop();
        // 通知状态已经停止
        notifyState(new StateInfo(RecognitionState.STOPPED));
    }

    /**
     * 暂停录音
     */
    @Override
    public void pause() {
        // Before the service first binds, pause and resume do nothing.
        if (recordService != null) recordService.pause();
    }

    /**
     * 恢复录音
     */
    @Override
    public void resume() {
        if (recordService != null) recordService.resume();
    }

    @Override
    public void start() {
        // Repeated calls while running return here; running is set before binding so that the
        // service callbacks already see it.
        if (running) return;
        running = true;
        AudioFocusHelper.prepare(context);
        context.startService(new Intent(context, AiCallRecordService.class));
        context.bindService(new Intent(context, AiCallRecordService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Already bound: onServiceConnected will not run again, so recognition is restarted here.
        if (serviceBound && recordService != null) MainThreadHandler.getInstance().postDelayed(() -> startRecognition(), 500L);
    }

    @Override
    public void setMuteListener(ResultCallback<Boolean> l) {
        mutedListener = l;
    }

    @Override
    public void interrupt() {
        markInterrupted();
    }

    @Override
    public void setStateListener(ResultCallback<StateInfo> l) {
        this.stateListener = l;
    }

    /**
     * 开始录音识别
     * <p>
     * 该方法会初始化录音识别器，并开始录音识别。录音识别结果会通过回调接口返回。
     * 如果录音识别失败，会通过回调接口返回失败信息。
     */
    public final void startRecognition() {
        // recognizing becomes true only after continuous recognition has started on the executor.
        if (recognizing) return;
        executor.execute(() -> {
            try {
                // A missing key is reported as error -5, and no SDK object is created.
                String key = Key.getAzureRegionApiKey();
                if (TextUtils.isEmpty(key)) {
                    notifyError(new ErrorMsg(TAG, -5, "key empty"));
                    return;
                }
                speechConfig = SpeechConfig.fromSubscription(key, Key.getAzureRegion());
                audioStream = AudioInputStream.createPushStream();
                AudioConfig ac = AudioConfig.fromStreamInput(audioStream);
                AutoDetectSourceLanguageConfig config = AutoDetectSourceLanguageConfig.fromLanguages(
                        LanguageHelper.getCandidateLanguageList());
                recognizer = new SpeechRecognizer(speechConfig, config, ac);
                // Partial results are checked on the SDK callback thread, then posted to the main
                // thread, where onPartialRecognized checks the same conditions again.
                recognizer.recognizing.addEventListener((s, e) -> {
                    if (!running) return;
                    if (!isRecordBusy()) return;
                    String t = e.getResult().getText();
                    if (!TextUtils.isEmpty(t)) {
                        MainThreadHandler.getInstance().post(() -> onPartialRecognized(t));
                    }
                });
                // Only RecognizedSpeech results are forwarded; the running and busy checks happen
                // after posting, in onFinalRecognized.
                recognizer.recognized.addEventListener((s, e) -> {
                    if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        String t = e.getResult().getText();
                        if (!TextUtils.isEmpty(t)) {
                            MainThreadHandler.getInstance().post(() -> onFinalRecognized(t));
                        }
                    }
                });
                // Only Error cancellations are reported, with the SDK error code, but every
                // cancellation clears recognizing so that startRecognition can run again.
                recognizer.canceled.addEventListener((s, e) -> {
                    Logger.e(TAG, "ASR canceled: " + e.getReason());
                    if (e.getReason() == CancellationReason.Error) {
                        notifyError(new ErrorMsg(TAG, e.getErrorCode().getValue(), e.getErrorDetails()));
                    }
                    recognizing = false;
                });
                recognizer.sessionStopped.addEventListener((s, e) -> recognizing = false);
                // get() blocks the executor until recognition is running; only then is recognizing
                // set and recording started, so onAudioData writes reach a started recognizer.
                recognizer.startContinuousRecognitionAsync().get();
                recognizing = true;
                notifyState(new StateInfo(RecognitionState.RUNNING));
                if (serviceBound && recordService != null) recordService.start();
            } catch (Exception e) {
                // Any setup failure, including the blocking start, is reported as error -1 with
                // the exception message.
                recognizing = false;
                notifyError(new ErrorMsg(TAG, -1, "ASR start fail: " + e.getMessage()));
            }
        });
    }

    @Override
    public void setErrorListener(ResultCallback<ErrorMsg> l) {
        this.errorListener = l;
    }

    /**
     * Removing the queued task before posting it restarts the full 1500 ms wait on every call, so
     * only the last final result in a burst triggers dispatch.
     */
    public final void armSilenceTimer() {
        silenceWaiting = true;
        MainThreadHandler.getInstance().remove(silenceTimeoutTask);
        MainThreadHandler.getInstance().postDelayed(silenceTimeoutTask, SILENCE_TIMEOUT_MS);
    }

    @Override
    public void setPlayingListener(ResultCallback<String> l) {
        this.playingListener = l;
    }

    public final void cancelLlmRequest() {
        llmClient.cancel();
    }

    @Override
    public void setCommandCallback(CommandCallback l) {
        this.taskListener = l;
    }

    /**
     * Clearing replySid makes further updates of the current reply be ignored, and interrupted
     * also stops a finished reply from being spoken, including one whose language detection is
     * still running.
     */
    @Override
    public void markInterrupted() {
        interrupted = true;
        updatePlaying(false);
        SessionManager.getInstance().stop();
        SessionManager.getInstance().stop();
        pendingSid = null;
        replySid = null;
        detectingLanguage = false;
    }

    @Override
    public void setChatListener(ResultCallback<List<AIChatListItem>> l) {
        this.chatListener = l;
    }

    @Override
    public void stopTts() {
        // Unlike markInterrupted, replySid and the pending text are kept, so a reply that is still
        // streaming keeps updating and can be spoken when it completes.
        updatePlaying(false);
        SessionManager.getInstance().stop();
    }

    @Override
    public void setDelayEnabled(boolean d) {
    }

    @Override
    public void setSuppressed(boolean s) {
        // This flag only blocks speaking finished replies; recognition and LLM requests go on as
        // before.
        paused = s;
    }

    @Override
    public String addUserMessage(String text) {
        String sid = UUID.randomUUID().toString();
        chatItems.add(new AIChatListItem(sid, 1, text));
        if (chatListener != null) chatListener.onResult(chatItems);
        return sid;
    }


    // 静音超时任务，当一段时间内没有收到用户输入时，就会触发该任务，完成对用户输入的处理。
    public final Runnable silenceTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread once the delay ends; clearing the flag before dispatch makes
            // any further run of the task a no-op.
            if (!silenceWaiting) return;
            silenceWaiting = false;
            dispatchPendingCommand();
        }
    };
}
