/*
 * Runs live speech recognition with optional translation and spoken translation on the Azure
 * Speech SDK, behind the AsrModel interface. start resolves the source and target language codes,
 * builds a translation recognizer fed by a push stream, and binds the recording service; that
 * service's audio callbacks write each PCM chunk both to the stream and to a local PCM file.
 * Recognizer events become RTASRData results, error messages, and synthesized audio that goes to a
 * callback and, when auto-play is on, to a player. Setup, teardown, export and playback all run as
 * tasks on one single-thread executor, so they happen in the order they were queued. Volatile
 * flags carry running and paused state between SDK, service and caller threads.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import com.selviro.ai.R;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.service.AudioRecordService;
import com.selviro.ai.service.DeviceRecordLiveService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Microsoft AST (Azure Speech Translation) implementation of AsrModel
 * Provides ASR + Translation functionality using Azure Speech Services
 */
public class MsAstRtasrModel implements AsrModel {
    private static final String TAG = "RTASRModelImplMsAST";

    private final Context context;
    /**
     * Single worker thread that serialises session setup, teardown, audio export and TTS writes,
     * so each of these sees the state left by the previous one.
     */
    private final ExecutorService workExecutor;

    /**
     * Holds the focus request made for TTS playback so abandonAudioFocus can release that same
     * request; it is null whenever no TTS focus is held.
     */
    private AudioFocusRequest audioFocusRequest;
    private AudioManager audioManager;

    // Track if we've started the TTS player (to avoid repeated start/stop)
    private volatile boolean ttsPlayerStarted = false;

    // Service binding for recorded audio data
    private AudioRecordService recordService;
    /**
     * Set and cleared only by the service connection callbacks and stop; it stays false until
     * onServiceConnected runs, which is always after bindService has returned.
     */
    private boolean boundToService = false;

    // TTS audio player
    private final TtsAudioPlayer ttsPlayer;

    // PCM file path
    private String pcmFilePath = AppContextProvider.getContext().getCacheDir() + File.separator + "temp_record_audio.pcm";
    private static final String PCM_FILE_NAME = "temp_record_audio.pcm";

    // PCM output stream for saving audio
    private OutputStream pcmOutputStream;

    // Azure Speech SDK components
    private SpeechTranslationConfig speechConfig;
    private TranslationRecognizer recognizer;
    private AudioConfig audioConfig;
    /**
     * Audio sink the recognizer reads from; onAudioData writes into it, and it is non-null only
     * from the start task until teardown or the next start releases it.
     */
    private PushAudioInputStream pushStream;

    /**
     * Set true by start and sessionStarted, false by cancellation, sessionStopped, setup failures
     * and stopRecognition; it gates audio forwarding and timer ticks, and decides whether resume
     * continues or begins a new session.
     */
    private volatile boolean running;
    /**
     * While true, audio callbacks drop data, recognition handlers ignore events and timer ticks
     * add nothing, but the SDK session itself stays open.
     */
    private volatile boolean paused;
    private AsrModel.Callback2<RTASRData> resultListener;
    private String tag;
    private String language;
    private String tranLanguage;
    private boolean isTran;
    /**
     * A fresh UUID for each accepted start call, attached to every result of that session.
     */
    private String sessionId;

    /**
     * Shared pid of the utterance currently being recognised: it is created at the utterance's
     * first non-empty result and cleared by its final one.
     */
    private String translationId;
    private RTASRData lastResult;

    // Timer related
    private ScheduledExecutorService timerExecutor;
    private long startTime;
    /**
     * Accumulated active time in milliseconds, advanced by the timer thread and reset to 0 by
     * stopRecognition.
     */
    private long elapsedMillis;

    // Whether to use external audio data instead of AudioRecordService
    private boolean useExternalAudio;

    // Auto play TTS audio
    private volatile boolean autoPlay = false;

    // TTS audio callback to notify external listener
    private TtsAudioCallback ttsCallback;

    // Event handlers for recognition
    private EventHandler<TranslationRecognitionEventArgs> recognizingHandler;
    private EventHandler<TranslationRecognitionEventArgs> recognizedHandler;
    private EventHandler<TranslationSynthesisEventArgs> synthesizingHandler;
    private EventHandler<TranslationRecognitionCanceledEventArgs> canceledHandler;
    private EventHandler<SessionEventArgs> sessionStartedHandler;
    private EventHandler<SessionEventArgs> sessionStoppedHandler;

    private AsrModel.Callback2<ErrorMsg> errorListener;
    private AsrModel.Callback2<Double> volumeListener;
    private AsrModel.Callback2<Long> durationListener;

    // Language code mapping table for special cases
    private static final Map<String, String> LANGUAGE_ALIASES = new HashMap<>();
    static {
        // Special mappings only - most languages use toAzureLocale() method
        LANGUAGE_ALIASES.put("zh-CN", "zh-CN");    // Chinese
        // Keys are matched case-sensitively, unlike toAzureLocale, so "ZH-HANS" passes through
        // this table unchanged.
        LANGUAGE_ALIASES.put("zh-Hans", "zh-CN");  // Chinese Simplified
        LANGUAGE_ALIASES.put("zh-Hant", "zh-TW");  // Chinese Traditional
        LANGUAGE_ALIASES.put("cn", "zh-CN");       // Chinese
    }

    public MsAstRtasrModel() {
        // The audio manager stays null without a context; requestAudioFocus tries to fetch it
        // again before TTS playback.
        this.workExecutor = Executors.newSingleThreadExecutor();
        this.context = AppContextProvider.getContext();
        this.ttsPlayer = new TtsAudioPlayer();

        // Initialize AudioManager for audio focus management
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public boolean isSupported() {
        // Always true; language support is checked only later in start, and failures are reported
        // through the error listener.
        return true;
    }

    @Override
    public void setUseExternalAudioData(boolean useExternalAudioData) {
        // Read by startRecordService and by both stop paths, so it has to keep the same value from
        // start to stop for the same service to be stopped as was started.
        this.useExternalAudio = useExternalAudioData;
    }

    /**
     * Convert ISO 639-1 language code to Azure Speech SDK locale format
     * Azure SDK uses locale format like "en-US", "zh-CN", "es-ES", etc.
     * 
     * @param Iso6391Code ISO 639-1 language code (e.g., "en", "zh", "es")
     * @return Azure locale code (e.g., "en-US", "zh-CN", "es-ES")
     */
    private String toAzureLocale(String Iso6391Code) {
        // Input is lowercased before the switch, so "EN" and "en" both give "en-US"; any code
        // outside the listed cases returns null, including region forms such as "zh-CN", which
        // becomes "zh-cn".
        if (TextUtils.isEmpty(Iso6391Code)) {
            return null;
        }

        // Handle special cases first
        String normalized = Iso6391Code.toLowerCase();

        switch (normalized) {
            case "zh-hans":
            case "zh":
                return "zh-CN";  // Mandarin Simplified
            case "zh-hant":
                return "zh-TW";  // Mandarin Traditional
            case "yue":
                return "zh-HK";  // Cantonese
            // Major languages
            case "en":
                return "en-US";
            case "ja":
                return "ja-JP";
            case "ko":
                return "ko-KR";
            case "es":
                return "es-ES";
            case "fr":
                return "fr-FR";
            case "de":
                return "de-DE";
            case "ru":
                return "ru-RU";
            case "it":
                return "it-IT";
            case "pt":
                return "pt-BR";  // Brazilian Portuguese
            
            // Additional common languages
            case "ar":
                return "ar-SA";  // Arabic - Saudi Arabia
            case "hi":
                return "hi-IN";  // Hindi - India
            case "th":
                return "th-TH";  // Thai - Thailand
            case "vi":
                return "vi-VN";  // Vietnamese - Vietnam
            case "id":
                return "id-ID";  // Indonesian - Indonesia
            
            default:
                // Return null for unsupported languages - let the caller handle it
                return null;
        }
    }

    /**
     * Convert BCP 47 language code to Azure Speech SDK locale format
     * Uses LanguageHelper as the primary source for language configuration
     * 
     * @param userLanguageCode Standard language code (e.g., "en", "zh", "es")
     * @return Azure locale code (e.g., "en-US", "zh-CN", "es-ES") or null if not supported
     */
    private String resolveRecognitionLanguage(String userLanguageCode) {
        // Tries three sources in turn and returns the first non-empty answer: the code stored on a
        // match in the full language list, used as is; then a speech-list match passed through
        // toAzureLocale; then toAzureLocale on the aliased input. For example "cn" is aliased to
        // "zh-CN"; if neither list matches, toAzureLocale("zh-CN") yields null and start reports
        // the language as unsupported, while a plain "ja" still reaches "ja-JP".
        if (TextUtils.isEmpty(userLanguageCode)) {
            return null;
        }

        // Step 1: Map language alias (e.g., "cn" -> "zh-CN")
        String mappedCode = mapLanguageAlias(userLanguageCode);

        // Step 2: First try to find in the complete language list
        LanguageEntry entry = LanguageHelper.findLanguage(mappedCode, LanguageHelper.getLanguageList());
        if (entry != null) {
            String code = entry.getLanguageCode();
            if (!TextUtils.isEmpty(code)) {
                return code;
            }
        }
        
        // Step 3: Fallback to speech languages list
        entry = LanguageHelper.findLanguage(mappedCode, LanguageHelper.getSpeechLanguages());
        if (entry != null) {
            // Convert BCP 47 to Azure locale format
            String bcp47Code = entry.getLanguageCode();
            if (!TextUtils.isEmpty(bcp47Code)) {
                String azureLocale = toAzureLocale(bcp47Code);
                if (azureLocale != null) {
                    return azureLocale;
                }
            }
        }
        
        // Step 4: If not found in configuration, try direct conversion
        String azureLocale = toAzureLocale(mappedCode);
        if (azureLocale != null) {
            return azureLocale;
        }
        
        return null;
    }

    /**
     * Map user-provided language code to standard BCP 47 code
     * Handles language aliases and variations
     *
     * @param languageCode Raw language code from user input
     * @return Standard BCP 47 code
     */
    private String mapLanguageAlias(String languageCode) {
        // Returns the alias target when one exists and the input unchanged otherwise, so the
        // result is null only for empty input.
        if (TextUtils.isEmpty(languageCode)) {
            return null;
        }

        // Check if there's a mapping for this code
        String mapped = LANGUAGE_ALIASES.get(languageCode);
        if (mapped != null) {
            Logger.d(TAG, "Mapped language code: " + languageCode + " -> " + mapped);
            return mapped;
        }

        // No mapping needed, return original code
        return languageCode;
    }

    /**
     * Resolve translation language from user code to Azure SDK format
     * Uses LanguageHelper to get standard language info
     */
    private String resolveTranslationLanguage(String userLanguageCode) {
        // Returns the info code of a speech-list match, otherwise the aliased input itself, so any
        // non-empty input gives a non-empty result.
        if (TextUtils.isEmpty(userLanguageCode)) {
            return null;
        }

        // Map language alias first (e.g., "cn" -> "zh-CN")
        String mappedCode = mapLanguageAlias(userLanguageCode);

        // Look up in the speech languages list
        LanguageEntry entry = LanguageHelper.findLanguage(mappedCode, LanguageHelper.getSpeechLanguages());
        if (entry != null) {
            LanguageInfo info = entry.getInfo();
            if (!TextUtils.isEmpty(info.getCode())) {
                return info.getCode();
            }
        }
        
        // Return mapped code as fallback
        return mappedCode;
    }

    /**
     * Initialize PCM output stream
     */
    private void initPcmOutputStream() {
        // A new FileOutputStream truncates any earlier recording at this path. If opening fails,
        // the field is left as it was, and while it is null writePcmData skips every write.
        File pcmFile = new File(pcmFilePath);
        try {
            pcmOutputStream = new FileOutputStream(pcmFile);
            Logger.d(TAG, "initPcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * Close PCM output stream
     */
    private void closePcmOutputStream() {
        // After a successful close the field is null, so repeated calls, such as those from
        // stopRecognition and exportAudioFile, do nothing.
        if (pcmOutputStream != null) {
            try {
                pcmOutputStream.close();
                pcmOutputStream = null;
                Logger.d(TAG, "closePcmOutputStream");
            } catch (IOException e) {
                Logger.d(TAG, "closePcmOutputStream error " + e.getMessage());
            }
        }
    }

    /**
     * Write PCM data to output stream
     */
    private void writePcmData(byte[] buffer, int offset, int length) {
        // Writes are dropped without notice when no file is open, for example before the service
        // reports recording or after the file was closed. IO errors are only logged, so forwarding
        // audio to the recognizer is not interrupted.
        if (pcmOutputStream == null) return;
        try {
            pcmOutputStream.write(buffer, offset, length);
        } catch (IOException e) {
            Logger.e(TAG, "writePcmData error " + e.getMessage());
        }
    }

    /**
     * Start audio recording service
     */
    private void startRecordService() {
        // With external audio, the live device service is only started and nothing is bound, so
        // the record state listener below is never installed for this session.
        if (useExternalAudio) {
            // Using external audio data
            Intent intent = new Intent(context, DeviceRecordLiveService.class);
            context.startService(intent);
        } else {
            // Bind to AudioRecordService to receive recorded audio data
            Intent intent = new Intent(context, AudioRecordService.class);
            context.startService(intent);
            // bindService connects asynchronously, so onServiceConnected, not this method,
            // normally starts the recording.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            // True here only when a connection from an earlier bind is still alive; a first bind
            // has not connected yet at this point.
            if (boundToService && recordService != null) {
                recordService.startRecording();
            }
        }
    }

    /**
     * ServiceConnection receiving recorded audio data
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service's own RecordServiceBinder; the service object is then
            // used directly for the rest of the session.
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            recordService = binder.getService();
            boundToService = true;

            recordService.setNotificationContent(
                context.getString(R.string.ysai_simultaneous_interpretation),
                context.getString(R.string.ysai_recording_recognition),
                null
            );

            // The listener ties the PCM file's lifetime to the service's recording state: a file
            // is opened when recording begins and closed when it ends.
            recordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolumeChanged(double volume) {
                    if (volumeListener != null) {
                        volumeListener.onResult(volume);
                    }
                }

                @Override
                public void onRecordingStateChanged(boolean isRecording) {
                    if (isRecording) {
                        initPcmOutputStream();
                    } else {
                        closePcmOutputStream();
                    }
                }

                @Override
                public void onAudioData(byte[] data, int length) {
                    // Audio that arrives while paused, or after the session ended, is dropped. It
                    // then reaches neither the recognizer nor the saved file, so the file holds
                    // only audio that was sent for recognition.
                    if (running && !paused) {
                        // Write PCM data to push stream for Azure SDK
                        if (pushStream != null) {
                            pushStream.write(data);
                        }

                        // Save to PCM file for export
                        writePcmData(data, 0, length);
                    }
                }
            });

            // Covers the usual case where the bind completes after the start task has built the
            // recognizer; if the session has already ended by then, recording is not started.
            if (running) {
                recordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields makes isRecordServiceRecording report false and makes
            // stopRecognition close the PCM file itself.
            boundToService = false;
            recordService = null;
        }
    };

    @Override
    public synchronized void start(String tag, String language, String tranLanguage, boolean isTran) {
        // synchronized makes this check and the running=true below atomic between callers, so two
        // concurrent calls cannot both queue setup; a call made while a session runs is ignored.
        if (running) {
            Logger.d(TAG, "ASR is already running");
            return;
        }

        // Session-wide focus taken through AudioFocusHelper, separate from the focus that
        // requestAudioFocus takes later for TTS playback; stop abandons it.
        AudioFocusHelper.requestFocus(AppContextProvider.getContext());

        this.tag = tag;
        this.language = language;
        this.tranLanguage = tranLanguage;
        this.isTran = isTran;
        this.sessionId = UUID.randomUUID().toString();
        this.translationId = null;
        this.lastResult = null;

        // zh-Hans is rewritten to zh-CN before storing, so results, TTS callbacks and resume all
        // carry zh-CN. An empty tranLanguage, as passed by the two-argument start, is left alone.
        if (this.language.equals("zh-Hans")) {
            this.language = "zh-CN";
        }
        if (this.tranLanguage.equals("zh-Hans")) {
            this.tranLanguage = "zh-CN";
        }

        // running is set on the caller thread before setup runs, so isRecognizing reports true
        // during setup; each failure path in the task sets it back to false.
        this.running = true;
        paused = false;

        // Setup runs on the work executor, which keeps SDK creation and the blocking start call
        // off the caller thread and ahead of any stop task queued later.
        workExecutor.execute(() ->{
            try {
                // Initialize Azure Speech SDK
                String subscriptionKey = Key.getAzureRegionApiKey();
                if (TextUtils.isEmpty(subscriptionKey)) {
                    Logger.e(TAG, "Azure subscription key is empty");
                    running = false;
                    // Code -5 marks a missing key; -1 is used both for an unsupported language and
                    // for generic start failures.
                    notifyError(new ErrorMsg("RTASRModelImplMsAST", -5, "Azure subscription key is empty"));
                    return;
                }

                // Frees SDK objects left by a session that ended through cancellation or
                // sessionStopped, because those handlers only clear running and close nothing.
                releasePreviousSession();
                speechConfig = SpeechTranslationConfig.fromSubscription(subscriptionKey, Key.getAzureRegion());

                // Convert language code to Azure locale format
                String recognitionLanguage = resolveRecognitionLanguage(language);
                if (TextUtils.isEmpty(recognitionLanguage)) {
                    Logger.e(TAG, "Failed to convert language code: " + language);
                    running = false;
                    notifyError(new ErrorMsg("RTASRModelImplMsAST", -1, "Language not supported: " + language));
                    return;
                }

                speechConfig.setSpeechRecognitionLanguage(recognitionLanguage);

                // Translation is configured only when it is requested and a target is given.
                // Otherwise the recognizer runs with no target languages, and results carry
                // recognised text with an empty translation.
                if (isTran && !TextUtils.isEmpty(tranLanguage)) {
                    // Convert target language for the Speech Translation SDK
                    String translationLanguage = resolveTranslationLanguage(tranLanguage);

                    if (!TextUtils.isEmpty(translationLanguage)) {
                        speechConfig.addTargetLanguage(translationLanguage);

                        // A missing voice name only logs a warning; recognition and text
                        // translation still proceed.
                        String voiceName = LanguageValidator.getVoiceName(translationLanguage);

                        if (!TextUtils.isEmpty(voiceName)) {
                            speechConfig.setVoiceName(voiceName);
                            Logger.d(TAG, "Set TTS voice name: " + voiceName + " for language: " + translationLanguage);
                        } else {
                            Logger.w(TAG, "No voice name found for language: " + translationLanguage);
                        }
                        
                        // 16 kHz, 16-bit mono, the same sample rate and channel count that
                        // exportAudioFile passes for recorded audio.
                        speechConfig.setSpeechSynthesisOutputFormat(
                            SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm
                        );

                        Logger.d(TAG, "Translation enabled with TTS: " + recognitionLanguage + " -> " + translationLanguage);
                    } else {
                        Logger.w(TAG, "Failed to convert translation language code: " + tranLanguage);
                    }
                }

                // The push stream uses the SDK's default input format of 16 kHz, 16-bit mono PCM,
                // which the recorded audio pushed in onAudioData has to match.
                pushStream = AudioInputStream.createPushStream();
                audioConfig = AudioConfig.fromStreamInput(pushStream);

                recognizer = new TranslationRecognizer(speechConfig, audioConfig);

                recognizingHandler = (s, e) -> {
                    // Skip processing if paused
                    if (paused) return;

                    Logger.d(TAG, "Recognizing: " + e.toString());
                    // Partial hypotheses arrive with reason TranslatingSpeech and are reported
                    // with status 1; events with any other reason are skipped.
                    if (e.getResult().getReason() == ResultReason.TranslatingSpeech) {
                        onTranslationResult(e, 1);
                    }
                };
                recognizer.recognizing.addEventListener(recognizingHandler);

                // Handle final recognition results
                recognizedHandler = (s, e) -> {
                    // Skip processing if paused
                    if (paused) return;

                    Logger.d(TAG, "Recognized: " + e.toString());
                    // Final results are reported with status 2; NoMatch only logs, so no result
                    // reaches listeners for silence.
                    if (e.getResult().getReason() == ResultReason.TranslatedSpeech) {
                        onTranslationResult(e, 2);
                    } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.d(TAG, "No speech recognized");
                    }
                };
                recognizer.recognized.addEventListener(recognizedHandler);

                synthesizingHandler = (s, e) -> {
                    // Skip processing if paused or not running
                    if (paused || !running) return;

                    try {
                        byte[] audioData = e.getResult().getAudio();
                        // Audio of exactly 44 bytes becomes an empty array, which the callback
                        // still receives and playTtsAudio ignores; shorter audio makes copyOfRange
                        // throw, and the catch below logs it.
                        if (audioData != null && audioData.length > 0) {
                            Logger.d(TAG, "TTS audio received, size: " + audioData.length + ", isAutoPlay: " + autoPlay);

                            // Skip the 44-byte header in front of the PCM data
                            byte[] pcmData = Arrays.copyOfRange(audioData, 44, audioData.length);

                            // Notify external listener with pure PCM data
                            if (ttsCallback != null) {
                                // tag and tranLanguage are read when the event fires, so they
                                // reflect the most recent start call.
                                ttsCallback.onTtsAudio(this.tag, pcmData, this.tranLanguage);
                            }

                            if (autoPlay) {
                                playTtsAudio(pcmData);
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e(TAG, "Error getting TTS audio: " + ex.getMessage());
                    }
                };
                recognizer.synthesizing.addEventListener(synthesizingHandler);

                // Handle errors and cancellations
                canceledHandler = (s, e) -> {
                    // Any cancellation ends the session flag, but only CancellationReason.Error is
                    // reported, with the SDK's numeric error code as the ErrorMsg code. The SDK
                    // objects stay open until stopRecognition or the next start releases them.
                    Logger.e(TAG, "Recognition canceled: " + e.getReason());
                    if (e.getReason() == CancellationReason.Error) {
                        String errorDetails = e.getErrorDetails();
                        Logger.e(TAG, "Error details: " + errorDetails);
                        notifyError(new ErrorMsg("RTASRModelImplMsAST", e.getErrorCode().getValue(), errorDetails));
                    }
                    this.running = false;
                };
                recognizer.canceled.addEventListener(canceledHandler);

                // Handle session started and stopped
                sessionStartedHandler = (s, e) -> {
                    Logger.d(TAG, "Session started");
                    // Sets running again once the SDK session actually begins.
                    this.running = true;
                };
                recognizer.sessionStarted.addEventListener(sessionStartedHandler);

                sessionStoppedHandler = (s, e) -> {
                    Logger.d(TAG, "Session stopped");
                    // The session can end on the SDK side without stopRecognition; clearing
                    // running here lets resume and start begin a new session.
                    this.running = false;
                };
                recognizer.sessionStopped.addEventListener(sessionStoppedHandler);

                // Start continuous recognition
                recognizer.startContinuousRecognitionAsync().get();

                // Reached only after the blocking start call has returned, so the timer and
                // recording begin once the recognizer can take pushed audio; if that call throws,
                // both are skipped and the catch reports the failure.
                Logger.i(TAG, "Continuous translation recognition started: language=" + recognitionLanguage + ", isTran=" + isTran);

                // Start timer
                startTime = System.currentTimeMillis();
                // startTime is set just before the timer starts, so the first tick, at delay 0,
                // adds almost nothing.
                startTimer();

                // Start audio recording service
                startRecordService();

            } catch (Exception e) {
                // Any exception during setup clears running and reports code -1 with the exception
                // message; objects already created are released by the next start or
                // stopRecognition.
                Logger.e(TAG, "Error starting RTASR: " + e.getMessage());
                running = false;
                notifyError(new ErrorMsg("RTASRModelImplMsAST", -1, "Failed to start RTASR: " + e.getMessage()));
            }
        });
    }

    @Override
    public void start(String tag, String language) {
        // Plain recognition: an empty target and no translation, which start leaves untouched.
        start(tag, language, "", false);
    }

    /**
     * Close SDK objects left over from a session that ended without stopRecognition.
     */
    private void releasePreviousSession() {
        // The recognizer is closed before the stream and configs it was built from. Each close is
        // tried even if an earlier one fails, and all four fields are nulled afterwards.
        for (AutoCloseable old : new AutoCloseable[]{recognizer, pushStream, audioConfig, speechConfig}) {
            try {
                if (old != null) old.close();
            } catch (Exception e) {
                Logger.e(TAG, "Error closing previous session: " + e.getMessage());
            }
        }
        recognizer = null;
        pushStream = null;
        audioConfig = null;
        speechConfig = null;
    }

    /**
     * Feed external audio data (not used by this model)
     */
    @Override
    public void feedExternalAudio(byte[] pcmData) {
    }

    @Override
    public void pause() {
        // The recognizer session and recording service stay active; only the flag and the stopped
        // timer differ from running.
        paused = true;
        stopTimer();
    }

    @Override
    public void resume() {
        // startTime is reset so the paused span is not counted on the next tick. If the session
        // ended while paused, running is false and a new session starts with the saved parameters.
        paused = false;
        startTime = System.currentTimeMillis();
        if (running) {
            startTimer();
        } else {
            start(tag, language, tranLanguage, isTran);
        }
    }

    @Override
    public void stop() {
        // Queues recognition teardown, then TTS stop, then unbinding, then shuts the executor
        // down. shutdown lets those queued tasks run in that order but refuses new ones, so after
        // this, stopRecognition and stopTtsPlayer do nothing.
        stopRecognition();
        stopTimer();
        stopTtsPlayer();
        if (workExecutor != null && !workExecutor.isShutdown()) {
            // Queued after any pending start task, which may still bind before onServiceConnected
            // runs.
            workExecutor.execute(() -> {
                if (useExternalAudio) {
                    Intent intent = new Intent(context, DeviceRecordLiveService.class);
                    context.stopService(intent);
                } else {
                    try {
                        context.unbindService(serviceConnection);
                    } catch (IllegalArgumentException e) {
                        // The session never reached startRecordService.
                    }
                    // Cleared even when unbinding threw, so isRecordServiceRecording and
                    // stopRecognition no longer treat the service as bound.
                    boundToService = false;
                    Intent intent = new Intent(context, AudioRecordService.class);
                    context.stopService(intent);
                }
            });
            workExecutor.shutdown();
        }
        // Cleared on the caller thread right away, so results and TTS audio produced while the
        // queued teardown is still running are not delivered.
        resultListener = null;
        ttsCallback = null;

        AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
    }

    @Override
    public void stopRecognition() {
        // Runs entirely on the work executor after any queued start, so it never sees a half-built
        // recognizer. The order is: report a duration of 0, stop audio capture, clear running,
        // stop TTS, stop and close the recognizer, close stream, audio config and speech config,
        // then close the PCM file.
        if (workExecutor != null && !workExecutor.isShutdown()) {
            workExecutor.execute(() -> {
                stopTimer();
                elapsedMillis = 0;
                notifyDuration();

                if (useExternalAudio) {
                    Intent intent = new Intent(context, DeviceRecordLiveService.class);
                    context.stopService(intent);
                } else {
                    // With a live bound service only recording is stopped here; the PCM file is
                    // closed at the end of this task in every case.
                    if (boundToService) {
                        if (recordService != null) {
                            recordService.stopRecording();
                        } else {
                            closePcmOutputStream();
                        }
                    } else {
                        closePcmOutputStream();
                    }
                }

                // Cleared before the recognizer is stopped, so audio callbacks stop pushing and
                // synthesis events are ignored while the stop completes.
                this.running = false;
                translationId = null;

                stopTtsPlayer();

                if (recognizer != null) {
                    try {
                        // Blocks this worker until the SDK confirms the stop; a failure is logged
                        // and the recognizer is still closed below.
                        recognizer.stopContinuousRecognitionAsync().get();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error stopping recognition: " + e.getMessage());
                    }
                    
                    // Each handler field is nulled after removal, so a later teardown skips it and
                    // start installs fresh handlers on the next recognizer.
                    try {
                        // Remove event listeners before closing recognizer
                        if (recognizingHandler != null) {
                            recognizer.recognizing.removeEventListener(recognizingHandler);
                            recognizingHandler = null;
                        }
                        if (recognizedHandler != null) {
                            recognizer.recognized.removeEventListener(recognizedHandler);
                            recognizedHandler = null;
                        }
                        if (synthesizingHandler != null) {
                            recognizer.synthesizing.removeEventListener(synthesizingHandler);
                            synthesizingHandler = null;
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
                        
                        // Close the recognizer to release native resources
                        recognizer.close();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error closing recognizer: " + e.getMessage());
                    }
                    recognizer = null;
                }

                // Close push stream to release native resources
                if (pushStream != null) {
                    try {
                        pushStream.close();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error closing push stream: " + e.getMessage());
                    }
                    pushStream = null;
                }

                // Close audio config
                if (audioConfig != null) {
                    try {
                        audioConfig.close();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error closing audio config: " + e.getMessage());
                    }
                    audioConfig = null;
                }

                // Close speech config to release native resources
                if (speechConfig != null) {
                    try {
                        speechConfig.close();
                    } catch (Exception e) {
                        Logger.e(TAG, "Error closing speech translation config: " + e.getMessage());
                    }
                    speechConfig = null;
                }

                // Close PCM output stream
                closePcmOutputStream();

                Logger.d(TAG, "RTASR stopped");
            });
        }
    }

    @Override
    public void setResultListener(AsrModel.Callback2<RTASRData> listener) {
        this.resultListener = listener;
    }

    @Override
    public void setErrorListener(AsrModel.Callback2<ErrorMsg> listener) {
        this.errorListener = listener;
    }

    @Override
    public void setVolumeListener(AsrModel.Callback2<Double> listener) {
        this.volumeListener = listener;
    }

    @Override
    public void setDurationListener(AsrModel.Callback2<Long> listener) {
        this.durationListener = listener;
    }

    @Override
    public void setSaveRecording(boolean isEnable) {
        // Not supported by this model
    }

    @Override
    public void setPcmFilePath(String pcmFilePath) {
        // Affects the next file opened and the next export; a file already open keeps writing to
        // the old path.
        this.pcmFilePath = pcmFilePath;
    }

    @Override
    public void exportAudioFile(AsrModel.Callback2<String> callback) {
        // Queued on the work executor, so it runs after pending stop tasks. The PCM file is closed
        // first, so the conversion reads a finished file.
        workExecutor.execute(() -> {
            closePcmOutputStream();

            Context context = AppContextProvider.getContext();
            String pcmFilePath = this.pcmFilePath;
            // Each export gets a new timestamp-named file under the app's files directory, inside
            // RECORD_DIR.
            String aacFilePath = context.getFilesDir() + Constants.RECORD_DIR
                    + TimeFormat.formatFileName(System.currentTimeMillis()) + ".aac";

            File aacFile = new File(aacFilePath);
            if (!aacFile.exists()) {
                // Creates the parent folders on first use; the logged result is false when they
                // already exist.
                Logger.d(TAG, "mkdirs result " + aacFile.getParentFile().mkdirs());
            }

            // 16000 and 1 describe the recorded PCM as 16 kHz mono.
            boolean converted = AudioConverter.pcmToAac(
                pcmFilePath,
                aacFilePath,
                16000,
                1
            );

            // On success the PCM file is deleted and the AAC path returned; on failure the PCM is
            // kept and the callback receives null.
            if (converted) {
                File pcmFile = new File(pcmFilePath);
                if (pcmFile.exists()) {
                    pcmFile.delete();
                }
                callback.onResult(aacFilePath);
            } else {
                callback.onResult(null);
            }
        });
    }

    @Override
    public boolean isRecognizing() {
        return running;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isRecordServiceRecording() {
        // True only while a bound service exists and reports that it is recording; it is false in
        // external-audio mode, because nothing is bound there.
        return boundToService && recordService != null && recordService.isRecording();
    }

    @Override
    public long getElapsedMillis() {
        // Read without locking from the timer thread's writes; pause does not reset it,
        // stopRecognition does.
        return elapsedMillis;
    }

    private void startTimer() {
        // Any earlier scheduler is shut down first so only one timer ever adds to elapsedMillis.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
        timerExecutor = Executors.newScheduledThreadPool(1);
        // First tick at delay 0, then one second after each tick ends. Example: startTime 10000
        // and a tick at 11002 add 1002 ms and move startTime to 11002.
        timerExecutor.scheduleWithFixedDelay(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            if (!paused && running) {
                elapsedMillis += (currentTimeMillis - startTime);
                startTime = currentTimeMillis;
                notifyDuration();
            } else {
                // While paused or not running, startTime only follows the clock, so the idle span
                // is never added later.
                startTime = currentTimeMillis;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    private void stopTimer() {
        // shutdown cancels future periodic ticks but does not interrupt a tick already in
        // progress.
        if (timerExecutor != null && !timerExecutor.isShutdown()) {
            timerExecutor.shutdown();
        }
    }

    private void notifyError(ErrorMsg msg) {
        // Errors are dropped when no listener is set; stop does not clear this listener.
        if (errorListener != null && msg != null) {
            errorListener.onResult(msg);
        }
    }

    private void notifyResult(RTASRData data) {
        // Results are dropped after stop, because stop clears resultListener.
        if (data != null) {
            Logger.d(TAG, "notifyRTASRData " + data);
            if (resultListener != null) {
                resultListener.onResult(data);
            }
        }
    }

    private void notifyDuration() {
        if (durationListener != null) {
            durationListener.onResult(elapsedMillis);
        }
    }

    /**
     * Handle translation results from Azure SDK
     */
    private void onTranslationResult(TranslationRecognitionEventArgs e, int status) {
        // Empty text produces no result and does not create a pid.
        String text = e.getResult().getText();

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Example: two partials and the final of one utterance share one pid; the final clears
        // translationId, so the next partial starts a new pid.
        if (translationId == null) {
            translationId = UUID.randomUUID().toString();
        }
        String pid = translationId;

        if (status == 2) {
            translationId = null;
        }

        String translation = "";
        int resultStatus = 0;

        // resultStatus stays 0 unless a non-empty translation is found, and then mirrors status (1
        // partial, 2 final). The target is resolved the same way as in start, so the lookup key is
        // the code passed to addTargetLanguage; a missing key leaves translation null.
        if (isTran && e.getResult().getTranslations() != null && !e.getResult().getTranslations().isEmpty()) {
            String azureTranLanguage = resolveTranslationLanguage(tranLanguage);
            if (!TextUtils.isEmpty(azureTranLanguage)) {
                translation = e.getResult().getTranslations().get(azureTranLanguage);
                if (!TextUtils.isEmpty(translation)) {
                    resultStatus = status;
                }
            }
        }

        RTASRData rtasrData = new RTASRData(tag, sessionId, status, language, text, resultStatus, tranLanguage, translation);
        rtasrData.setPid(pid);

        if (status == 2) {
            // Only final results are kept as the last result.
            lastResult = rtasrData;
        }

        notifyResult(rtasrData);

        if (status == 2 && isTran && !TextUtils.isEmpty(translation)) {
            Logger.d(TAG, "Translation completed: " + translation);
        }
    }

    private void playTtsAudio(byte[] pcmData) {
        // Writes are queued on the work executor, so chunks play in arrival order and never
        // overlap with stopTtsPlayer, which uses the same thread.
        if (pcmData == null || pcmData.length == 0) {
            return;
        }

        workExecutor.execute(() -> {
            try {
                // Start the player once and reuse it for all audio data
                if (!ttsPlayerStarted) {
                    // Request audio focus before starting playback
                    requestAudioFocus();

                    // The player is started once, after focus has been requested; if starting
                    // fails, this audio is dropped and the next call tries again.
                    if (ttsPlayer.start()) {
                        ttsPlayerStarted = true;
                        Logger.d(TAG, "TTS AudioPlayer started");
                    } else {
                        Logger.e(TAG, "Failed to start TTS AudioPlayer");
                        return;
                    }
                }

                // Write audio data in chunks if needed
                int preferredFrameSize = ttsPlayer.getBufferSize();
                int offset = 0;
                int length = pcmData.length;

                // Example: 5000 bytes with a 2048-byte buffer give frame size 2048 and three
                // chunks: two full writes covering bytes 0–4095, then 904 bytes at offset 4096. A
                // buffer size of 0 gives zero chunks and nothing is written.
                int playFrameSizeInBytes = Math.min(preferredFrameSize, length);

                int numberOfChunks = 0;
                if (playFrameSizeInBytes != 0) {
                    numberOfChunks = ((length % playFrameSizeInBytes == 0) ? (length / playFrameSizeInBytes) : (1 + length / playFrameSizeInBytes));
                }

                int chunckIdx = 0;

                // Every chunk except the last is a full frame; the last one writes whatever
                // remains.
                for (; chunckIdx < numberOfChunks - 1; chunckIdx++) {
                    ttsPlayer.write(pcmData, offset + chunckIdx * playFrameSizeInBytes, playFrameSizeInBytes);
                }

                if (numberOfChunks > 0) {
                    int remainLenInBytes = length - playFrameSizeInBytes * (numberOfChunks - 1);
                    ttsPlayer.write(pcmData, offset + chunckIdx * playFrameSizeInBytes, remainLenInBytes);
                }

            } catch (Exception e) {
                Logger.e(TAG, "Error playing TTS audio: " + e.getMessage());
            }
        });
    }

    /**
     * Stop TTS AudioPlayer
     * Called when recording stops or ASR is stopped
     */
    private void stopTtsPlayer() {
        // Does nothing once stop has shut the executor down; otherwise it runs after playback
        // writes already queued. Resetting the flag makes the next playback start the player and
        // request focus again.
        if (workExecutor != null && !workExecutor.isShutdown()) {
            workExecutor.execute(() -> {
                if (ttsPlayerStarted) {
                    ttsPlayerStarted = false;
                    if (ttsPlayer != null) {
                        ttsPlayer.stop();
                        Logger.d(TAG, "TTS AudioPlayer stopped");
                    }
                    // Abandon audio focus after stopping playback
                    abandonAudioFocus();
                }
            });
        }
    }

    /**
     * Request audio focus for TTS playback
     */
    private void requestAudioFocus() {
        // Fetches the audio manager lazily if the constructor had no context; without one,
        // playback proceeds with no focus request.
        if (audioManager == null) {
            Context context = AppContextProvider.getContext();
            if (context != null) {
                audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            }
        }

        if (audioManager == null) {
            return;
        }

        // A new request is built on every call and replaces the stored one. Any focus loss,
        // permanent or transient, queues stopTtsPlayer; regaining focus only logs, so playback
        // resumes only when new TTS audio arrives.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                )
                .setOnAudioFocusChangeListener(focusChange -> {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            // Stop TTS playback if we lose audio focus
                            stopTtsPlayer();
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Logger.d(TAG, "Audio focus gained");
                            break;
                    }
                })
                .build();

        int res = audioManager.requestAudioFocus(audioFocusRequest);
        // A denied request is only logged; playback goes ahead anyway.
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.d(TAG, "Audio focus granted");
        } else {
            Logger.w(TAG, "Audio focus request denied: " + res);
        }
    }

    private void abandonAudioFocus() {
        // Abandon audio focus
        if (audioManager != null && audioFocusRequest != null) {
            // Nulling the request after abandoning it makes a second call a no-op.
            audioManager.abandonAudioFocusRequest(audioFocusRequest);

            audioFocusRequest = null;
            Logger.d(TAG, "Audio focus abandoned");
        }
    }

    /**
     * Receives the audio of each synthesis event with the first 44 bytes removed, whether or not
     * autoPlay is on; stop clears it.
     */
    public void setTtsCallback(TtsAudioCallback callback) {
        this.ttsCallback = callback;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        // Read on every synthesis event, so a change takes effect from the next event.
        this.autoPlay = autoPlay;
    }

    @Override
    public void setVadEnabled(boolean enabled) {
        // Not used by this model
    }

    /**
     * Receives synthesized translation audio together with the session tag and target language; it
     * is invoked from the recognizer's synthesizing handler.
     */
    public interface TtsAudioCallback {
        void onTtsAudio(String tag, byte[] audioData, String language);
    }

}
