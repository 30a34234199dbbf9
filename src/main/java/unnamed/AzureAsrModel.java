/*
 * Streams microphone audio into the Azure Speech SDK for continuous recognition and passes partial
 * and final transcripts and errors to the registered listeners. start queues a teardown and then a
 * setup task on one single-thread executor. The setup task builds a speech config, a push audio
 * stream and a recognizer with a fixed locale or auto-detect, wires its events, starts recognition
 * and then the recorder, whose RecordingListener pushes each audio chunk into the stream. stop
 * queues the same teardown, so setup and teardown run one at a time in call order. The running and
 * recording flags are shared by caller threads, the executor and SDK and recorder callbacks; the
 * remaining methods map language codes to region-qualified locale strings.
 */
package unnamed;

import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ErrorMsg;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AzureAsrModel implements AsrModel2 {

    public static final String TAG = "ASRModelImplMs";

    /**
     * Set by setErrorListener and cleared by release; read only through notifyError, so a null
     * value just drops the error.
     */
    public Listener<ErrorMsg> errorListener;

    /**
     * Set by setResultListener and cleared by release; read only through notifyResult.
     */
    public Listener<ASRData> resultListener;

    /**
     * Becomes true only after continuous recognition has started in the setup task; cleared by the
     * teardown task, by the canceled and sessionStopped events and by a failed setup.
     */
    public volatile boolean running;
    /**
     * True between the recorder's onStart and onStop callbacks, and also cleared by teardown,
     * cancellation and session stop.
     */
    public volatile boolean recording;

    // 音频录制器
    public final AudioRecorder recorder = new AudioRecorder();
    
    /**
     * One worker thread, so the queued setup and teardown tasks never overlap and run in
     * submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The SDK objects below are created by the setup task and closed and nulled by the teardown
     * task.
     */
    public SpeechConfig speechConfig;

    public SpeechRecognizer recognizer;

    public AudioConfig audioConfig;

    public PushAudioInputStream pushStream;

    public AutoDetectSourceLanguageConfig autoDetectConfig;

    /**
     * Must be the last call: the teardown queued by stop still runs after shutdown, but the
     * executor then rejects new tasks, so start and stop cannot be used again.
     */
    @Override
    public void release() {
        stop();
        if (executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdown();
            }
        }
        // Listeners are cleared at once, before the queued teardown runs, so events raised during
        // teardown are dropped by the notify helpers.
        this.resultListener = null;
        this.errorListener = null;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public void start(String languageCode) {
        // running turns true only at the end of a successful setup task, so this stops a second
        // start on a live session.
        if (running) {
            Logger.d(TAG, "ASR is already running");
            return;
        }
        // Queued ahead of the setup task, so objects left by an earlier start are closed first.
        stop();
        
        // Setup is asynchronous: start returns at once and any failure reaches the caller only
        // through the error listener.
        executor.execute(() -> {
            try {
                // Get Azure subscription key and region
                String subscriptionKey = Key.getAzureRegionApiKey();
                // With no key, error code -5 is reported, no SDK objects are created and running
                // stays false.
                if (TextUtils.isEmpty(subscriptionKey)) {
                    Logger.e(TAG, "Azure subscription key is empty");
                    notifyError(new ErrorMsg(TAG, -5, "Azure subscription key is empty"));
                    return;
                }

                // Create speech configuration
                speechConfig = SpeechConfig.fromSubscription(subscriptionKey, Key.getAzureRegion());

                // Create push stream for audio input
                pushStream = AudioInputStream.createPushStream();
                // The recognizer reads audio from this push stream; audio only enters it through
                // RecordingListener.onData.
                audioConfig = AudioConfig.fromStreamInput(pushStream);

                // Determine language configuration
                if (!TextUtils.isEmpty(languageCode)) {
                    // Use specific language - convert language code to Azure locale
                    String azureLocale = resolveLanguage(languageCode);
                    
                    // resolveLanguage returns null for codes it cannot map, which sends such codes
                    // to the same auto-detect setup as an empty code.
                    if (!TextUtils.isEmpty(azureLocale)) {
                        speechConfig.setSpeechRecognitionLanguage(azureLocale);
                        Logger.d(TAG, "Set recognition language: " + azureLocale + " (from: " + languageCode + ")");
                        recognizer = new SpeechRecognizer(speechConfig, audioConfig);
                    } else {
                        // Failed to convert, fall back to auto-detect
                        Logger.w(TAG, "Failed to convert language code: " + languageCode + ", using auto-detect");
                        // Auto-detect picks among the candidate list instead of a single
                        // recognition language.
                        autoDetectConfig = AutoDetectSourceLanguageConfig.fromLanguages(
                                LanguageHelper.getCandidateLanguageList());
                        recognizer = new SpeechRecognizer(speechConfig, autoDetectConfig, audioConfig);
                    }
                } else {
                    // Empty language code - use auto-detect with candidate languages
                    Logger.d(TAG, "No language specified, using auto-detect with candidate languages");
                    autoDetectConfig = AutoDetectSourceLanguageConfig.fromLanguages(
                            LanguageHelper.getCandidateLanguageList());
                    recognizer = new SpeechRecognizer(speechConfig, autoDetectConfig, audioConfig);
                }

                // Setup recognition event handlers
                // Handle partial recognition results
                recognizer.recognizing.addEventListener((s, e) -> {
                    // Partial hypotheses are sent with type 0; empty texts are skipped.
                    if (e.getResult().getReason() == ResultReason.RecognizingSpeech) {
                        String recognizedText = e.getResult().getText();
                        if (!TextUtils.isEmpty(recognizedText)) {
                            notifyResult(new ASRData(0, recognizedText));
                        }
                    }
                });

                // Handle final recognition result
                recognizer.recognized.addEventListener((s, e) -> {
                    // A final result is sent twice with the same text, first with type 1 and then
                    // with type 2; NoMatch results are only logged.
                    if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        String recognizedText = e.getResult().getText();
                        if (!TextUtils.isEmpty(recognizedText)) {
                            notifyResult(new ASRData(1, recognizedText));
                            notifyResult(new ASRData(2, recognizedText));
                        }
                    } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                        Logger.d(TAG, "No speech recognized");
                    }
                });

                // Handle errors
                recognizer.canceled.addEventListener((s, e) -> {
                    Logger.e(TAG, "Recognition canceled: " + e.getReason());
                    // Only the Error reason is reported, with the SDK's numeric error code; any
                    // other cancellation reason just clears the flags below.
                    if (e.getReason() == CancellationReason.Error) {
                        String errorDetails = e.getErrorDetails();
                        Logger.e(TAG, "Error details: " + errorDetails);
                        notifyError(new ErrorMsg(TAG, e.getErrorCode().getValue(), errorDetails));
                    }
                    running = false;
                    recording = false;
                });

                // Session started
                recognizer.sessionStarted.addEventListener((s, e) -> {
                    Logger.d(TAG, "Session started");
                });

                // Session stopped
                recognizer.sessionStopped.addEventListener((s, e) -> {
                    Logger.d(TAG, "Session stopped");
                    // Clearing the flags here lets start be called again after the SDK ends the
                    // session on its own.
                    running = false;
                    recording = false;
                });

                // Start continuous recognition
                recognizer.startContinuousRecognitionAsync().get();
                // The get call above blocks the executor thread until the SDK reports that
                // recognition has started; running is set only then, and the recorder starts only
                // afterwards, so audio is not pushed before the recognizer listens.
                running = true;
                Logger.i(TAG, "Continuous recognition started");
                
                // Start audio recording
                recorder.setListener(new RecordingListener());
                // recording is not set here; it becomes true when the recorder calls
                // RecordingListener.onStart.
                recorder.startRecording();

            } catch (Exception e) {
                // Any setup exception clears both flags and reports error code -1; SDK objects
                // already assigned stay in the fields until the next teardown task closes them.
                Logger.e(TAG, "Error starting ASR: " + e.getMessage());
                running = false;
                recording = false;
                notifyError(new ErrorMsg(TAG, -1, "Failed to start ASR: " + e.getMessage()));
            }
        });
    }

    @Override
    public void setErrorListener(Listener<ErrorMsg> listener) {
        this.errorListener = listener;
    }

    @Override
    public void setResultListener(Listener<ASRData> listener) {
        this.resultListener = listener;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void stop() {
        // Asynchronous like start: the flags and SDK objects change only when this task reaches
        // the executor, so isRunning can still return true right after stop returns.
        executor.execute(() -> {
            running = false;

            // The recorder is stopped first so no more chunks are written to the push stream while
            // it is being closed.
            recorder.stopRecording();
            recording = false;
            
            if (recognizer != null) {
                try {
                    // Waiting for recognition to stop before close keeps the recognizer from being
                    // closed while it is still running.
                    recognizer.stopContinuousRecognitionAsync().get();
                } catch (Exception e) {
                    Logger.e(TAG, "Error stopping recognition: " + e.getMessage());
                }
                try {
                    recognizer.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing recognizer: " + e.getMessage());
                }
                recognizer = null;
            }

            // Each resource is closed in its own try and then nulled, so one failing close does
            // not skip the rest and a later teardown does not close it again.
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

            // Closed last, after the recognizer and configs that were built from it.
            if (speechConfig != null) {
                try {
                    speechConfig.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing speech config: " + e.getMessage());
                }
                speechConfig = null;
            }
            
            Logger.d(TAG, "ASR stopped");
        });
    }

    /**
     * A null code makes TextUtils.isEmpty true in start, which takes the auto-detect branch.
     */
    @Override
    public void startAutoDetect() {
        start(null);
    }

    /**
     * Inner class, so its callbacks update the outer flags and write to the outer push stream
     * field.
     */
    public class RecordingListener implements AudioRecorder.RecordListener {
        @Override
        public void onStart() {
            recording = true;
            Logger.d(TAG, "Audio recording started");
        }

        @Override
        public void onData(byte[] data, int size) {
            // 直接写入 PushStream，Azure SDK 内部处理流式识别
            if (pushStream != null && data != null && size > 0) {
                // The null check matters because teardown nulls pushStream; empty or null chunks
                // are ignored.
                pushStream.write(data);
            }
        }

        @Override
        public void onVolume(double db) {
            // Volume level is not used
        }

        @Override
        public void onStop() {
            // Only the flag is cleared; the recognizer and stream stay open until teardown.
            recording = false;
            Logger.d(TAG, "Audio recording ended");
        }
    }

    private void notifyResult(ASRData data) {
        // The field is read once, so the null check and the call use the same listener even if
        // release clears the field in between.
        Listener<ASRData> listener = resultListener;
        if (data != null && listener != null) {
            listener.onResult(data);
        }
    }

    private void notifyError(ErrorMsg errorMsg) {
        // Same single read as notifyResult; the error is dropped when no listener is set.
        Listener<ErrorMsg> listener = errorListener;
        if (listener != null && errorMsg != null) {
            listener.onResult(errorMsg);
        }
    }

    /**
     * Resolve language code using centralized mapping
     * Priority:
     * 1. If already has region code (-), return directly
     * 2. Try to find msSttCode (STT dual mode)
     * 3. Try to find text trans code (TRANS ONLY) and convert
     * 4. Direct conversion for language code
     */
    public final String resolveLanguage(String langCode) {
        // Null or empty input returns null, which start treats as a request for auto-detect.
        if (TextUtils.isEmpty(langCode)) {
            return null;
        }

        // Priority 1: If already has region code (contains '-'), return directly
        if (langCode.contains("-")) {
            // Any hyphenated code is returned unchanged, without case changes, so an input like
            // zh-Hans is passed through as is rather than mapped to zh-CN.
            Logger.d(TAG, "Language code already has region: " + langCode);
            return langCode;
        }

        // Priority 2: Try to find msSttCode in LanguageHelper (STT dual mode)
        LanguageEntry sttEntry = LanguageHelper.findLanguage(langCode, LanguageHelper.getLanguageList());
        // An entry found in the language list with a non-empty msSttCode wins outright; an entry
        // with an empty code falls through to the next step.
        if (sttEntry != null) {
            String azureLocale = sttEntry.getMsSttCode();
            if (!TextUtils.isEmpty(azureLocale)) {
                Logger.d(TAG, "Found msSttCode: " + azureLocale + " (from: " + langCode + ")");
                return azureLocale;
            }
        }

        // Priority 3: Try to find text trans code (TRANS ONLY languages)
        LanguageEntry transEntry = LanguageHelper.findLanguage(langCode, LanguageHelper.getSpeechLanguages());
        // This code from the speech-language list is run through toAzureLocale; if that yields
        // null the method falls to the direct conversion below.
        if (transEntry != null) {
            String transCode = transEntry.getMsSttCode();
            if (!TextUtils.isEmpty(transCode)) {
                // Convert text trans code to Azure STT code
                String azureLocale = toAzureLocale(transCode);
                if (azureLocale != null) {
                    Logger.d(TAG, "Converted text trans code to STT code: " + transCode + " -> " + azureLocale);
                    return azureLocale;
                }
            }
        }

        // Priority 4: Direct conversion for language code
        String azureLocale = toAzureLocale(langCode);
        // For example "fr" found in neither list becomes "fr-FR" here; a code missing from the
        // toAzureLocale table reaches the null return below.
        if (azureLocale != null) {
            Logger.d(TAG, "Added default region directly: " + langCode + " -> " + azureLocale);
            return azureLocale;
        }

        // A null result makes start fall back to auto-detect.
        Logger.e(TAG, "Failed to convert language code: " + langCode);
        return null;
    }

    /**
     * Get fallback language based on device locale
     */
    public final String fallbackLanguage() {
        // Returns a fixed region-qualified code chosen from the device language; every unmatched
        // case ends in "ja-JP".
        try {
            // 使用统一的 LocaleUtils 获取当前 Locale
            Locale locale = LocaleUtils.getCurrentLocale();
            if (locale != null) {
                // Lowercased and compared by prefix, so "ZH" and "zh" both match the first group.
                String systemLang = locale.getLanguage().toLowerCase();

                // 根据系统语言自动选择合适的默认语言
                // 注意：这里返回 Azure 的 locale code 格式（带地区码）
                // 中文
                if (systemLang.startsWith("zh")) {
                    // Language prefixes zh, ja and ko map to "fr-FR".
                    return "fr-FR";
                }
                // 日语
                if (systemLang.startsWith("ja")) {
                    return "fr-FR";
                }
                // 韩语
                if (systemLang.startsWith("ko")) {
                    return "fr-FR";
                }
                // 阿拉伯语
                if (systemLang.startsWith("ar")) {
                    // Prefixes ar, he and fa map to "ja-JP".
                    return "ja-JP";
                }
                // 希伯来语
                if (systemLang.startsWith("he")) {
                    return "ja-JP";
                }
                // 波斯语
                if (systemLang.startsWith("fa")) {
                    return "ja-JP";
                }
                // 俄语
                if (systemLang.startsWith("ru")) {
                    // Prefixes ru, uk and pl map to "de-DE".
                    return "de-DE";
                }
                // 乌克兰语
                if (systemLang.startsWith("uk")) {
                    return "de-DE";
                }
                // 波兰语
                if (systemLang.startsWith("pl")) {
                    return "de-DE";
                }
            }
        } catch (Exception e) {
            // A failure to read the locale is only logged, and the method then returns the same
            // "ja-JP" default as an unmatched language or a null locale.
            Logger.e(TAG, "Error getting fallback language: " + e.getMessage());
        }



        // 最终默认：返回日语
        return "ja-JP";
    }

    /**
     * Get system language as Azure locale code
     * Returns Azure locale format (e.g., "en-US", "zh-CN")
     */
    public final String systemLanguage() {
        // Builds a language-COUNTRY code from the device locale and returns it only if
        // LanguageValidator accepts it, otherwise null.
        try {
            // 使用统一的 LocaleUtils 获取当前 Locale
            Locale locale = LocaleUtils.getCurrentLocale();
            if (locale == null) {
                return null;
            }

            String language = locale.getLanguage();

            // 构建 Azure Locale 代码
            // Azure 使用带地区码的格式 (如 en-US, zh-CN)
            String country = locale.getCountry();
            String azureCode;
            // With a country, language "en" and country "gb" give "en-GB"; without one, "de" goes
            // through toAzureLocale and gives "de-DE".
            if (!TextUtils.isEmpty(country)) {
                // 使用地区码 (大写)
                azureCode = language + "-" + country.toUpperCase();
            } else {
                // 没有地区码，尝试转换
                azureCode = toAzureLocale(language);
            }

            // 使用 LanguageValidator 验证是否为有效的 Azure Locale 代码
            if (!TextUtils.isEmpty(azureCode) && LanguageValidator.isValid(azureCode)) {
                // An empty code, including a null from toAzureLocale, or a code the validator
                // rejects gives null rather than a fallback.
                Logger.d(TAG, "System language: " + language + ", country: " + country +
                        ", converted to: " + azureCode);
                return azureCode;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error getting system language: " + e.getMessage());
        }

        return null;
    }

    /**
     * 将 ISO 639-1 语言代码转换为带默认地区码的 Azure Locale 格式
     */
    public final String toAzureLocale(String iso639_1Code) {
        // Null or empty input gives null.
        if (TextUtils.isEmpty(iso639_1Code)) {
            return null;
        }
        // Input is lowercased first, so "EN" maps like "en" and "zh-Hans" matches the "zh-hans"
        // case.
        switch (iso639_1Code.toLowerCase()) {
            // Each bare language maps to one fixed region, for example "pt" to "pt-BR" and "en" to
            // "en-US".
            case "zh-hans":
            case "zh":
                return "zh-CN";
            case "zh-hant":
                return "zh-TW";
            case "yue":
                return "zh-HK";
            case "ar":
                return "ar-SA";
            case "bg":
                return "bg-BG";
            case "bn":
                return "bn-IN";
            case "ca":
                return "ca-ES";
            case "cs":
                return "cs-CZ";
            case "da":
                return "da-DK";
            case "de":
                return "de-DE";
            case "el":
                return "el-GR";
            case "en":
                return "en-US";
            case "es":
                return "es-ES";
            case "et":
                return "et-EE";
            case "fa":
                return "fa-IR";
            case "fi":
                return "fi-FI";
            case "fr":
                return "fr-FR";
            case "gu":
                return "gu-IN";
            case "he":
                return "he-IL";
            case "hi":
                return "hi-IN";
            case "hr":
                return "hr-HR";
            case "hu":
                return "hu-HU";
            case "id":
                return "id-ID";
            case "it":
                return "it-IT";
            case "ja":
                return "ja-JP";
            case "kn":
                return "kn-IN";
            case "ko":
                return "ko-KR";
            case "lt":
                return "lt-LT";
            case "lv":
                return "lv-LV";
            case "ml":
                return "ml-IN";
            case "mr":
                return "mr-IN";
            case "ms":
                return "ms-MY";
            case "nb":
            case "no":
                // Both "nb" and "no" map to the same locale.
                return "nb-NO";
            case "nl":
                return "nl-NL";
            case "pa":
                return "pa-IN";
            case "pl":
                return "pl-PL";
            case "pt":
                return "pt-BR";
            case "ro":
                return "ro-RO";
            case "ru":
                return "ru-RU";
            case "sk":
                return "sk-SK";
            case "sl":
                return "sl-SI";
            case "sv":
                return "sv-SE";
            case "ta":
                return "ta-IN";
            case "te":
                return "te-IN";
            case "th":
                return "th-TH";
            case "tr":
                return "tr-TR";
            case "uk":
                return "uk-UA";
            case "ur":
                return "ur-PK";
            case "vi":
                return "vi-VN";
            // Codes not in the table give null, which callers treat as "cannot convert".
            default:
                return null;
        }
    }

}
