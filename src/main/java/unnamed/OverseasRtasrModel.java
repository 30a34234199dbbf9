/*
 * Runs a streaming speech-recognition session on the RTASR engine in the EU or SG region. Audio
 * comes either from a bound microphone recording service or from buffers the caller pushes in.
 * Each result, decibel level, elapsed time and start failure is relayed to the registered
 * listeners. start() queues all engine setup on a single-thread executor, so stopRecognition() and
 * saveAsAac() calls made later run behind it in submission order. Segments with status 2 are also
 * sent to a separate translator and delivered a second time with the translation attached. While
 * the microphone records, the raw PCM is copied to a file that saveAsAac() later converts and
 * deletes.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.iflytek.sparkchain.core.asr.RegionType;
import com.iflytek.sparkchain.core.rtasr.RTASR;
import com.iflytek.sparkchain.core.rtasr.RTASRCallbacks;
import com.sparkchain.audio.AudioCodec;
import com.sparkchain.audio.AudioEncoder;
import com.selviro.ai.R;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.response.RTASRRawResultOversea;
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

/**
 * 海外版实时听写
 */
public class OverseasRtasrModel implements AsrModel {
    public static final String TAG = "RTASRModelImplIfOversea";
    /**
     * A new engine is created on every start() inside the executor task, and it is null until the
     * first such task runs, which is why the microphone callback checks it before writing.
     */
    public RTASR rTasr;
    public AsrModel.Callback2<RTASRData> resultListener;

    public static final String PCM_FILE_NAME = "temp_record_audio.pcm";
    /**
     * Resolved once at construction; setPcmPath can redirect it, and the next initPcmOutputStream
     * truncates whatever file is at that path.
     */
    public String pcmPath = AppContextProvider.getContext().getCacheDir() + File.separator + PCM_FILE_NAME;
    public AsrModel.Callback2<Double> dbListener;
    public AsrModel.Callback2<Long> durationListener;
    public AsrModel.Callback2<ErrorMsg> errorListener;
    /**
     * Cleared on an engine error, on a result with status 3, on a failed engine start and in
     * stopRecognition; start() and resume() read it to decide whether a session is already live.
     */
    public volatile boolean mIsRecording;
    /**
     * Only gates audio writes and the timer; the engine session stays open while paused.
     */
    public volatile boolean mIsPause;
    /**
     * Reference point the timer measures from; each tick moves it to the tick time so only the new
     * interval is added to mElapsedTime.
     */
    public long mStartTime;
    public long mElapsedTime;
    public ScheduledExecutorService mScheduledExecutorService;
    public OutputStream pcmOutputStream;
    /**
     * Most recent result that was not an end marker; it is re-sent as the end-of-session
     * notification instead of the status-3 result itself.
     */
    public RTASRData lastData;
    /** Id of the sentence in progress: all its results carry it; a status-2 result ends it. */
    public String sentenceId = UUID.randomUUID().toString();
    /**
     * 当前是否使用外部数据
     */
    public boolean useExternalAudioData;
    public final Context mContext;
    public String from;
    public String to;
    public boolean needTranslate;
    public boolean doSpeakerSeparation;
    /**
     * Last nonzero speaker role seen in this session, carried forward onto results that report
     * none; reset to 0 on start and release.
     */
    public int roleType = 0;
    public AudioEncoder encoder;
    public final Translator translator;
    public AudioRecordService mRecordService;
    public boolean mServiceBound = false;
    /**
     * A single thread serialises engine setup, stop and AAC conversion; once release() shuts it
     * down, start() and saveAsAac() would be rejected with RejectedExecutionException, while
     * stopRecognition() checks for this and does nothing.
     */
    public final ExecutorService mAvailableExecutor = Executors.newSingleThreadExecutor();

    // 创建 Service 连接
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            mRecordService = binder.getService();
            mServiceBound = true;
            mRecordService.setNotificationContent(mContext.getString(R.string.ysai_recording),mContext.getString(R.string.ysai_recording_recognition),null);
            mRecordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onDbChanged(double db) {
                    if (dbListener != null) dbListener.onResult(db);
                }

                @Override
                public void onRecordingStateChanged(boolean isRecording) {
                    if (isRecording) {
                        // The PCM file follows the service's recording state, so each recording
                        // run starts a fresh, truncated file and the stream is closed when
                        // recording stops.
                        initPcmOutputStream();
                    } else {
                        closePcmOutputStream();
                    }
                }

                @Override
                public void onAudioData(byte[] audioData, int readSize) {
                    // Audio is forwarded only while a session is live, not paused, uses the
                    // microphone, and has an engine; buffers arriving before the executor task has
                    // created rTasr are dropped.
                    if (mIsRecording && rTasr != null && !mIsPause && !useExternalAudioData) {
                        writeAudio(audioData);
                        writePcmData(audioData, 0, audioData.length);
                    }
                }
            });
            // Binding completes asynchronously, so startRecordService usually finds the service
            // unbound; recording is started here once the connection arrives, provided the session
            // is still running in microphone mode.
            if (mIsRecording && !useExternalAudioData) {
                mRecordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceBound = false;
            mRecordService = null;
        }
    };
    public String oauth;

    public OverseasRtasrModel() {
        mContext = AppContextProvider.getContext();
        translator = new OverseaTranslateModel();
        // Used only for non-EU server types, see writeAudio; release() disposes it, so the model
        // is single-use afterwards.
        encoder = new AudioEncoder(AudioCodec.SPEEX_WB, 16000, 7);
    }

    @Override
    public void startSimple(String userKey, String sourceLang) {
        // Recognition only: an empty target language and translation flag false.
        start(userKey, sourceLang, "", false);
    }

    @Override
    public synchronized void start(String userKey, String fromLang, String toLang, boolean isTranslate) {
        // Synchronized with an early return, so a second start while a session runs is ignored;
        // the flag is set before the asynchronous setup, so the engine does not exist yet when
        // start returns.
        if (mIsRecording) {
            return;
        }
        AudioFocusHelper.request(AppContextProvider.getContext());
        this.from = fromLang;
        this.to = toLang;
        this.needTranslate = isTranslate;
        this.oauth = userKey;
        roleType = 0;
        mIsRecording = true;
        mIsPause = false;
        mAvailableExecutor.execute(() -> {
            // 根据服务器类型选择区域
            int serverType = AppSettings.getInstance().getServerType();
            // The region is read on every start, so a changed server setting takes effect at the
            // next session.
            if (serverType == Constants.SERVER_TYPE_EU) {
                rTasr = new RTASR(null, RegionType.EU_TYPE);
            } else {
                rTasr = new RTASR(null, RegionType.SG_TYPE);
            }

            rTasr.registerCallbacks(new RTASRCallbacks() {
                @Override
                public void onResult(RTASR.RtAsrResult result, Object usrTag) {
                    String sessionId = result.getSid();
                    String data = result.getData();
                    //繁体字选择
                    if ("zh-Hant".equals(fromLang)) {
                        data = ChineseConverter.convert(data, ConversionType.S2T, AppContextProvider.getContext());
                    } else if ("zh-TW".equals(fromLang)) {
                        data = ChineseConverter.convert(data, ConversionType.S2TW, AppContextProvider.getContext());
                    }
                    String tranDst = result.getTransResult().getDst();
                    if ("zh-Hant".equals(toLang)) {
                        tranDst = ChineseConverter.convert(tranDst, ConversionType.S2T, AppContextProvider.getContext());
                    } else if ("zh-TW".equals(toLang)) {
                        tranDst = ChineseConverter.convert(tranDst, ConversionType.S2TW, AppContextProvider.getContext());
                    }

                    Logger.d(TAG, "-----------------------------------");
                    Logger.d(TAG, "data:" + data);
                    String rawResult = result.getRawResult();
                    //拆分角色
                    int roleType = 0;
                    if (doSpeakerSeparation) {
                        try {
                            RTASRRawResultOversea rtasrRawResultOversea = Json.fromJson(rawResult, RTASRRawResultOversea.class);
                            if (rtasrRawResultOversea != null) {
                                if (rtasrRawResultOversea.getData() != null) {
                                    Integer role = rtasrRawResultOversea.getData().getRole();
                                    if (role != null) {
                                        roleType = role;
                                        Logger.d(TAG, "role:" + roleType);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, "Error parsing JSON: " + e.getMessage());
                        }
                    }
                    // Example: field is 1; a result with role 2 sets the field to 2 and reports 2;
                    // a later result with role 0 or unparsable JSON reports 2 again, so a missing
                    // role never clears the known speaker.
                    if (roleType != 0 && roleType != OverseasRtasrModel.this.roleType) {
                        OverseasRtasrModel.this.roleType = roleType;
                    } else {
                        roleType = OverseasRtasrModel.this.roleType;
                    }

                    Logger.d(TAG, "data status:" + result.getStatus());
                    Logger.d(TAG, "src:" + result.getTransResult().getSrc());
                    Logger.d(TAG, "dst:" + tranDst);
                    Logger.d(TAG, "transstatus:" + result.getTransResult().getStatus());
                    Logger.d(TAG, "sid:" + sessionId);
                    Logger.d(TAG, "tag:" + usrTag);
                    Logger.d(TAG, "-----------------------------------");

                    int dataState = result.getStatus();
                    RTASRData rtasrData = new RTASRData((String) usrTag,
                            sentenceId,
                            dataState,
                            fromLang,
                            data,
                            result.getTransResult().getStatus(),
                            toLang,
                            tranDst);
                    rtasrData.setRole(roleType);
                    // A status-2 result finishes the sentence, so the next one gets a new random
                    // pid.
                    if (dataState == 2) {
                        //生成一个pid
                        sentenceId = UUID.randomUUID().toString();
                    }
                    // Status 3 ends the session: lastData is re-sent with state 3 and the running
                    // flag is cleared, so a later resume() opens a new session rather than
                    // restarting the timer.
                    if (dataState != 3) {
                        lastData = rtasrData;
                        notifyResult(rtasrData);
                    } else {
                        if (lastData == null) {
                            lastData = rtasrData;
                        }
                        lastData.setDataState(3);
                        notifyResult(lastData);
                        Logger.i(TAG, "isEnd");
                        mIsRecording = false;
                    }
                    // Only status-2 segments whose cleaned text is not empty are translated. The
                    // callback changes the rtasrData object that was already delivered, setting
                    // dataState 0 and tranState 2 and appending a trailing space, then notifies
                    // again. Listeners therefore receive the same object twice.
                    if (rtasrData.getDataState() == 2) {
                        String clean = StringUtils.clean(rtasrData.getData());
                        if (!StringUtils.isEmpty(clean)) {
                            translator.translate(userKey, fromLang, toLang, clean, translateData -> {
                                if (translateData != null) {
                                    rtasrData.setDataState(0);
                                    rtasrData.setTranState(2);
                                    rtasrData.setTransData(translateData.getOutText() + " ");
                                    notifyResult(rtasrData);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onError(RTASR.RtAsrError error, Object usrTag) {
                    Logger.d(TAG, "errorcode:" + error.getCode());
                    Logger.d(TAG, "errortag:" + (String) usrTag);
                    // Engine errors are only logged and clear the running flag; errorListener is
                    // not called here, so callers see this through isRunningState() or a later
                    // resume().
                    mIsRecording = false;
                }

                @Override
                public void onBeginOfSpeech() {
                }

                @Override
                public void onEndOfSpeech() {
                }
            });
            // Engine parameters come from the registry entry for fromLang; when no entry matches,
            // the engine is never started and neither the timer nor any service begins.
            LanguageEntry code = DefaultLanguageTable.findLanguage(fromLang, DefaultLanguageTable.getAllLanguages());
            if (code != null) {
                String language = code.getLanguage();
                String accent = code.getAccent();
                String domain = code.getDomain();
                Logger.d(TAG, "lang:" + language + " accent:" + accent + " domain:" + domain);
                rTasr.lang(language);
                rTasr.OstAccent(accent);
                rTasr.OstDomain(domain);
                rTasr.vadMdn(2);
                //结果返回过程
                rTasr.OstDwa("wpgs");
                //是否区分说话人
                rTasr.OstSpkdia(doSpeakerSeparation ? 2 : 0);
                if (serverType == Constants.SERVER_TYPE_CN) {
                    rTasr.OstEncoding("speex");
                }
                //语种选择：1-中文，3-英文
                rTasr.OstLanguageType(code.getLanguageType().equals("cn") ? 1 : 3);


                Logger.i(TAG, "lang = " + fromLang + " tranLanguage = " + toLang);

                int run = rTasr.start(userKey);
                Logger.d(TAG, "mRTASR.start ret:" + run);
                // A nonzero return means the engine did not start: the flag is cleared and an
                // error with code -1 carrying the returned value is reported, with no timer or
                // service started.
                if (run != 0) {
                    //任务启动失败
                    mIsRecording = false;
                    notifyError(new ErrorMsg(TAG, -1, "run error:" + run));
                } else {
                    // Timing and the audio source start only after the engine accepted the
                    // session; external mode opens the PCM stream here because no
                    // recording-service callback exists to open it.
                    mStartTime = System.currentTimeMillis();
                    startTimer();
                    startRecordService();
                    if (useExternalAudioData) {
                        initPcmOutputStream();
                    }
                }
            }
        });

    }

    @Override
    public void release() {
        // stopRecognition only queues its work; shutdown() still lets that queued task and any
        // pending start run, while the stopRecordService call below runs first on the caller's
        // thread.
        stopRecognition();
        stopTimer();
        // Queued after stopRecognition, so the encoder is freed only once audio no longer reaches it.
        if (!mAvailableExecutor.isShutdown()) {
            mAvailableExecutor.execute(encoder::release);
            // A pending start task may have bound just before the queued stop, which then skipped
            // the unbind because onServiceConnected had not run yet.
            mAvailableExecutor.execute(() -> {
                try {
                    mContext.unbindService(mServiceConnection);
                } catch (IllegalArgumentException e) {
                    // The session never bound the service, or it is already unbound.
                }
                mServiceBound = false;
            });
        }
        mAvailableExecutor.shutdown();
        translator.release();
        resultListener = null;
        AudioFocusHelper.abandon(AppContextProvider.getContext());
        roleType = 0;
        stopRecordService();
    }

    @Override
    public void pause() {
        // Audio writes stop and the timer halts, but the engine session is not stopped.
        mIsPause = true;
        stopTimer();
    }

    /**
     * 重新开始一次识别
     */
    @Override
    public void resume() {
        // mStartTime is reset so the paused span is not counted; if the session ended meanwhile, a
        // new one starts with the saved key, languages and translate flag.
        mIsPause = false;
        mStartTime = System.currentTimeMillis();
        if (mIsRecording) {
            startTimer();
        } else {
            start(oauth, from, to, needTranslate);
        }
    }

    @Override
    public boolean isLocalRecognitionSupported() {
        return false;
    }

    @Override
    public long getElapsedTime() {
        return mElapsedTime;
    }

    /**
     * 是否使用外部数据输入
     *
     * @param useExternalAudioData 是否使用外部数据输入
     */
    @Override
    public void setUseExternalAudioData(boolean useExternalAudioData) {
        this.useExternalAudioData = useExternalAudioData;
    }

    @Override
    public void setEnableVad(boolean enableVad) {

    }

    @Override
    public void setEnableNoiseSuppression(boolean enableNoiseSuppression) {

    }

    /**
     * The EU server type receives raw audio; every other type receives it passed through the
     * encoder in chunks.
     */
    public final void writeAudio(byte[] audio) {
        int serverType = AppSettings.getInstance().getServerType();
        if(serverType == Constants.SERVER_TYPE_EU){
            rTasr.write(audio);
            return;
        }
        encodeAndSend(audio, audio.length);
    }

    /**
     * Example: a 3000-byte buffer is split into chunks of 1280, 1280 and 440 bytes, each copied
     * into its own array; chunks for which the encoder returns null are skipped.
     */
    private void encodeAndSend(byte[] audio, int length) {
        int frameSize = 1280;
        int offset = 0;
        while (offset < length) {
            int chunkSize = Math.min(frameSize, length - offset);
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(audio, offset, chunk, 0, chunkSize);
            byte[] encoded = encoder.encode(chunk, false);
            if (encoded != null) {
                rTasr.write(encoded.clone());// 写入编码结果的副本
            }

            offset += chunkSize;
        }
    }


    @Override
    public void setResultListener(Callback2<RTASRData> resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public boolean isRunningState() {
        return mIsRecording;
    }

    /**
     * A null result or a missing listener is silently ignored; listeners are called on whatever
     * thread delivered the result.
     */
    private void notifyResult(RTASRData rtasrData) {
        if (rtasrData != null) {
            Logger.d(TAG, "notifyRTASRData " + rtasrData);
            if (resultListener != null) resultListener.onResult(rtasrData);
        }
    }

    @Override
    public boolean isPausedState() {
        return mIsPause;
    }

    @Override
    public void setDbListener(Callback2<Double> dbListener) {
        this.dbListener = dbListener;
    }

    @Override
    public void setDurationListener(Callback2<Long> durationListener) {
        this.durationListener = durationListener;
    }

    @Override
    public void setErrorListener(Callback2<ErrorMsg> errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public boolean isRecording() {
        // Reports the microphone service's own state rather than the session flag; in external
        // mode the service is never bound, so this is false.
        return mServiceBound && mRecordService != null && mRecordService.isRecording();
    }

    @Override
    public void setPcmPath(String pcmPath) {
        this.pcmPath = pcmPath;
    }

    private void notifyError(ErrorMsg errorMsg) {
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    @Override
    public void stopRecognition() {
        // Runs on the executor, so a stop issued right after start waits for setup to finish
        // instead of racing it; elapsed time is reset to 0 and reported before the engine stops.
        if (mAvailableExecutor != null && !mAvailableExecutor.isShutdown()) {
            mAvailableExecutor.execute(() -> {
                stopTimer();
                mElapsedTime = 0;
                notifyElapsedTime();
                stopRecordService();
                if (rTasr != null) {
                    rTasr.stop();
                }
                if (useExternalAudioData) {
                    closePcmOutputStream();
                }
                mIsRecording = false;
            });
        }
    }

    private void startTimer() {
        // Any running scheduler is shut down first, so only one ticks after repeated start or
        // resume calls.
        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdown();
        }
        mScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Example: with mStartTime at 10000 ms, the first tick runs at once and adds about 0; a
        // tick about one second later adds about 1000 and moves mStartTime forward; the listener
        // receives the running total in milliseconds.
        mScheduledExecutorService.scheduleWithFixedDelay(() -> {
            long currentTime = System.currentTimeMillis();
            mElapsedTime += (currentTime - mStartTime);
            mStartTime = currentTime;
            notifyElapsedTime();
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void notifyElapsedTime() {
        if (durationListener != null) {
            durationListener.onResult(mElapsedTime);
        }
    }

    private void stopTimer() {
        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdown();
        }
    }

    /**
     * In microphone mode the service is both started and bound; recording begins here only when a
     * binding from an earlier session is still live, otherwise in onServiceConnected.
     */
    private void startRecordService() {
        if (useExternalAudioData) {
            Intent serviceIntent = new Intent(mContext, DeviceRecordLiveService.class);
            mContext.startService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(mContext, AudioRecordService.class);
            mContext.startService(serviceIntent);
            mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (mServiceBound && mRecordService != null) {
                mRecordService.startRecording();
            }
        }
    }

    /**
     * Microphone mode unbinds only when bound, because unbindService throws
     * IllegalArgumentException for a connection that is not registered.
     */
    private void stopRecordService() {
        if (mRecordService != null) {
            mRecordService.pauseRecording();
        }
        if (useExternalAudioData) {
            Intent serviceIntent = new Intent(mContext, DeviceRecordLiveService.class);
            mContext.stopService(serviceIntent);
        } else {
            if (mServiceBound) {
                mContext.unbindService(mServiceConnection);
                mServiceBound = false;
            }
            Intent serviceIntent = new Intent(mContext, AudioRecordService.class);
            mContext.stopService(serviceIntent);
        }
    }

    @Override
    public void feedAudioData(byte[] audioData) {
        if (useExternalAudioData) {
            if (audioData != null && audioData.length > 0 && rTasr != null && !mIsPause) {
                writeAudio(audioData);
                writePcmData(audioData, 0, audioData.length);
            }
        }
    }


    private void initPcmOutputStream() {
        File pcmFile = new File(pcmPath);
        try {
            // FileOutputStream truncates any existing file; if opening fails, the error is logged
            // and the field keeps its previous value.
            pcmOutputStream = new FileOutputStream(pcmFile);
            Logger.d(TAG, "initPcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    private void writePcmData(byte[] audio, int offset, int length) {
        if (pcmOutputStream == null) {
            return;
        }
        try {
            pcmOutputStream.write(audio, offset, length);
        } catch (IOException e) {
            Logger.e(TAG, "writePcmData error " + e.getMessage());
        }
    }

    private void closePcmOutputStream() {
        if (pcmOutputStream == null) {
            return;
        }
        try {
            pcmOutputStream.close();
            // Cleared only after a successful close, so writePcmData stops writing once the file
            // is closed.
            pcmOutputStream = null;
            Logger.d(TAG, "closePcmOutputStream");
        } catch (IOException e) {
            Logger.d(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }

    @Override
    public void saveAsAac(Callback2<String> callback) {
        // Runs on the executor after any queued setup or stop. The PCM stream is closed first so
        // the converter reads a finished file and later audio no longer reaches it. Output goes to
        // the files directory, named by the formatted current time, at 16000 Hz mono. The PCM file
        // is deleted only on success, and the callback gets the AAC path, or null on failure, on
        // the executor thread.
        mAvailableExecutor.execute(() -> {
            closePcmOutputStream();
            File pcmFile = new File(pcmPath);
            String aacAbsPath = AppContextProvider.getContext().getFilesDir() + Constants.FILE_SEPARATOR + TimeFormat.formatFileName(System.currentTimeMillis()) + ".aac";
            File aacFile = new File(aacAbsPath);
            if (!aacFile.exists()) {
                boolean mkdirs = aacFile.getParentFile().mkdirs();
                Logger.d(TAG, "mkdirs result " + mkdirs);
            }
            boolean success = AudioConverter.convert(pcmPath, aacAbsPath, 16000, 1);
            if (success) {
                if (pcmFile.exists()) {
                    pcmFile.delete();
                }
                callback.onResult(aacAbsPath);
            } else {
                callback.onResult(null);
            }
        });
    }

    @Override
    public void setEnableTranslate(boolean isTranslate) {
    }
}
