/*
 * Runs a real-time speech recognition session. startRecognition sets up an RTASR client on one
 * worker thread and starts it. It then starts either the local AudioRecordService, bound through
 * serviceConnection, or DeviceRecordLiveService, whose audio is pushed in through writeAudioData.
 * Microphone chunks flow from onAudioData into rtasr.write and into a PCM cache file, which
 * exportAac later closes and turns into AAC. Results come back through RtasrResultCallback, which
 * converts Chinese script, tracks the speaker role and a paragraph id (pid) shared across packets,
 * and forwards RTASRData to resultListener. A one-second timer sums elapsed time across pause and
 * resume, and start, stop and export tasks run in submission order on workExecutor.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.response.RTASRRawData;
import com.selviro.ai.data.response.RTASRRawResult;
import com.selviro.ai.service.AudioRecordService;
import com.selviro.ai.service.DeviceRecordLiveService;
import com.zqc.opencc.android.lib.ChineseConverter;
import com.zqc.opencc.android.lib.ConversionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RtasrModelImpl2 implements AsrModel {
    /**
     * Created anew on the worker thread for each start and null until the first start task runs,
     * which is why every writer checks it before use.
     */
    public RTASR rtasr;

    /**
     * Read when a session starts, to pick the roleType, and in every result callback; when false,
     * role parsing is skipped and results carry the cached role.
     */
    public boolean voiceSeparation;
    /**
     * Used only for the local translation of Cantonese segment-final packets in
     * RtasrResultCallback.
     */
    public final Translator exporter;

    /**
     * Resolved at construction from the app cache dir and replaceable with setPcmPath; each new
     * FileOutputStream on it truncates the previous recording, since append mode is not used.
     */
    public String pcmPath = AppContextProvider.getContext().getCacheDir() + File.separator + PCM_FILE_NAME;
    /**
     * Open while recording and null when closed; writePcmData and closePcmOutputStream use null as
     * the signal that nothing is open.
     */
    public OutputStream pcmStream;

    public static final String PCM_FILE_NAME = "temp_record_audio.pcm";


    /**
     * Volatile because the audio callback thread, the worker and the SDK callback all read or
     * write it. It is set true synchronously in startRecognition before the worker task runs, so
     * it also blocks a second start.
     */
    public volatile boolean running;
    //结果回调
    public Callback2<RTASRData> resultListener;
    public static final String TAG = "RTASRModelImplIf";

    /**
     * A single thread, so start, stop and export tasks run one at a time in the order they were
     * submitted; release shuts it down, after which stopRecording returns early.
     */
    public final ExecutorService workExecutor;

    /**
     * These four are kept so that resume can restart an ended session with the same tag and
     * languages.
     */
    public String sourceLanguage;

    public String targetLanguage;

    public boolean transEnabled;

    public String tag;

    public AudioRecordService recordService;
    public boolean serviceBound = false;
    public final Context appContext;

    /**
     * True means DeviceRecordLiveService is started and audio arrives through writeAudioData;
     * false means the bound AudioRecordService feeds onAudioData.
     */
    public boolean externalAudio;

    /**
     * The packet that closed the last segment (status 2); a later translation-final packet reuses
     * its pid.
     */
    public RTASRData lastData;

    /**
     * Paragraph id shared by every packet of one segment; null means the next packet must create a
     * new one.
     */
    public String pid;

    public Callback2<Long> durationListener;
    public Callback2<Double> dbListener;
    public ScheduledExecutorService timerExecutor;
    /**
     * Checked for each audio chunk: while true, microphone data is neither sent nor cached, but
     * the session stays open.
     */
    public volatile boolean paused;


    /**
     * Timer state: segmentStart is the wall-clock millis of the last tick or resume,
     * accumulatedTime the elapsed millis summed over ticks, and totalDuration its last published
     * copy.
     */
    public long segmentStart;
    public long accumulatedTime;
    public long totalDuration;


    public Callback2<ErrorMsg> errorListener;

    public RtasrModelImpl2() {
        appContext = AppContextProvider.getContext();
        exporter = new TranslateModelImpl();
        workExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Last speaker role seen in results; it is reset on each start so that a new session does not
     * inherit the previous speaker.
     */
    public int role = 0;

    /**
     * 启动实时识别，tag为业务标识
     *
     * @param ctag 标记
     */
    @Override
    public synchronized void startRecognition(String ctag, String lang, String tranLanguage, boolean isEnable) {
        // Synchronized together with this check, so two concurrent callers cannot both pass it and
        // start two clients.
        if (running) {
            return;
        }
        //通知其他app，我要开始录音了
        AudioFocusHelper.requestFocus(AppContextProvider.getContext());

        sourceLanguage = lang;
        targetLanguage = tranLanguage;
        transEnabled = isEnable;
        this.tag = ctag;
        //role 每次开启重置为0
        role = 0;
        //开始识别
        running = true;
        paused = false;
        pid = null;

        //如果有在循环服务识别，则需要重置一下总识别时长
        if (accumulatedTime == 0) {
            // stopRecording zeroes accumulatedTime, so a fresh start clears the total. When a
            // session ended without stop, for example after an SDK error, a restart from resume
            // keeps counting from the old value.
            totalDuration = 0;
        }
        // Client setup runs off the caller's thread. running is already true, so a repeat start
        // arriving before this task runs is still rejected.
        workExecutor.execute(() -> {
            rtasr = new RTASR(Key.getIflyRtasrKeyDefault());
            // The callback captures this start's languages and tag, so results are labelled with
            // them even if the fields change later.
            rtasr.registerCallbacks(new RtasrResultCallback(this, lang, tranLanguage, isEnable, ctag));
            String langValue;
            // Traditional Chinese variants are recognised as "cn"; onResult converts the text to
            // traditional script locally.
            if ("zh-Hant".equals(lang) || "zh-TW".equals(lang)) {
                //强制中文
                langValue = "cn";
            } else {
                langValue = lang;
            }
            rtasr.lang(langValue);
            rtasr.transType("normal");
            rtasr.vadMdn(2);
            rtasr.roleType(voiceSeparation ? 2 : 0);
            //开启同声传译
            if (isEnable) {
                rtasr.transStrategy(2);
                String transTargetLanguage;
                // The target language is mapped the same way, and the translated text is converted
                // in onResult.
                if ("zh-Hant".equals(tranLanguage) || "zh-TW".equals(tranLanguage)) {
                    transTargetLanguage = "cn";
                } else {
                    transTargetLanguage = tranLanguage;
                }
                rtasr.targetLang(transTargetLanguage);
            }
            Logger.i("RTASRModelImplIf", "lang = " + lang + " tranLanguage = " + tranLanguage + " isEnableVoiceSeparation = " + voiceSeparation);
            // ctag comes back as usrTag in every callback and becomes the first field of each
            // RTASRData.
            int ret = rtasr.start(ctag);
            Logger.d(TAG, "mRTASR.start ret:" + ret);
            // Only a zero return starts the timer, audio and PCM cache; any other value rolls
            // running back, so isRunning and a later start behave as if nothing had started.
            if (ret == 0) {
                running = true;
                // Set before startTimer because the timer's first tick fires immediately and
                // measures from this value.
                segmentStart = System.currentTimeMillis();
                startTimer();
                startAudioService();
                // 开始记录录音PCM数据
                if (externalAudio) {
                    initPcmOutputStream();
                }
            } else {
                running = false;
                notifyError(new ErrorMsg(TAG, -1, "run error:" + ret));
            }
        });
    }

    /**
     * 启动录音服务，去录音
     */
    private void startAudioService() {

        // startService keeps the service alive apart from the binding.
        if (externalAudio) {
            Intent intent = new Intent(appContext, DeviceRecordLiveService.class);
            appContext.startService(intent);
        } else {
            Intent intent = new Intent(appContext, AudioRecordService.class);
            appContext.startService(intent);
            // bindService completes asynchronously, so on the first start serviceBound is still
            // false and recording begins later, in onServiceConnected.
            appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Recording can begin here only when an earlier start already completed the binding.
            if (serviceBound) {
                if (recordService != null) {
                    recordService.startRecording();
                }
            }
        }


    }

    /**
     * 服务连接
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the RecordServiceBinder of AudioRecordService in this
            // process.
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            recordService = binder.getService();
            serviceBound = true;
            recordService.setNotification(appContext.getString(com.selviro.ai.R.string.ysai_recording),
                    appContext.getString(com.selviro.ai.R.string.ysai_recording_recognition), null);

            // This listener ties the PCM file to the recorder state, opening it when recording
            // starts and closing it when recording stops. A service stop issued by stopRecording
            // therefore closes the file through this callback.
            recordService.setRecordListener(new AudioRecordService.RecordStateListener() {

                @Override
                public void onRecordStateChanged(boolean isRecording) {
                    if (isRecording) {
                        initPcmOutputStream();
                    } else {
                        closePcmOutputStream();
                    }
                }

                @Override
                public void onAudioData(byte[] data, int len) {
                    //录音原始数据
                    if (running && rtasr != null && !paused) {
                        //同步发送数据给服务器
                        rtasr.write(data);
                        //合并存储起来
                        writePcmData(data, 0, len);
                    }
                }

                @Override
                public void onDb(double db) {
                    // Levels are forwarded only when a listener is set.
                    if (dbListener != null) {
                        dbListener.onResult(db);
                    }
                }
            });

            //识别中则开始录音
            if (running) {
                // Covers the first start, when startAudioService ran before the binding was
                // complete.
                recordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the local state is cleared; the next start calls bindService again.
            serviceBound = false;
            recordService = null;
        }
    };


    /**
     * 打开pcm输出流
     */
    private void initPcmOutputStream() {
        // Replaces any earlier file at pcmPath; an open failure is only logged.
        File file = new File(pcmPath);
        try {
            pcmStream = new FileOutputStream(file);
            Logger.d(TAG, "initPcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * 写pcm数据到文件
     *
     * @param data
     * @param pos
     * @param len
     */
    private void writePcmData(byte[] data, int pos, int len) {
        // With no open stream, for example before recording starts or after export closed it, the
        // chunk is simply not cached.
        if (pcmStream == null) {
            return;
        }
        try {
            pcmStream.write(data, pos, len);
        } catch (IOException e) {
            Logger.e(TAG, "writePcmData error " + e.getMessage());
        }
    }

    /**
     * 关闭pcm输出流
     */
    private void closePcmOutputStream() {
        if (pcmStream == null) {
            return;
        }
        try {
            pcmStream.close();
            // Nulled only after a successful close, so a failed close leaves the stream reference
            // in place.
            pcmStream = null;
            Logger.d(TAG, "closePcmOutputStream");
        } catch (IOException e) {
            Logger.d(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }


    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public void setDurationListener(Callback2<Long> callback) {
        this.durationListener = callback;
    }

    @Override
    public void setDbListener(Callback2<Double> callback) {
        this.dbListener = callback;
    }

    private void startTimer() {
        // Any previous timer is shut down first, so only one tick task updates the counters.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
        timerExecutor = Executors.newScheduledThreadPool(1);
        // The first tick runs at once and then one second after each finish. Each tick adds the
        // time since segmentStart: ticks at T, T+1000 and T+2005 give accumulatedTime 0, 1000 and
        // 2005.
        timerExecutor.scheduleWithFixedDelay(() -> {
            // 计算本次段耗时（毫秒）
            long now = System.currentTimeMillis();
            accumulatedTime += (now - segmentStart);
            segmentStart = now;
            // 设置总耗时并通知
            totalDuration = accumulatedTime;
            notifyDuration();
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void stopTimer() {
        // shutdown lets a running tick finish but schedules no more.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
    }

    private void notifyDuration() {
        if (durationListener != null) {
            // Reports milliseconds; it is called from the timer thread, and on stop from the
            // worker after the counter is zeroed.
            durationListener.onResult(accumulatedTime);
        }
    }


    @Override
    public void writeAudioData(byte[] data) {
        // Only used in external-audio mode; null or empty data, or data arriving before the client
        // exists, is ignored.
        if (externalAudio) {
            if (data != null && data.length > 0) {
                if (rtasr != null) {
                    rtasr.write(data);
                    writePcmData(data, 0, data.length);
                }
            }
        }

    }

    public class RtasrResultCallback implements RTASRCallbacks {
        /**
         * Outer state such as role, pid, lastData and notification is reached through model, while
         * voiceSeparation is read from the enclosing instance.
         */
        public final RtasrModelImpl2 model;
        public final String language;
        public final String tranLanguage;
        public final boolean isTran;
        public final String tag;

        public RtasrResultCallback(final RtasrModelImpl2 model,
                                   final String language,
                                   final String tranLanguage,
                                   final boolean isTran,
                                   final String tag) {
            this.model = model;
            this.language = language;
            this.tranLanguage = tranLanguage;
            this.isTran = isTran;
            this.tag = tag;
        }

        @Override
        public void onResult(RTASR.RtAsrResult result, Object usrTag) {
            String sid = result.getSid();
            String data = result.getData();


            // Recognition ran as "cn" for these languages, so the simplified result is converted
            // to traditional script here, with the Taiwan variant for zh-TW.
            if ("zh-Hant".equals(language)) {
                data = ChineseConverter.convert(data, ConversionType.S2T, AppContextProvider.getContext());
            } else if ("zh-TW".equals(language)) {
                data = ChineseConverter.convert(data, ConversionType.S2TW, AppContextProvider.getContext());
            }

            // The same conversion is applied to the translated text when the target is a
            // traditional variant.
            String transData = result.getTransResult().getDst();
            if ("zh-Hant".equals(tranLanguage)) {
                transData = ChineseConverter.convert(transData, ConversionType.S2T, AppContextProvider.getContext());
            } else if ("zh-TW".equals(tranLanguage)) {
                transData = ChineseConverter.convert(transData, ConversionType.S2TW, AppContextProvider.getContext());
            }

            Logger.d(TAG, "-----------------------------------");
            Logger.d(TAG, "data:" + data);

            // JSON解析处理角色信息
            int role = 0;
            // Role 0 means no role was found in this packet.
            String rawResult = result.getRawResult();
            // The role is nested JSON: the raw result's data field is itself a JSON string that is
            // parsed a second time. Any parse failure leaves role at 0.
            if (voiceSeparation) {
                try {
                    RTASRRawResult rtasrRawResult = Json.fromJson(rawResult, RTASRRawResult.class);
                    if (rtasrRawResult != null && rtasrRawResult.getData() != null) {
                        RTASRRawData rtasrRawData = Json.fromJson(rtasrRawResult.getData(), RTASRRawData.class);
                        String roleStr = rtasrRawData.getRole();
                        if (roleStr != null) {
                            Logger.d(TAG, "role:" + roleStr);
                            try {
                                role = Integer.parseInt(roleStr);
                            } catch (NumberFormatException e) {
                                Logger.e(TAG, "Error parsing role: " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Error parsing JSON: " + e.getMessage());
                }
            }

            // 更新全局角色状态
            if (role != 0 && role != model.role) {
                model.role = role; // 记录最新角色
            } else {
                role = model.role; // 使用缓存角色
            }

            Logger.d(TAG, "data status:" + result.getStatus());
            Logger.d(TAG, "src:" + result.getTransResult().getSrc());
            Logger.d(TAG, "dst:" + transData);
            Logger.d(TAG, "transstatus:" + result.getTransResult().getStatus());
            Logger.d(TAG, "sid:" + sid);
            Logger.d(TAG, "tag:" + usrTag);
            Logger.d(TAG, "-----------------------------------");


            int status = result.getStatus();
            int transStatus = result.getTransResult().getStatus();
            // usrTag is the ctag that was passed to rtasr.start.
            RTASRData rtasrData = new RTASRData((String) usrTag, sid,
                    status, language, data,
                    transStatus, tranLanguage, transData);

            //段角色，全局更新，避免中间包没有角色问题
            rtasrData.setRole(role);

            //status 为0且转译关闭，一定要传pid/transStatus 为0，且转译开启
            if (status == 0) {
                // Status 0 gets a fresh paragraph id. When translation is on and the translation
                // status is not 0, the packet is sent without a pid and the current id is left
                // unchanged.
                if (!isTran || transStatus == 0) {
                    model.pid = UUID.randomUUID().toString();
                    rtasrData.setPid(model.pid);
                }
            }
            //status 为1，一定要传pid
            if (status == 1) {
                // Status 1 joins the open paragraph, creating an id if none is open yet.
                if (model.pid == null) {
                    model.pid = UUID.randomUUID().toString();
                }
                rtasrData.setPid(model.pid);
            }

            //status为2，一定要传pid
            if (status == 2) {
                // Ids are also created lazily here, so a segment whose first packet is already
                // status 2 still gets one.
                if (model.pid == null) {
                    model.pid = UUID.randomUUID().toString();
                }
                rtasrData.setPid(model.pid);
                //语音断句标识，清空，下次要用新的pid
                model.pid = null;
                //语音断句保存data
                model.lastData = rtasrData;
            }
            //传译最终包无原文数据，需要补上
            if (transStatus == 2) {
                // Translation-final packets take the id of the last closed segment, which
                // overrides any id set above, so listeners can attach the translation to that
                // segment.
                if (model.lastData != null) {
                    rtasrData.setPid(model.lastData.getPid());
                }
            }

            //有结果回调
            model.notifyResult(rtasrData);

            //有部分语言不支持服务器文字的后处理，需要本地再翻译
            //不走翻译接口的结果，这里我们需要特别处理一下。
            if (!("cn".equals(language) || "cn".equals(tranLanguage)
                    || "zh-Hant".equals(language) || "zh-Hant".equals(tranLanguage)
                    || "zh-TW".equals(language) || "zh-TW".equals(tranLanguage))) {

                //对方不支持一些语言的后处理（标点符号断句），补触发断句标识，后处理；暂只处理粤语。
                if ("cn_cantonese".equals(language) || "cn_cantonese".equals(tranLanguage)) {
                    //需要本地处理逻辑
                    if (rtasrData.getDataState() == 2) {
                        //有部分语言不支持服务器拼接
                        String srcData = StringUtils.clean(rtasrData.getData());
                        // Reached only in Cantonese sessions with no Chinese or
                        // traditional-Chinese side, and only for packets whose data state is 2,
                        // after the source text is cleaned.
                        if (!StringUtils.isEmpty(srcData)) {
                            // When the callback runs, it changes the same RTASRData object that
                            // was already delivered. It then notifies again with data state 0 and
                            // translation state 2, so listeners receive this object twice.
                            model.exporter.translate(tag, language, tranLanguage, srcData, translateData -> {
                                // A null result leaves the first delivery as the only one.
                                if (translateData != null) {
                                    //修正接口结果
                                    rtasrData.setDataState(0);
                                    rtasrData.setTranState(2);
                                    rtasrData.setTransData(translateData.getOutText());
                                    model.notifyResult(rtasrData);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onError(RTASR.RtAsrError rtAsrError, Object usrTag) {
            Logger.d(TAG, "errorcode:" + rtAsrError.getCode());
            Logger.d(TAG, "errortag:" + (String) usrTag);
            // Only running is cleared; the timer and audio service keep their state, and a later
            // resume sees running as false and restarts recognition.
            model.running = false;
        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }
    }


    /**
     * 设置结果回调
     *
     * @param listener
     */
    @Override
    public void setResultListener(Callback2<RTASRData> listener) {
        resultListener = listener;
    }

    private void notifyError(ErrorMsg msg) {
        // Errors are reported only when a listener is set.
        if (errorListener != null && msg != null) {
            errorListener.onResult(msg);
        }
    }

    /**
     * 设置错误回调
     *
     * @param listener
     */
    @Override
    public void setErrorListener(Callback2<ErrorMsg> listener) {
        errorListener = listener;
    }


    /**
     * 回调结果数据给监听器
     */
    private void notifyResult(RTASRData data) {
        if (data != null) {
            // Runs on whichever thread called it: the SDK callback thread, or the thread of the
            // translation callback.
            Logger.d(TAG, "notifyRTASRData " + data.toString());
            if (resultListener != null) {
                resultListener.onResult(data);
            }
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // stopRecording only queues its work, and shutdown still lets that queued task run, so the
        // recogniser stops after release returns.
        stopRecording();
        stopTimer();
        // Queued after any pending start task, which may still start or bind the service.
        if (!workExecutor.isShutdown()) {
            workExecutor.execute(() -> {
                if (externalAudio) {
                    Intent intent = new Intent(appContext, DeviceRecordLiveService.class);
                    appContext.stopService(intent);
                } else {
                    // 解绑服务并停止服务
                    try {
                        appContext.unbindService(serviceConnection);
                    } catch (IllegalArgumentException e) {
                        // The session never reached startAudioService.
                    }
                    serviceBound = false;
                    Intent intent = new Intent(appContext, AudioRecordService.class);
                    appContext.stopService(intent);
                }
            });
        }
        workExecutor.shutdown();
        // Cleared so that results arriving after release reach no listener.
        resultListener = null;

        //释放，通知其他app我拿完焦点了
        AudioFocusHelper.abandonFocus(AppContextProvider.getContext());

        role = 0;
    }

    @Override
    public boolean isAudioServiceRecording() {
        // False until the binding is complete, even if the service is already running.
        return serviceBound && recordService != null && recordService.isRecording();
    }

    /**
     * 停止识别
     */
    @Override
    public void stopRecording() {
        // After release has shut down the executor, stopping does nothing.
        if (workExecutor == null || workExecutor.isShutdown()) {
            return;
        }
        // Queued behind any pending start task, so the client created by that start is the one
        // that gets stopped.
        running = false;
        workExecutor.execute(() -> {
            // Zeroing before notifyDuration tells the listener the counter is 0 and marks the next
            // start as fresh.
            accumulatedTime = 0;
            stopTimer();
            notifyDuration();

            //停止录音
            if (externalAudio) {
                Intent intent = new Intent(appContext, DeviceRecordLiveService.class);
                appContext.stopService(intent);
                closePcmOutputStream();
            } else {
                // A bound service that stops recording closes the PCM stream through its state
                // callback; with no service, the stream is closed here directly.
                if (serviceBound) {
                    if (recordService != null) {
                        recordService.stopRecording();
                    } else {
                        //捕获结果，关闭流，非异步
                        closePcmOutputStream();
                    }
                } else {
                    //捕获结果, 关闭流，非异步
                    closePcmOutputStream();
                }
            }
            // Cleared before rtasr.stop so that onAudioData stops writing to a client that is
            // being stopped.
            running = false;

            if (rtasr != null) {
                rtasr.stop();
            }
        });
    }

    /**
     * 是否在识别中
     */
    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * 暂停识别
     */
    @Override
    public void pause() {
        // The session and capture stay open; onAudioData drops chunks and time stops counting.
        boolean counting = timerExecutor != null && !timerExecutor.isShutdown();
        paused = true;
        stopTimer();
        if (counting) {
            long now = System.currentTimeMillis();
            accumulatedTime += (now - segmentStart);
            segmentStart = now;
            totalDuration = accumulatedTime;
        }
    }

    /**
     * 继续识别
     */
    @Override
    public void resume() {
        paused = false;
        // Resetting segmentStart leaves the paused interval out, because the next tick only adds
        // the time since now.
        segmentStart = System.currentTimeMillis();
        // If the session ended meanwhile, for example through an SDK error, a new one is started
        // with the saved tag and languages.
        if (running) {
            //重启计时器
            startTimer();
        } else {
            //重启识别
            startRecognition(tag, sourceLanguage, targetLanguage, transEnabled);
        }
    }

    @Override
    public boolean isSeparationSupported() {
        return false;
    }

    /**
     * 设置是否开启声纹分离
     *
     * @param isEnable
     */
    @Override
    public void setVoiceSeparation(boolean isEnable) {
        this.voiceSeparation = isEnable;
    }

    /**
     * 设置是否使用外置录音数据
     *
     * @param useExternalAudioData
     */
    @Override
    public void setExternalAudio(boolean useExternalAudioData) {
        externalAudio = useExternalAudioData;
    }

    /**
     * 设置支持回音消除
     *
     * @param isEnable
     */
    @Override
    public void setEchoCancellation(boolean isEnable) {
    }

    /**
     * 设置支持降噪
     *
     * @param isEnable
     */
    @Override
    public void setNoiseSuppression(boolean isEnable) {
    }

    @Override
    public boolean isRecordingPaused() {
        return paused;
    }

    /**
     * 设置pcm存储地址
     *
     * @param path
     */
    @Override
    public void setPcmPath(String path) {
        pcmPath = path;
    }

    /**
     * pcm生成aac保存到文件目录，完成后回调
     *
     * @param callback
     */
    @Override
    public void exportAac(Callback2<String> callback) {
        // Runs on the worker, so it waits for any queued stop. The stream is closed first so that
        // the file is complete before conversion.
        workExecutor.execute(() -> {
            //先关流文件吧 pcmOutputStream
            closePcmOutputStream();

            //转码处理
            Context appContext = AppContextProvider.getContext();
            String inputPath = pcmPath;
            // Named by the formatted current time, under the files dir plus Constants.AUDIO_DIR.
            String outputPath = appContext.getFilesDir() + Constants.AUDIO_DIR + TimeFormat.formatFileName(System.currentTimeMillis()) + ".aac";
            File file = new File(outputPath);
            // The parent directory is created when needed; a false result is only logged.
            if (!file.exists()) {
                boolean mkdirs = file.getParentFile().mkdirs();
                Logger.d(TAG, "mkdirs result " + mkdirs);
            }
            boolean result = AudioConverter.pcmToAac(inputPath, outputPath, 16000, 1);
            // On success the PCM cache is deleted and the AAC path returned; on failure the PCM
            // file stays and the callback gets null.
            if (result) {
                //删除流文件
                File pcmFe = new File(inputPath);
                if (pcmFe.exists()) {
                    pcmFe.delete();
                }
                callback.onResult(outputPath);
            } else {
                callback.onResult(null);
            }
        });
    }

    /**
     * 启动语音识别
     *
     * @param tag  唯一标识
     * @param lang 语言
     */
    @Override
    public void startRecognitionWithTag(String tag, String lang) {
        // Recognition only, with translation off and an empty target language.
        startRecognition(tag, lang, "", false);
    }

}
