/*
 * Runs continuous Azure speech recognition for a two-language conversation, feeding microphone
 * audio from a bound AudioRecordService into an SDK push stream. start stores the language pair
 * and, on a single-thread executor, builds the speech config, push stream, candidate languages and
 * recognizer, registers event handlers, starts recognition and then binds the record service,
 * whose listener writes audio while running is set. Each partial or final result goes to
 * handleRecognitionResult, which groups them under one sentence id, picks speaker A or B from the
 * detected language and translates final text. stopRecognition and release queue their teardown on
 * the same executor, so it runs after any pending start.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import com.selviro.ai.R;
import com.selviro.ai.constant.Key;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * FreeTalk自由对话模式下的RTASR（实时语音识别）功能
 */
public class FreeTalkRtasrModel implements RtasrModel {

    /**
     * Also the source tag in every ErrorMsg this class sends.
     */
    public static final String TAG = "FreeTalkModelImplMs";

    /**
     * Keys match case-sensitively and are checked before the hyphen pass-through in
     * resolveLanguage, so "zh-Hans" becomes zh-CN instead of passing through unchanged. Here
     * zh-Hant maps to zh-TW, as toLocaleCode maps zh-hant.
     */
    public static final Map<String, String> LANGUAGE_MAP = new HashMap<>();

    static {
        LANGUAGE_MAP.put("zh-Hans", "zh-CN"); // 简体中文
        LANGUAGE_MAP.put("zh-Hant", "zh-TW"); // 繁体中文
        LANGUAGE_MAP.put("cn", "zh-CN"); // 中文
    }

    public final Context context;
    /**
     * Single worker thread: start's setup, stopRecognition's teardown and release's unbind task
     * run one at a time in submission order, so a teardown queued after a start sees that start's
     * resources.
     */
    public final ExecutorService executor;
    public final Translator translator;

    /**
     * Built by start's task in the order speech config, push stream, audio config, auto-detect
     * config, recognizer; stopRecognition closes the recognizer first and nulls each one after
     * closing, so a second stop skips them.
     */
    public SpeechConfig speechConfig;
    public AudioConfig audioConfig;
    public SpeechRecognizer recognizer;
    public AutoDetectSourceLanguageConfig autoDetectConfig;
    /**
     * Receives microphone bytes from the record service's onAudioData; closing it in
     * stopRecognition ends the audio the recognizer sees.
     */
    public PushAudioInputStream pushStream;

    public RtasrModel.Callback<RTASRData> resultListener;
    public RtasrModel.Callback<ErrorMsg> errorListener;
    public RtasrModel.Callback<Double> volumeListener;
    public RtasrModel.Callback<Boolean> recordingListener;

    /**
     * Volatile because the audio callback and the SDK event handlers read or clear it outside the
     * executor task; it turns true only after continuous recognition has started, so audio
     * arriving earlier is dropped.
     */
    public volatile boolean running;

    public String tag;
    public String language;
    public String tranLanguage;
    /**
     * Shared by the partial results of one sentence and by its final result; null between
     * sentences, and reset by start and stopRecognition.
     */
    public String sentenceId;

    public long recordStartTime;
    /**
     * Total recorded time in milliseconds, advanced once a second by the timer and zeroed by
     * stopRecognition; recordStartTime marks the last instant already counted.
     */
    public long durationMs;
    public ScheduledExecutorService timer;

    // 录音服务相关
    public AudioRecordService recordService;
    /**
     * Set by serviceConnection and cleared by it or by release's unbind task; together with a
     * non-null recordService it guards the calls into the service made outside onServiceConnected.
     */
    public boolean serviceBound = false;

    public FreeTalkRtasrModel() {
        context = AppContextProvider.getContext();
        translator = new TranslateModelImpl();
        // Created once; after release shuts it down, later start or stopRecognition calls are
        // rejected with a RejectedExecutionException.
        executor = Executors.newSingleThreadExecutor();
    }


    /**
     * Drops null messages and does nothing when no error listener is set.
     */
    private void notifyError(ErrorMsg errorMsg) {
        if (this.errorListener != null) {
            if (errorMsg != null) {
                this.errorListener.onResult(errorMsg);
            }
        }
    }

    /**
     * The same RTASRData object can pass through twice: once on recognition and again after
     * translation fills it in.
     */
    private void notifyResult(RTASRData rtasrData) {
        if (rtasrData != null) {
            Logger.d(TAG, "notifyRTASRData " + rtasrData);
            if (this.resultListener != null) {
                this.resultListener.onResult(rtasrData);
            }
        }
    }

    private void notifyRecordingState(boolean vadStart) {
        if (this.recordingListener != null) {
            this.recordingListener.onResult(vadStart);
        }
    }

    /**
     * 绑定录音服务
     */
    private void bindRecordService() {
        // startService keeps the service running independently of the binding, and
        // BIND_AUTO_CREATE creates it if needed; recording then begins in onServiceConnected,
        // which sees running already true.
        Intent intent = new Intent(context, AudioRecordService.class);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // 如果服务已经绑定，则直接开始录音
        if (serviceBound && recordService != null) {
            recordService.startRecording();
        }
    }

    private void startTimer() {
        // Any previous timer is shut down first so only one tick task updates durationMs.
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
        timer = Executors.newScheduledThreadPool(1);
        // Each tick adds the time since the last tick: recordStartTime 10000 and a tick at 11000
        // add 1000 to durationMs and move recordStartTime to 11000; the first tick runs at once
        // and adds almost nothing.
        timer.scheduleWithFixedDelay(() -> {
            long currentTime = System.currentTimeMillis();
            this.durationMs += (currentTime - recordStartTime);
            this.recordStartTime = currentTime;
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void stopTimer() {
        // shutdown stops further ticks; durationMs keeps its value until stopRecognition zeroes
        // it.
        if (timer != null && !timer.isShutdown()) {
            timer.shutdown();
        }
    }

    /**
     * Matches after lowercasing, so "ZH" and "zh-Hans" both give zh-CN; a full locale such as
     * "en-US" becomes "en-us", matches no case and returns null, as do empty and null input.
     */
    public final String toLocaleCode(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return null;
        }
        String lowerCase = lang.toLowerCase();
        switch (lowerCase) {
            case "en":
                return "en-US";
            case "zh":
            case "zh-hans":
                return "zh-CN"; // 简体中文
            case "zh-hant":
                return "zh-TW"; // 繁体中文
            case "yue":
                return "zh-HK";
            case "ja":
                return "ja-JP";  // 日语（日本）
            case "ko":
                return "ko-KR";  // 韩语（韩国）
            case "fr":
                return "fr-FR";  // 法语（法国）
            case "de":
                return "de-DE";  // 德语（德国）
            case "es":
                return "es-ES";  // 西班牙语（西班牙）
            case "pt":
                return "pt-BR";  // 葡萄牙语（巴西）
            case "ru":
                return "ru-RU";  // 俄语（俄国）
            case "it":
                return "it-IT";  // 意大利语（意大利）
            case "ar":
                return "ar-SA";  // 阿拉伯语（沙特阿拉伯）
            case "hi":
                return "hi-IN";  // 印地语（印度）
            case "th":
                return "th-TH";  // 泰语（泰国）
            case "vi":
                return "vi-VN";  // 越南语（越南）
            case "id":
                return "id-ID";  // 印度尼西亚语（印度尼西亚）
            default:
                return null;
        }
    }

    /**
     * 解析语言代码，映射到Azure语音服务认可的格式
     *
     * @param languageCode 语言代码
     * @return 映射后的语言代码
     */
    public final String resolveLanguage(String languageCode) {
        if (TextUtils.isEmpty(languageCode)) {
            return null;
        }

        String mappedLanguage = LANGUAGE_MAP.get(languageCode);
        if (mappedLanguage != null) {
            Logger.d(TAG, "Mapped language code: " + languageCode + " -> " + mappedLanguage);
            return mappedLanguage;
        }
        // Anything already holding a hyphen, such as an SDK-detected "ja-JP", passes through
        // unchanged once the map lookup misses.
        if (languageCode.contains("-")) {
            return languageCode;
        }
        // The general language list's msCode is returned as stored, with no further conversion.
        LanguageEntry itemByCode = LanguageHelper.findLanguage(languageCode, LanguageHelper.getLanguageList());
        if (itemByCode != null) {
            String language = itemByCode.getMsCode();
            if (!TextUtils.isEmpty(language)) {
                return language;
            }
        }
        // The speech list's msCode goes through toLocaleCode, so only a bare code such as "ja"
        // yields a result (ja-JP); a stored full locale maps to null and the search falls through.
        itemByCode = LanguageHelper.findLanguage(languageCode, LanguageHelper.getSpeechLanguages());
        if (itemByCode != null) {
            String language = itemByCode.getMsCode();
            if (!TextUtils.isEmpty(language)) {
                language = toLocaleCode(language);
                if (language != null) {
                    return language;
                }
            }
        }
        // Last resort: the input itself as a bare code, so "ko" gives ko-KR and unknown codes give
        // null.
        return toLocaleCode(languageCode);
    }

    /**
     * 从识别结果中获取检测到的语言
     *
     * @param event 识别事件参数
     * @return 检测到的语言代码
     */
    public final String detectLanguage(SpeechRecognitionEventArgs event) {
        // Any SDK failure is logged and turned into null; resolveLanguage then returns null too,
        // sending handleRecognitionResult to its fallback branch.
        try {
            AutoDetectSourceLanguageResult languageResult =
                    AutoDetectSourceLanguageResult.fromResult(event.getResult());
            String detectedLanguage = languageResult.getLanguage();

            Logger.d(TAG, "Detected language: " + detectedLanguage);
            return detectedLanguage;
        } catch (Exception e) {
            Logger.e(TAG, "Error getting detected language: " + e.getMessage());
        }
        return null;
    }

    /**
     * 处理识别结果
     *
     * @param text             识别的文本
     * @param detectedLanguage 检测到的语言
     * @param dataState        数据状态（1-中间结果，2-最终结果）
     */
    public final void handleRecognitionResult(String text, String detectedLanguage, int dataState) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        final String finalSentenceId;
        // Partials reuse one id until a final result clears it: partials "Hel" and "Hello" get id
        // X, the final "Hello." also gets X, and the next partial creates a new id.
        if (dataState == 1) {
            // 当前是中间识别结果
            if (sentenceId == null) {
                sentenceId = UUID.randomUUID().toString();
                Logger.d(TAG, "New sentence UUID created: " + sentenceId + " for text: " + text);
            }
            finalSentenceId = sentenceId;
        } else {
            // dataState = 2，是最终结果
            if (sentenceId == null) {
                // 没有中间结果直接获得最终结果的情况（可能是短句）
                sentenceId = UUID.randomUUID().toString();
                Logger.d(TAG, "Final result without intermediate, new UUID: " + sentenceId + " for text: " + text);
            } else {
                Logger.d(TAG, "Final result using UUID: " + sentenceId + " for text: " + text);
            }
            finalSentenceId = sentenceId;
            // Cleared before the language lookup below, so even a final result that returns early
            // ends the sentence.
            sentenceId = null;
        }

        // Both language items come from the available-languages list; if either is missing the
        // text is dropped without notifying anyone.
        LanguageEntry inItem = LanguageHelper.findLanguage(language, LanguageHelper.getAvailableLanguages());
        LanguageEntry outItem = LanguageHelper.findLanguage(tranLanguage, LanguageHelper.getAvailableLanguages());
        if (inItem == null || outItem == null) {
            Logger.w(TAG, "Language item not found: inLang=" + language + ", outLang=" + tranLanguage);
            return;
        }

        // The detected locale is resolved before comparing: "zh-Hans" maps to zh-CN, while "zh-CN"
        // passes through unchanged.
        String detectedMsLang = resolveLanguage(detectedLanguage);
        String inMsLang = inItem.getMsCode();
        String outMsLang = outItem.getMsCode();

        Logger.d(TAG, "handleRecognitionResult: " + text + ", detectedMsLang=" + detectedMsLang + ", inMsLang=" + inMsLang + ", outMsLang=" + outMsLang);

        // Speech in the input language is speaker A, translated from language to tranLanguage; the
        // next branch makes it speaker B and swaps source and target.
        if (!TextUtils.isEmpty(detectedMsLang) && detectedMsLang.equals(inMsLang)) {
            RTASRData rtData = new RTASRData(Role.A.name(), finalSentenceId, dataState, language, text, 0, tranLanguage, "");
            notifyResult(rtData);
            // Only final results (dataState 2) are translated; partials are sent once as
            // recognized text.
            if (dataState == 2) {
                // 最终结果进行翻译
                translator.translate(finalSentenceId, language, tranLanguage, text, data -> {
                    if (data != null) {
                        rtData.setDataState(0);
                        rtData.setTranState(2);
                        rtData.setTransData(data.getOutText());
                        notifyResult(rtData);
                    }
                });
            }
        } else if (!TextUtils.isEmpty(detectedMsLang) && detectedMsLang.equals(outMsLang)) {
            RTASRData rtData = new RTASRData(Role.B.name(), finalSentenceId, dataState, tranLanguage, text, 0, language, "");
            notifyResult(rtData);
            if (dataState == 2) {
                // 最终结果进行翻译
                translator.translate(finalSentenceId, tranLanguage, language, text, data -> {
                    if (data != null) {
                        rtData.setDataState(0);
                        rtData.setTranState(2);
                        rtData.setTransData(data.getOutText());                                  // set text out
                        notifyResult(rtData);
                    }
                });
            }
        } else {
            // An undetected or unmatched language falls back to the first branch's roles: speaker
            // A, translated from the input language to the target.
            Logger.w(TAG, "Cannot determine language, using input language. " + "detected=" + detectedMsLang + ", inLang=" + inMsLang + ", outLang=" + outMsLang);
            RTASRData rtData = new RTASRData(Role.A.name(), finalSentenceId, dataState, language, text, 0, tranLanguage, "");
            notifyResult(rtData);
            if (dataState == 2) {
                // 最终结果进行翻译
                translator.translate(finalSentenceId, language, tranLanguage, text, data -> {
                    if (data != null) {
                        rtData.setDataState(0);
                        rtData.setTranState(2);
                        rtData.setTransData(data.getOutText());                                  // set text out
                        notifyResult(rtData);
                    }
                });
            }
        }
    }

    /**
     * 录音服务连接回调
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            recordService = binder.getService();
            serviceBound = true;
            recordService.setNotification(context.getString(R.string.ysai_ai_free_talk), context.getString(R.string.ysai_recording_recognition), null);
            // 设置录音状态监听器
            recordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolumeChanged(double value) {
                    if (volumeListener != null) {
                        volumeListener.onResult(value);
                    }
                }

                @Override
                public void onRecordingStateChanged(boolean isRecording) {
                    // 通知录音状态变化
                    notifyRecordingState(isRecording);

                    if (isRecording) {
                        // Each recording start resets the reference time so the paused interval is
                        // not added to durationMs, then restarts the timer.
                        recordStartTime = System.currentTimeMillis(); // 记录开始时间
                        startTimer();
                    } else {
                        stopTimer();
                    }
                }

                @Override
                public void onAudioData(byte[] data, int length) {
                    // 将音频数据写入Azure SDK的PushStream
                    if (running && pushStream != null) {
                        pushStream.write(data);
                    }
                }
            });
            // 如果已经在运行，则启动录音
            if (running) {
                recordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called on unexpected loss of the service; isRecognizing then reports false.
            serviceBound = false;
            recordService = null;
        }
    };

    @Override
    public void release() {
        // stopRecognition and the unbind task are queued in that order, and shutdown still runs
        // tasks already queued, so teardown finishes after this method returns.
        stopRecognition();
        stopTimer();
        // Queued after any pending start task, which may still bind before onServiceConnected runs.
        executor.execute(() -> {
            // 解绑录音服务
            try {
                context.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // The session never reached bindRecordService.
            }
            serviceBound = false;

            // 停止录音服务
            Intent serviceIntent = new Intent(context, AudioRecordService.class);
            context.stopService(serviceIntent);
        });

        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }

        // The translator is released at once, while the queued teardown may still be running.
        if (translator != null) {
            translator.release();
        }

        // Only the result listener is cleared; the error, volume and recording listeners stay set,
        // so the queued stop still reports recording false.
        resultListener = null;
    }

    @Override
    public boolean isRecognizing() {
        // Reflects the service's recording state rather than running, so it stays false until the
        // service is bound.
        if (serviceBound && recordService != null) {
            return recordService.isRecording();
        }
        return false;
    }

    @Override
    public void stopRecognition() {
        executor.execute(() -> {
            // Cleared first so the audio callback stops writing before the push stream is closed
            // below.
            running = false;
            stopTimer();
            durationMs = 0;

            if (serviceBound && recordService != null) {
                recordService.stopRecording();
            }

            sentenceId = null;
            notifyRecordingState(false);

            if (recognizer != null) {
                try {
                    // Blocks this executor thread until the SDK has stopped, before handlers are
                    // detached and the recognizer is closed.
                    recognizer.stopContinuousRecognitionAsync().get();
                } catch (Exception e) {
                    Logger.e(TAG, "Error stopping recognition: " + e.getMessage());
                }
                try {
                    // Handlers are detached before close so no further events reach this instance;
                    // each is nulled so a repeated stop skips it.
                    if (recognizingHandler != null) {
                        recognizer.recognizing.removeEventListener(recognizingHandler);
                        recognizingHandler = null;
                    }
                    if (recognizedHandler != null) {
                        recognizer.recognized.removeEventListener(recognizedHandler);
                        recognizedHandler = null;
                    }
                    if (canceledHandler != null) {
                        recognizer.canceled.removeEventListener(canceledHandler);
                        canceledHandler = null;
                    }
                    if (sessionStartedHandler != null) {
                        recognizer.sessionStarted.removeEventListener(sessionStartedHandler);
                        sessionStartedHandler = null;
                    }
                    if (sessionStoppedHandler != null) {
                        recognizer.sessionStopped.removeEventListener(sessionStoppedHandler);
                        sessionStoppedHandler = null;
                    }
                    recognizer.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing recognizer: " + e.getMessage());
                }
                recognizer = null;
            }

            // The stream and then the configs are closed after the recognizer; failures are only
            // logged so later resources still close.
            if (pushStream != null) {
                try {
                    pushStream.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing push stream: " + e.getMessage());
                }
                pushStream = null;
            }

            if (audioConfig != null) {
                try {
                    audioConfig.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing audio config: " + e.getMessage());
                }
                audioConfig = null;
            }

            if (autoDetectConfig != null) {
                try {
                    autoDetectConfig.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing auto detect config: " + e.getMessage());
                }
                autoDetectConfig = null;
            }

            if (speechConfig != null) {
                try {
                    speechConfig.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing speech config: " + e.getMessage());
                }
                speechConfig = null;
            }

            Logger.d(TAG, "RTASR stopped");
        });
    }

    @Override
    public synchronized void start(String tag, String language, String tranLanguage) {
        Logger.d(TAG, "startRTASR");
        if (running) {
            Logger.d(TAG, "ASR is already running");
            return;
        }

        Logger.d(TAG, "tag: " + tag + ", language: " + language + ", tranLanguage: " + tranLanguage);
        this.tag = tag;
        this.language = language;
        this.tranLanguage = tranLanguage;

        sentenceId = null;

        // 在线程池中执行
        executor.execute(() -> {
            // Rechecked here because two calls made before the first task finishes both pass the
            // outer check; once the first has succeeded, the second task sees running true and
            // returns.
            if (running) {
                Logger.d(TAG, "ASR is already running");
                return;
            }
            try {
                String subscriptionKey = Key.getAzureRegionApiKey();
                // Without a key nothing is created and an error with code -5 is reported.
                if (TextUtils.isEmpty(subscriptionKey)) {
                    Logger.e(TAG, "Azure subscription key is empty");
                    notifyError(new ErrorMsg(TAG, -5, "Azure subscription key is empty"));
                    return;
                }
                speechConfig = SpeechConfig.fromSubscription(subscriptionKey, Key.getAzureRegion());
                // Continuous language identification lets the detected language change during the
                // session, which handleRecognitionResult relies on to tell the two speakers apart.
                speechConfig.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous");

                // 创建推送流，用于接收音频数据
                pushStream = AudioInputStream.createPushStream();
                audioConfig = AudioConfig.fromStreamInput(pushStream);

                // Candidates are the resolved input and target locales, without duplicates; if
                // fewer than two remain, defaults from LanguageHelper fill the list to at most
                // four. If both sides resolve to en-US, for example, it starts as [en-US] and up
                // to three distinct defaults are added.
                List<String> candidateLanguageList = new ArrayList<>();
                String inMsLang = resolveLanguage(language);
                String outMsLang = resolveLanguage(tranLanguage);
                if (!TextUtils.isEmpty(inMsLang)) {
                    candidateLanguageList.add(inMsLang);
                }
                if (!TextUtils.isEmpty(outMsLang) && !outMsLang.equals(inMsLang)) {
                    candidateLanguageList.add(outMsLang);
                }
                if (candidateLanguageList.size() < 2) {
                    Logger.e(TAG, "Candidate languages less than 2, adding default languages");
                    for (String l : LanguageHelper.getCandidateLanguageList()) {
                        if (!candidateLanguageList.contains(l) && candidateLanguageList.size() < 4) {
                            candidateLanguageList.add(l);
                        }
                    }
                }

                Logger.d(TAG, "Using auto-detect with candidate languages: " + candidateLanguageList);
                autoDetectConfig = AutoDetectSourceLanguageConfig.fromLanguages(candidateLanguageList);

                recognizer = new SpeechRecognizer(speechConfig, autoDetectConfig, audioConfig);

                // 设置识别临时结果回调
                recognizingHandler = (s, event) -> {
                    Logger.d(TAG, "Recognizing: " + event.toString());
                    if (event.getResult().getReason() == ResultReason.RecognizingSpeech) {
                        final String text = event.getResult().getText();
                        if (!TextUtils.isEmpty(text)) {
                            String detectedLanguage = detectLanguage(event);
                            handleRecognitionResult(text, detectedLanguage, 1); // 1 表示中间结果
                        }
                    }
                };
                recognizer.recognizing.addEventListener(recognizingHandler);

                // 设置识别结果回调
                recognizedHandler = (s, event) -> {
                    Logger.d(TAG, "Recognized: " + event.toString());
                    if (event.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        final String text = event.getResult().getText();
                        if (!TextUtils.isEmpty(text)) {
                            String detectedLanguage = detectLanguage(event);
                            handleRecognitionResult(text, detectedLanguage, 2);
                        }
                    } else if (event.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.d(TAG, "No speech recognized");
                    }
                };
                recognizer.recognized.addEventListener(recognizedHandler);

                // 设置取消回调
                canceledHandler = (s, event) -> {
                    Logger.e(TAG, "Recognition canceled: " + event.getReason());
                    if (event.getReason() == CancellationReason.Error) {
                        String errorDetails = event.getErrorDetails();
                        Logger.e(TAG, "Error details: " + errorDetails);
                        notifyError(new ErrorMsg(TAG, event.getErrorCode().getValue(), errorDetails));
                    }
                    running = false;
                    stopRecognition();
                };
                recognizer.canceled.addEventListener(canceledHandler);

                // 设置会话回调
                sessionStartedHandler = (s, event) -> {
                    Logger.d(TAG, "Session started");
                };
                recognizer.sessionStarted.addEventListener(sessionStartedHandler);

                // Only clears running, which stops audio forwarding; the recognizer and streams
                // stay open until stopRecognition.
                sessionStoppedHandler = (s, event) -> {
                    Logger.d(TAG, "Session stopped");
                    running = false;
                };
                recognizer.sessionStopped.addEventListener(sessionStoppedHandler);

                // 开始持续识别
                recognizer.startContinuousRecognitionAsync().get();
                // Set only after startContinuousRecognitionAsync().get() above returns; a failure
                // there goes to the catch with running still false.
                running = true;

                // 启动录音服务
                Logger.i(TAG, "Continuous recognition started");
                // Binding comes last, so microphone audio flows only into a started recognizer.
                bindRecordService();
            } catch (Exception e) {
                Logger.e(TAG, "Error starting RTASR: " + e.getMessage());
                running = false;
                // After release the executor is shut down; its own queued stopRecognition cleans up.
                if (!executor.isShutdown()) {
                    stopRecognition();
                }
                // Startup failures are reported with code -1 and the exception message.
                notifyError(new ErrorMsg(TAG, -1, "Failed to start RTASR: " + e.getMessage()));
            }
        });
    }

    /**
     * Kept as fields so stopRecognition can detach exactly these handlers.
     */
    public EventHandler<SpeechRecognitionEventArgs> recognizingHandler;
    public EventHandler<SpeechRecognitionEventArgs> recognizedHandler;
    public EventHandler<SpeechRecognitionCanceledEventArgs> canceledHandler;
    public EventHandler<SessionEventArgs> sessionStartedHandler;
    public EventHandler<SessionEventArgs> sessionStoppedHandler;

    @Override
    public void setResultListener(RtasrModel.Callback<RTASRData> listener) {
        this.resultListener = listener;
    }

    @Override
    public void setVolumeListener(RtasrModel.Callback<Double> listener) {
        this.volumeListener = listener;
    }

    @Override
    public void setErrorListener(RtasrModel.Callback<ErrorMsg> listener) {
        this.errorListener = listener;
    }

    @Override
    public void setRecordingListener(RtasrModel.Callback<Boolean> listener) {
        this.recordingListener = listener;
    }
}
