/*
 * Drives a streaming speech recognition session. start picks one of two engines by language and
 * sets it up on a single-thread executor, then starts a one-second elapsed-time timer and an audio
 * source. While running is true, every audio chunk from the bound recording service is written
 * into whichever engine is active. Results reach the registered listener through notifyRtasrData,
 * either from the RTASR callback defined here or from RtasrAsrCallbacks, which shares pid,
 * lastData and running through the package-private accessors at the bottom and restarts ASR after
 * each finished segment. stop and release tear the session down, and after release the executor
 * rejects any further start or stop.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AudioAttributes;
import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;
import com.selviro.ai.R;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;
import com.selviro.ai.service.DeviceRecordLiveService;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 语音识别插件_语音识别模型
 */
public class RtasrModelImpl implements RtasrModel {

    /**
     * Log tag, also passed to asr.start as the user tag; RtasrAsrCallbacks logs under the same
     * string, so both sides of a session appear in one log stream.
     */
    private static final String TAG = "RTASRModelImplIfAll";
    // 录音状态监听器
    private Callback2<Boolean> recordingListener;
    // 语音识别结果监听器
    private Callback2<RTASRData> resultListener;
    // 识别耗时更新监听器
    private Callback2<Long> durationListener;
    // 音量变化监听器
    private Callback2<Double> volumeListener;
    // 语音识别错误监听器
    private Callback2<ErrorMsg> errorListener;
    /**
     * Only one of asr and rtasr is fed at a time, as chosen by rtasrMode; stop calls stop on
     * whichever is non-null, and neither field is cleared afterwards.
     */
    private ASR asr;
    private RTASR rtasr;
    // 录音服务实例
    private AudioRecordService recordService;
    // 录音服务绑定状态标记（防止重复绑定/解绑）
    private boolean bound = false;
    // 应用上下文，用于服务启动和生命周期关联
    private final Context context;

    /**
     * Segment id shared with RtasrAsrCallbacks, which sets a fresh UUID when a segment begins and
     * attaches it to every partial result, the final result and that segment's translation; start
     * clears it.
     */
    private String pid;
    /**
     * Most recent result. In RTASR mode stop re-sends it with data state 3 and translation state
     * 0, and a finished translation copies its pid so it links to its text segment.
     */
    private RTASRData lastData;
    private final Translator translator;
    // 标记语音识别是否正在运行，用于控制录音回调逻辑
    private volatile boolean running;

    /**
     * Time of the last timer tick; each tick adds now minus startTime to elapsedMs and then moves
     * startTime to now.
     */
    private long startTime;
    // 识别累计耗时（毫秒），由定时器每秒更新，供外部查询
    private long elapsedMs;
    // 定时器实例，用于每秒更新识别耗时
    private ScheduledExecutorService timer;
    // 单线程池，确保语音识别操作线程安全（避免并发冲突）
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Session parameters saved by start so that RtasrAsrCallbacks can restart ASR for each later
     * segment with the same settings.
     */
    private String language;
    private String tranLanguage;
    private String tag;
    private boolean isTran;

    // 标记是使用讯飞官方RTASR还是ASR
    private boolean rtasrMode = false; // true=RTASR模式，false=ASR(超脑)模式
    /**
     * startAsr sets this to true only for zh_cn and en_us, the only languages for which it
     * requests dwa("wpgs").
     */
    private boolean wpgsEnabled = false; // true=开启动态修正，false=关闭
    /**
     * One random UUID per start call; every result of the session carries it, including those from
     * restarted ASR segments, while pid changes per segment.
     */
    private String paraId;
    /**
     * When true, DeviceRecordLiveService is only started and stopped, never bound, so no audio
     * passes through onAudioData here; it must be set before start, because both
     * startRecordService and stopRecordService read it.
     */
    private boolean useExternalAudio;

    /**
     * 录音服务连接监听
     */
    private final ServiceConnection recordConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on AudioRecordService returning its RecordServiceBinder from onBind.
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            recordService = binder.getService();
            bound = true;
            // 设置录音通知的标题和内容
            recordService.showNotification(context.getString(R.string.ysai_recording),
                    context.getString(R.string.ysai_recording_recognition), null);

            recordService.setRecordListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolume(double volumeDb) {
                    if (volumeListener != null) {
                        volumeListener.onResult(volumeDb);
                    }
                }

                @Override
                public void onRecordingStateChanged(boolean isRecording) {
                    notifyRecordingState(isRecording);
                }

                @Override
                public void onAudioData(byte[] data, int readLength) {
                    // 仅在识别运行时写入音频
                    if (running) {
                        // Each start routine sets rtasrMode before its engine starts, so chunks go
                        // to the engine that start chose; while that engine is still null, chunks
                        // are dropped.
                        if (rtasrMode) {
                            // RTASR模式
                            if (rtasr != null) {
                                rtasr.write(data);
                            }
                        } else {
                            // ASR(超脑)模式
                            if (asr != null) {
                                asr.write(data);
                            }
                        }
                    }
                }
            });
            // Binding completes asynchronously after bindService returns, so recording starts here
            // only if the session is still running; if the engine failed or stop already ran, the
            // microphone stays off.
            if (running) {
                recordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes isRecordingActive report false and stops
            // stopRecordService from calling into the lost service.
            bound = false;
            recordService = null;
        }
    };

    /**
     * 构造方法
     * 功能：初始化上下文和翻译器
     */
    public RtasrModelImpl() {
        // The context is taken once here and used for every later service start, bind and string
        // lookup.
        context = AppContextProvider.getContext(); // 全局上下文，关联应用生命周期
        translator = new TranslateModelImpl();
    }

    /**
     * 插件安卓端异步调用 开始识别
     *
     * @param tag       业务场景标识
     * @param language  插件传过来的语种
     * @param tranLang  插件传过来的翻译语种
     * @param isSupport 是否支持翻译
     */
    @Override
    public synchronized void start(String tag, String language, String tranLang, boolean isSupport) {
        // A second start while a session runs is ignored; because the method is synchronized, two
        // callers cannot both pass this check.
        if (running) return;
        this.language = language;
        this.tranLanguage = tranLang;
        this.tag = tag;
        this.isTran = isSupport;
        // running is set before the engine exists; startAsr and startRtasr set it back to false if
        // their engine returns a nonzero start code.
        running = true;
        lastData = null;
        wpgsEnabled = false;
        pid = null; // 确保pid重置
        paraId = UUID.randomUUID().toString();
        // Engine setup runs on the single-thread executor that stop also uses, so a stop queued
        // after start always runs after setup finishes. Uyghur or Tibetan as either the source or
        // the target language selects RTASR; every other pair uses ASR.
        executor.execute(() -> {
            // Set again, since a stop queued before this start clears it when it runs.
            running = true;
            // 根据语言选择使用RTASR或ASR
            if ((StringUtils.isSame(language, "cn_uyghur")) ||
                    (StringUtils.isSame(language, "cn_tibetan")) ||
                    (StringUtils.isSame(tranLang, "cn_uyghur")) ||
                    (StringUtils.isSame(tranLang, "cn_tibetan"))) {
                // 使用讯飞官方RTASR，支持多语言和多翻译
                startRtasr(paraId, tag, language, tranLang, isSupport);
            } else {
                // 使用超脑ASR
                startAsr(paraId, tag, language, tranLang, isSupport);
            }
        });
    }

    @Override
    public void start(String tag, String language) {
        // Starts without translation: the target language is null and isSupport is false.
        start(tag, language, null,false);
    }

    /**
     * 通知录音状态
     */
    private void notifyRecordingState(boolean recording) {
        if (recordingListener != null) {
            recordingListener.onResult(recording);
        }
    }

    @Override
    public void setResultListener(Callback2<RTASRData> l) {
        resultListener = l;
    }

    @Override
    public void setTextCallback(Callback2<String> l) {
    }

    @Override
    public void setDurationListener(Callback2<Long> l) {
        durationListener = l;
    }

    /**
     * 通知结果回调
     */
    private void notifyRtasrData(RTASRData data) {
        // Null results are dropped without notifying the listener.
        if (data != null) {
            Logger.d(TAG, "notifyRTASRData " + data);
            if (resultListener != null) {
                resultListener.onResult(data);
            }
        }
    }

    @Override
    public void setAutoStop(boolean autoStop) {
    }

    /**
     * 通知识别耗时
     */
    private void notifyElapsed() {
        if (durationListener != null) {
            durationListener.onResult(elapsedMs);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * 启动录音服务
     */
    private void startRecordService() {
        // Called only after the engine has started. For microphone input the service is started
        // and bound; when ASR restarts for its next segment the service is still bound, so
        // recording starts here, otherwise it starts later in onServiceConnected.
        if (useExternalAudio) {
            // 外部音频，不绑定服务，直接启动
            Intent intent = new Intent(context, DeviceRecordLiveService.class);
            context.startService(intent);
        } else {
            // 内部麦克风
            Intent recordIntent = new Intent(context, AudioRecordService.class);
            context.startService(recordIntent);
            context.bindService(recordIntent, recordConnection, Context.BIND_AUTO_CREATE);
            if (bound && recordService != null) {
                recordService.startRecording();
            }
        }
    }

    /**
     * 定时任务方式计算识别时长
     */
    private void startTimer() {
        // ASR restarts call startTimer once per segment, so any earlier timer is shut down first
        // to keep only one ticking.
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        timer = Executors.newScheduledThreadPool(1);
        timer.scheduleWithFixedDelay(() -> {
            long now = System.currentTimeMillis();
            // Example: startTime 5000 with ticks at 5000, 6001 and 7002 adds 0, 1001 and 1001, so
            // elapsedMs becomes 2002; startAsr resets startTime just before each restart.
            elapsedMs += (now - startTime);
            startTime = now;
            notifyElapsed();
        }, 0L, 1L, TimeUnit.SECONDS);
    }

    /**
     * 停止定时任务
     */
    private void stopTimer() {
        // shutdown lets a tick already running finish but schedules no more; the executor is kept,
        // and startTimer replaces it.
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
    }

    /**
     * 返回录音开关状态查询
     */
    @Override
    public boolean isRecordingActive() {
        // Always false for external audio, since that path never binds.
        return bound && recordService != null && recordService.isRecording();
    }

    /**
     * 释放资源方法
     */
    @Override
    public void release() {
        // stop only queues its work; the shutdown that follows still lets that queued task run,
        // while stopRecordService below also runs at once on the caller's thread.
        if (running) stop();
        stopTimer();
        executor.shutdown();

        // 统一销毁翻译器资源
        translator.release();

        // 释放录音服务资源
        stopRecordService();
    }

    @Override
    public void setEnabled(boolean enabled) {

    }

    @Override
    public void setVolumeListener(Callback2<Double> volumeListener) {
        this.volumeListener = volumeListener;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void setErrorListener(Callback2<ErrorMsg> errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * 通知错误
     */
    private void notifyError(ErrorMsg errorMsg) {
        // Null messages are ignored, as are all errors when no listener is set.
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    @Override
    public void setOutputPath(String path) {

    }

    @Override
    public void setDebugEnabled(boolean debugEnabled) {
    }

    /**
     * 停止录音服务
     * 功能：解绑并停止AudioRecordService
     */
    private void stopRecordService() {
        // Recording stops first so the listener receives no more audio; unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (recordService != null) {
            recordService.stopRecording();
        }
        if (useExternalAudio) {
            // 外部音频，未绑定服务，直接停止
            Intent intent = new Intent(context, DeviceRecordLiveService.class);
            context.stopService(intent);
        } else {
            // bound is still false while a bind waits for onServiceConnected, so the unbind is
            // tried anyway.
            try {
                context.unbindService(recordConnection);
            } catch (IllegalArgumentException e) {
                // Not bound.
            }
            bound = false;
            Intent intent = new Intent(context, AudioRecordService.class);
            context.stopService(intent);
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    /**
     * 开始语音识别
     * 功能：与插件层交互，初始化并启动语音引擎
     */
    private void startAsr(String paraId, String msgId, String language, String tranLanguage, boolean tran) {

        // An unknown language reports error -1 with the message not find language and returns
        // without creating an engine.
        LanguageInfo lang = DefaultLanguageTable.findLanguage(language, DefaultLanguageTable.getAllLanguages());
        if (lang == null) {
            running = false;
            ErrorMsg errorMsg = new ErrorMsg(TAG, -1, "not find language");
            notifyError(errorMsg);
            return;
        }

        // 配置识别引擎参数
        rtasrMode = false; // 使用超脑ASR
        // A new ASR instance is created for every segment; RtasrAsrCallbacks calls back here
        // through dispatchStartAsr after each finished segment, with the same paraId, while
        // running is true.
        asr = new ASR(lang.getLanguage(), lang.getDomain(), lang.getAccent());
        asr.registerCallbacks(new RtasrAsrCallbacks(this, msgId, paraId, language, tranLanguage));

        // 音频配置
        AudioAttributes audioAttrs = new AudioAttributes();

        // 根据语言决定是否开启动态修正
        // 仅中文和英文开启wpgs动态修正功能
        if (lang.getLanguage().equals("zh_cn") || lang.getLanguage().equals("en_us")) {
            asr.dwa("wpgs");
            wpgsEnabled = true;
        } else {
            wpgsEnabled = false;
        }

        asr.vgap(1000);
        asr.vadEos(60000);
        // 启动识别
        int ret = asr.start(audioAttrs, TAG);
        Logger.d(TAG, "asr.arun ret:" + ret);

        // Only a return of 0 starts timing and audio; any other value clears running and reports
        // an error whose message is run error: followed by that value.
        if (ret == 0) {
            if (timer != null && !timer.isShutdown()) {
                elapsedMs += System.currentTimeMillis() - startTime;
            }
            startTime = System.currentTimeMillis();
            startTimer();
            startRecordService();
        } else {
            running = false;
            ErrorMsg errorMsg = new ErrorMsg(TAG, -1, "run error:" + ret);
            notifyError(errorMsg);
        }
    }

    /**
     * 开始讯飞官方RTASR实例（普通模式）
     * 功能：与插件层交互，初始化并启动语音引擎
     */
    private void startRtasr(String paraId, String msgId, String language, String tranLanguage, boolean tran) {
        rtasrMode = true;
        // One RTASR instance serves the whole session; unlike ASR it is not recreated per segment.
        rtasr = new RTASR(Key.getIflyRtasrKeyDefault());
        rtasr.registerCallbacks(new RTASRCallbacks() {

            @Override
            public void onResult(RTASR.RtAsrResult result, Object usrTag) {
                String sid = result.getSid(); // 转写结果sid
                String data = result.getData(); // 识别文本
                String src = result.getTransResult().getSrc(); // 翻译原文
                String dst = result.getTransResult().getDst(); // 译文
                Logger.d(TAG, "-----------------------------------");
                Logger.d(TAG, "data:" + data);
                Logger.d(TAG, "data status:" + result.getStatus());
                Logger.d(TAG, "src:" + src);
                Logger.d(TAG, "dst:" + dst);
                Logger.d(TAG, "transstatus:" + result.getTransResult().getStatus());
                Logger.d(TAG, "sid:" + sid);
                Logger.d(TAG, "tag:" + usrTag);
                Logger.d(TAG, "-----------------------------------");

                int dataStatus = result.getStatus();
                int tranStatus = result.getTransResult().getStatus();

                // Each callback builds one object holding both the text and the translation, but
                // it is delivered only when one of the two statuses is 2.
                RTASRData rtasrData = new RTASRData(msgId, paraId, dataStatus, language, data, tranStatus, tranLanguage, dst);

                // 数据段接收结束
                if (dataStatus == 2) {
                    rtasrData.setPid(UUID.randomUUID().toString());
                    lastData = rtasrData;
                    notifyRtasrData(rtasrData);
                }
                // 翻译段接收结束
                if (tranStatus == 2) {
                    if (lastData != null) {
                        rtasrData.setPid(lastData.getPid());
                        notifyRtasrData(rtasrData);
                    }
                }
            }

            @Override
            public void onError(RTASR.RtAsrError error, Object usrTag) {
                Logger.d(TAG, "errorcode:" + error.getCode());
                Logger.d(TAG, "errortag:" + (String) usrTag);
                // running is cleared before stop so that onAudioData stops writing at once; stop
                // then does its cleanup on the executor.
                running = false;
                stop();
            }

            @Override
            public void onBeginOfSpeech() {

            }

            @Override
            public void onEndOfSpeech() {

            }

        });

        rtasr.lang(language);
        rtasr.transType("normal");

        //vad过滤静音音频
        rtasr.vadMdn(2);
        // A translation strategy and target language are set only when isSupport is true.
        if (tran) {
            rtasr.transStrategy(2);
            rtasr.targetLang(tranLanguage);
        }
        int ret = rtasr.start(msgId);
        Logger.d(TAG, "rtasr.start ret:" + ret);

        if (ret == 0) {
            startTime = System.currentTimeMillis();
            startTimer();
            startRecordService();
        } else {
            running = false;
            ErrorMsg errorMsg = new ErrorMsg(TAG, -1, "run error:" + ret);
            notifyError(errorMsg);
        }
    }

    /**
     * 停止语音识别
     * 功能：发送停止命令并结束识别流程
     */
    @Override
    public void stop() {
        // All cleanup runs on the executor, after any start still queued there. In RTASR mode the
        // last finished result is re-sent with data state 3 and translation state 0 as the final
        // message; ASR sessions get that message from RtasrAsrCallbacks instead. running is
        // cleared at once, so a start that follows passes its guard.
        running = false;
        executor.execute(() -> {
            Logger.d(TAG, "stopRTASR");
            if (lastData != null && rtasrMode) {
                lastData.setDataState(3);
                lastData.setTranState(0);
                notifyRtasrData(lastData);
            }
            stopTimer();
            // Elapsed time is reset and reported as 0, so the listener sees the counter cleared.
            elapsedMs = 0;
            notifyElapsed();
            stopRecordService();
            if (asr != null) asr.stop(false);
            if (rtasr != null) rtasr.stop();
            // Cleared again after the engines are stopped; when stop or onError already cleared
            // it, this changes nothing.
            running = false;
        });
    }

    /**
     * 获取当前识别时长（毫秒）
     *
     * @return 累计识别耗时 毫秒
     */
    @Override
    public long getElapsed() {
        return elapsedMs;
    }

    /**
     * 查询是否正在识别
     */
    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setUseExternalAudio(boolean useExternalAudio) {
        this.useExternalAudio = useExternalAudio;
    }

    @Override
    public void feedAudio(byte[] audioChunk) {

    }

    // 供ASR识别回调访问的内部方法

    String getPid() {
        return pid;
    }

    /**
     * Called by RtasrAsrCallbacks when a segment begins, or when a final result arrives without a
     * pid.
     */
    void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * Stored so that stop in RTASR mode and later translations can refer to the latest ASR result.
     */
    void setLastData(RTASRData lastData) {
        this.lastData = lastData;
    }

    String getLanguage() {
        return language;
    }

    String getTranLanguage() {
        return tranLanguage;
    }

    String getTag() {
        return tag;
    }

    boolean isTran() {
        return isTran;
    }

    Translator getTranslator() {
        return translator;
    }

    boolean isRunningFlag() {
        return running;
    }

    /**
     * Cleared by RtasrAsrCallbacks on an engine error, before it calls stop.
     */
    void setRunning(boolean running) {
        this.running = running;
    }

    void dispatchRtasrData(RTASRData data) {
        notifyRtasrData(data);
    }

    /**
     * Runs startAsr on the calling thread rather than through the executor.
     */
    void dispatchStartAsr(String paraId, String msgId, String language, String tranLanguage, boolean tran) {
        startAsr(paraId, msgId, language, tranLanguage, tran);
    }

}
