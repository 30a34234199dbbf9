/*
 * Streams live audio into Azure Speech continuous recognition and turns its events into RTASRData
 * callbacks. With diarization off it uses a SpeechRecognizer; with it on it uses a
 * ConversationTranscriber that adds speaker ids. Audio comes either from the bound
 * AudioRecordService's onAudioData callback or from feedAudio. Each chunk goes to the SDK push
 * stream and to a temporary PCM file, which convertPcmToAac later turns into an AAC file. Start,
 * stop, the unbind in release and conversion all run as tasks on one single-thread executor, so
 * they happen in call order and share the SDK object fields without overlapping. A one-second
 * ticker adds up elapsed time, and final results can be sent for translation before a state-3 end
 * marker closes the session.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriber;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionEventArgs;
import com.microsoft.cognitiveservices.speech.transcription.ConversationTranscriptionResult;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Azure RTASR (Real-Time Automatic Speech Recognition) model implementation.
 * Supports continuous speech recognition and conversation transcription with speaker separation.
 */
public class AzureRtasrModel implements AsrModel {
    /**
     * Used as the log tag and also as the source passed into every ErrorMsg this class reports.
     */
    public static final String TAG = "RTASRModelImplMs";
    /**
     * File name inside the app cache directory that pcmPath points at by default; setPcmPath can
     * replace the whole path.
     */
    public static final String PCM_TEMP_FILE = "temp_record_audio.pcm";

    private final Context context;
    private final Translator translator;
    /**
     * Single worker thread, created once. Start, stop, the unbind in release and PCM conversion
     * are queued here, so a stop queued after a start always sees the SDK objects that start
     * created. Once release shuts it down, stopRecognition returns early.
     */
    private final ExecutorService executor;
    /**
     * Read again by every initPcmOutputStream and convertPcmToAac call, so a new value set through
     * setPcmPath applies to the next file that is opened or converted.
     */
    private String pcmPath = AppContextProvider.getContext().getCacheDir() + File.separator + PCM_TEMP_FILE;

    // Azure Speech SDK objects
    private SpeechConfig speechConfig;
    /**
     * Each session sets only one of recognizer and conversationTranscriber, chosen by
     * diarizationEnabled when the start task runs. The stop task or releasePreviousSession closes
     * it and sets it back to null.
     */
    private SpeechRecognizer recognizer;
    private ConversationTranscriber conversationTranscriber;
    /**
     * Created and closed on the executor thread but written from the recorder callback thread and
     * from feedAudio. Both writers skip the write while it is null.
     */
    private PushAudioInputStream pushStream;
    private AudioConfig audioConfig;

    // Service and recording components
    private AudioRecordService recordService;
    /**
     * Volatile because the audio callback, the SDK event threads and the ticker thread all read
     * it. When true, audio is dropped and recognition events are ignored, but the SDK session
     * stays open.
     */
    private volatile boolean paused = false;
    /**
     * Set only by the connection callbacks and cleared by stopRecordService and the unbind task in
     * release. It stays false throughout when external audio is used, because that path never
     * binds.
     */
    private boolean serviceBound = false;

    // Recognition state
    private String tag;
    private String language;
    private String tranLanguage;
    private boolean isTran;
    private boolean diarizationEnabled;
    /**
     * A fresh UUID for each startRecognition call, so a restart from resume gets a new session id.
     */
    private String sessionId;
    /**
     * Shared by the interim results of one utterance and the final result that ends it. It is
     * cleared after each final, so the next utterance gets a new id.
     */
    private String currentPid;
    /**
     * The most recent final result. The same object is sent again later as the state-3 end marker
     * when the session stops.
     */
    private RTASRData lastFinalData;
    /**
     * Set when the session stops while translation of the last final is still outstanding. The
     * translation callback then sends the end marker instead.
     */
    private boolean pendingFinalState;
    /**
     * startRecognition sets it true before queuing its task. Stop, cancellation, session-stopped
     * events and start failures set it false, and the transcriber's session-started event sets it
     * true again.
     */
    private volatile boolean running;

    // Timer state
    private ScheduledExecutorService tickExecutor;
    /**
     * Grows only while running and not paused. stopRecognition resets it to 0, but a cancellation
     * does not, so a restart through resume keeps counting from the earlier value.
     */
    private long elapsedMillis;
    /**
     * Copy of elapsedMillis returned by getElapsedMillis. The stop reset does not touch it, so the
     * last duration can still be read after stop until the next fresh start.
     */
    private long totalElapsed;
    /**
     * Baseline for the next tick. Start and resume both reset it, so time spent paused or between
     * sessions is never added.
     */
    private long lastTickTime;

    // Temporary PCM file output
    private OutputStream pcmOutput;

    // Callback listeners
    private AsrModel.Callback2<RTASRData> resultListener;
    private AsrModel.Callback2<Double> volumeListener;
    private AsrModel.Callback2<Long> durationListener;
    private AsrModel.Callback2<ErrorMsg> errorListener;

    // External audio data support
    private boolean useExternalAudio;

    // Event handlers for cleanup
    private EventHandler<SpeechRecognitionEventArgs> recognizingHandler;
    private EventHandler<SpeechRecognitionEventArgs> recognizedHandler;
    private EventHandler<SpeechRecognitionCanceledEventArgs> recognizerCanceledHandler;
    private EventHandler<SessionEventArgs> recognizerSessionStartedHandler;
    private EventHandler<SessionEventArgs> recognizerSessionStoppedHandler;
    private EventHandler<ConversationTranscriptionEventArgs> transcribingHandler;
    private EventHandler<ConversationTranscriptionEventArgs> transcribedHandler;
    private EventHandler<ConversationTranscriptionCanceledEventArgs> transcriberCanceledHandler;
    private EventHandler<SessionEventArgs> transcriberSessionStartedHandler;
    private EventHandler<SessionEventArgs> transcriberSessionStoppedHandler;

    // Language code aliases mapped before the language lookup
    public static final Map<String, String> LANGUAGE_MAP = new HashMap<>();

    /**
     * RecordService connection callback for handling service lifecycle.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioRecordService.RecordServiceBinder binder = (AudioRecordService.RecordServiceBinder) service;
            recordService = binder.getService();
            serviceBound = true;

            // Sets the service notification text from string resources; the third argument is
            // passed as null.
            recordService.setNotificationContent(
                    context.getString(R.string.ysai_recording),
                    context.getString(R.string.ysai_recording_recognition),
                    null
            );

            recordService.setRecordStateListener(new AudioRecordService.RecordStateListener() {
                @Override
                public void onVolumeChanged(double db) {
                    if (volumeListener != null) {
                        volumeListener.onResult(db);
                    }
                }

                @Override
                public void onRecordingStateChanged(boolean isRecording) {
                    // A true state opens a new FileOutputStream at pcmPath, truncating any earlier
                    // file; a false state closes it.
                    if (isRecording) {
                        initPcmOutputStream();
                    } else {
                        closePcmOutputStream();
                    }
                }

                @Override
                public void onAudioData(byte[] data, int length) {
                    // Only forward audio while running and not paused
                    if (!running || paused) {
                        return;
                    }

                    if (pushStream != null) {
                        // Writes the whole array to the SDK, while the file write below is limited
                        // to the first length bytes.
                        pushStream.write(data);
                    }

                    // Save audio data to the temporary PCM file
                    writePcmData(data, 0, length);
                }
            });

            // bindService connects asynchronously, so on a first start startRecordService finds
            // serviceBound still false. Recording is therefore started here once the connection
            // arrives, provided the session is still running.
            if (running) {
                recordService.startRecording();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly. A normal unbind
            // through stopRecordService clears serviceBound there instead.
            serviceBound = false;
            recordService = null;
        }
    };

    /**
     * Context and translator are fixed for the object's life. The executor is never recreated, so
     * after release this instance cannot queue new start or stop work.
     */
    public AzureRtasrModel() {
        this.context = AppContextProvider.getContext();
        this.translator = new TranslateModelImpl();
        this.executor = Executors.newSingleThreadExecutor();
    }

    static {
        // Runs once when the class loads, before any instance can call mapLanguageCode.
        initLanguageMap();
    }

    /**
     * Fills the language alias map.
     */
    private static void initLanguageMap() {
        // Lookups in this map are case-sensitive, so "zh-hant" misses this entry and falls through
        // to toRecognitionLocale, which also maps it to "zh-TW".
        LANGUAGE_MAP.put("zh-Hans", "zh-CN");  // Chinese Simplified
        LANGUAGE_MAP.put("zh-Hant", "zh-TW");   // Chinese Traditional
        LANGUAGE_MAP.put("cn", "zh-CN");        // Alternative code for Chinese
    }

    /**
     * Returns at once when nothing is open, so the stop task, convertPcmToAac and the recorder
     * state callback can each call it without checking first.
     */
    private void closePcmOutputStream() {
        if (pcmOutput == null) {
            return;
        }

        try {
            pcmOutput.close();
            pcmOutput = null;
            Logger.d(TAG, "closePcmOutputStream");
        } catch (IOException e) {
            Logger.d(TAG, "closePcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * Opens the temporary PCM file for writing recorded audio.
     */
    private void initPcmOutputStream() {
        // FileOutputStream on an existing path truncates it to zero length, and an IOException
        // leaves pcmOutput unchanged, so later writes are skipped if it was null.
        File pcmFile = new File(pcmPath);
        try {
            pcmOutput = new FileOutputStream(pcmFile);
            Logger.d(TAG, "initPcmOutputStream");
        } catch (IOException e) {
            Logger.e(TAG, "initPcmOutputStream error " + e.getMessage());
        }
    }

    /**
     * Notifies listener of error.
     */
    private void notifyError(ErrorMsg errorMsg) {
        // Errors are dropped silently when no listener is set; a null ErrorMsg is also ignored.
        if (errorListener != null && errorMsg != null) {
            errorListener.onResult(errorMsg);
        }
    }

    /**
     * Notifies listener of recognition result.
     */
    private void notifyResult(RTASRData data) {
        // The result is logged even when no listener is set, so results still show in logs after
        // release clears resultListener.
        if (data != null) {
            Logger.d(TAG, "notifyRTASRData " + data);
            if (resultListener != null) {
                resultListener.onResult(data);
            }
        }
    }

    /**
     * Notifies listener of elapsed time change.
     */
    private void notifyElapsed() {
        // Called from the ticker thread every second and from the stop task with the reset value
        // 0.
        if (durationListener != null) {
            durationListener.onResult(elapsedMillis);
        }
    }

    /**
     * External audio only starts DeviceRecordLiveService and never binds, so recordService stays
     * null. Otherwise the service is started and bound. Recording starts immediately only if a
     * binding from earlier is still live; if not, onServiceConnected starts it.
     */
    private void startRecordService() {
        Intent intent;
        if (useExternalAudio) {
            intent = new Intent(context, DeviceRecordLiveService.class);
            context.startService(intent);
            return;
        }

        intent = new Intent(context, AudioRecordService.class);
        context.startService(intent);

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (serviceBound && recordService != null) {
            recordService.startRecording();
        }
    }

    /**
     * Starts timer ticker for elapsed time tracking.
     */
    private void startTicker() {
        // Shuts down any earlier ticker so only one periodic tick task updates elapsedMillis at a
        // time. Shutdown stops further runs of a periodic task.
        if (tickExecutor != null && !tickExecutor.isShutdown()) {
            tickExecutor.shutdown();
        }
        tickExecutor = Executors.newScheduledThreadPool(1);
        // Runs first with no delay, then one second after each run ends. Example: start sets
        // lastTickTime to T, the first tick adds about 0, and a tick at T+1000 adds about 1000.
        // While paused, each tick only moves lastTickTime forward.
        tickExecutor.scheduleWithFixedDelay(() -> {
            long currentTime = System.currentTimeMillis();
            if (!paused && running) {
                elapsedMillis += currentTime - lastTickTime;
                totalElapsed = elapsedMillis;
                lastTickTime = currentTime;
                notifyElapsed();
            } else {
                lastTickTime = currentTime;
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Stops recording through the binder first, while recordService is still set, and then stops
     * or unbinds the matching service.
     */
    private void stopRecordService() {
        if (recordService != null) {
            recordService.stopRecording();
        }

        Intent intent;
        if (useExternalAudio) {
            intent = new Intent(context, DeviceRecordLiveService.class);
            context.stopService(intent);
            return;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // call is guarded by serviceBound.
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }

        intent = new Intent(context, AudioRecordService.class);
        context.stopService(intent);
    }

    /**
     * Stops timer ticker.
     */
    private void stopTicker() {
        // Only prevents future ticks; a tick that is already running can still finish and call
        // notifyElapsed once more.
        if (tickExecutor != null && !tickExecutor.isShutdown()) {
            tickExecutor.shutdown();
        }
    }

    /**
     * Writes PCM data to the temporary file if it is open.
     */
    private void writePcmData(byte[] data, int offset, int length) {
        // Skipped when no file is open, for example after convertPcmToAac closed it while audio
        // was still arriving.
        if (pcmOutput == null) {
            return;
        }

        try {
            pcmOutput.write(data, offset, length);
        } catch (IOException e) {
            Logger.e(TAG, "writePcmData error " + e.getMessage());
        }
    }

    /**
     * Queues the stop task, then an extra unbind, then shuts the executor down. Shutdown still
     * runs the tasks already queued but rejects new ones. The listener reset and stopRecordService
     * run right away on the caller's thread, before those queued tasks.
     */
    @Override
    public void release() {
        stopRecognition();
        stopTicker();

        if (executor != null && !executor.isShutdown()) {
            // A pending start task may have bound just before the queued stop, which then skipped
            // the unbind because onServiceConnected had not run yet.
            executor.execute(() -> {
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    // The session never bound the service, or it is already unbound.
                }
                serviceBound = false;
            });
            // After this call isShutdown is true, so any later stopRecognition or release call
            // skips its executor work.
            executor.shutdown();
        }
        if (translator != null) {
            translator.release();
        }

        // Cleared at once, so results produced while the queued stop task finishes, such as end
        // markers, are logged but not delivered.
        resultListener = null;
        AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
        // Runs on the caller's thread ahead of the queued stop task, which calls it again later.
        stopRecordService();
    }

    /**
     * Converts a language code to an Azure recognition locale, or null if not supported.
     */
    public final String toRecognitionLocale(String rtasrLanguage) {
        // Null or empty input gives null, which resolveLanguage and the start task treat as an
        // unsupported language.
        if (TextUtils.isEmpty(rtasrLanguage)) {
            return null;
        }

        // Lowercasing makes the match case-insensitive, so "EN" and "en" both give "en-US". Only
        // these bare codes are recognised; a region-qualified input such as "en-GB" gives null.
        String lowerCode = rtasrLanguage.toLowerCase();
        switch (lowerCode) {
            case "en":
                return "en-US";
            case "zh":
            case "zh-hans":
                return "zh-CN";
            case "zh-hant":
                return "zh-TW";
            case "yue":
                return "zh-HK";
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
            case "it":
                return "it-IT";
            case "pt":
                return "pt-BR";
            case "ru":
                return "ru-RU";
            case "ar":
                return "ar-SA";
            case "hi":
                return "hi-IN";
            case "th":
                return "th-TH";
            case "vi":
                return "vi-VN";
            case "id":
                return "id-ID";
            default:
                return null;
        }
    }

    /**
     * Resolves a stored language name or code to Azure recognition locale.
     */
    public final String resolveLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            return null;
        }

        // Three fallbacks in order. First the alias from LANGUAGE_MAP is applied. Then, if the
        // general language list yields an entry with a non-empty code, that code is returned
        // unchanged. Otherwise a speech-language entry's code is converted with
        // toRecognitionLocale. Last, the mapped input itself is converted. Example: "FR" found in
        // neither list ends as toRecognitionLocale("FR") = "fr-FR".
        String mappedInput = mapLanguageCode(language);
        LanguageEntry entry = LanguageHelper.findLanguage(mappedInput, LanguageHelper.getLanguageList());
        if (entry != null) {
            // A code found in this first list is returned as the locale without going through
            // toRecognitionLocale.
            String stored = entry.getCode();
            if (!TextUtils.isEmpty(stored)) {
                return stored;
            }
        }

        entry = LanguageHelper.findLanguage(mappedInput, LanguageHelper.getSpeechLanguages());
        if (entry != null) {
            String stored = entry.getCode();
            if (!TextUtils.isEmpty(stored)) {
                // A code from the speech list that toRecognitionLocale cannot convert does not end
                // the lookup; it falls through to converting the mapped input directly.
                String locale = toRecognitionLocale(stored);
                if (locale != null) {
                    return locale;
                }
            }
        }

        return toRecognitionLocale(mappedInput);
    }

    /**
     * Exact-case alias lookup. Unmapped input is returned as given, and null or empty input gives
     * null.
     */
    public final String mapLanguageCode(String rtasrLanguage) {
        if (TextUtils.isEmpty(rtasrLanguage)) {
            return null;
        }

        String mappedCode = LANGUAGE_MAP.get(rtasrLanguage);
        if (mappedCode != null) {
            Logger.d(TAG, "Mapped language code: " + rtasrLanguage + " -> " + mappedCode);
            return mappedCode;
        }
        return rtasrLanguage;
    }

    /**
     * Emits recognition result to listener.
     */
    public final void emitRecognitionResult(SpeechRecognitionResult result, int dataState) {
        // Called on SDK event threads. Empty text returns before any pid is generated, so empty
        // events never start a new utterance id.
        String text = result.getText();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        // Example: interim "he" and "hello" get pid A, and the final "hello." also gets A and
        // clears currentPid. The next utterance's first interim result then gets a new pid B.
        if (currentPid == null) {
            currentPid = UUID.randomUUID().toString();
        }
        String pid = currentPid;

        if (dataState == 2) {
            currentPid = null;
        }

        // tag, sessionId and both language codes come from the latest startRecognition, including
        // the zh-Hans to zh-CN normalisation.
        RTASRData data = new RTASRData(tag, sessionId, dataState, language, text, 0, tranLanguage, "");
        if (diarizationEnabled && result instanceof ConversationTranscriptionResult) {
            ConversationTranscriptionResult conversationResult = (ConversationTranscriptionResult) result;
            // A speaker role is set only when diarization is on and the result came from the
            // ConversationTranscriber; plain recognizer results keep the constructor's role.
            data.setRole(parseSpeakerId(conversationResult.getSpeakerId()));
        }
        data.setPid(pid);
        if (dataState == 2) {
            lastFinalData = data;
        }
        notifyResult(data);

        // Handle translation for final results only
        if (isTran && dataState == 2 && !StringUtils.isEmpty(text)) {
            translator.translate(pid, language, tranLanguage, text, translateData -> {
                if (translateData != null) {
                    data.setDataState(0);
                    data.setTranState(2);
                    data.setTransData(translateData.getOutText() + " ");
                    notifyResult(data);
                    // Handles a session that stopped before this translation arrived. Example: the
                    // final "hi" is emitted, the session stops with empty trans data, so
                    // pendingFinalState becomes true. This callback then sends lastFinalData as
                    // dataState 3, tranState 0, exactly once.
                    if (pendingFinalState && !running) {
                        pendingFinalState = false;
                        lastFinalData.setTranState(0);
                        lastFinalData.setDataState(3);
                        notifyResult(lastFinalData);
                    }
                }
            });
        }
    }

    /**
     * Checks if service is actively recording.
     */
    @Override
    public boolean isServiceRecording() {
        // Always false with external audio, because that path never binds the record service.
        return serviceBound && recordService != null && recordService.isRecording();
    }

    @Override
    public void pause() {
        // running stays true, so the SDK session and the push stream stay open while audio and
        // events are dropped, and resume only has to restart the ticker.
        paused = true;
        stopTicker();
    }

    /**
     * Stops recognition and cleans up resources.
     */
    @Override
    public void stopRecognition() {
        // Everything happens inside one executor task, so a stop called right after a start waits
        // for the start task to finish creating the SDK objects.
        if (executor == null || executor.isShutdown()) {
            return;
        }

        executor.execute(() -> {
            stopTicker();

            // Sends 0 to the duration listener. totalElapsed keeps the last duration, so
            // getElapsedMillis still returns it.
            elapsedMillis = 0;
            notifyElapsed();

            // Recording stops before the SDK is shut down, so no more audio is pushed into a
            // stream that is about to close.
            stopRecordService();

            // Cleared before the SDK stop, so the session-stopped handler and any later
            // translation callback see running as false and can send the end marker.
            running = false;
            if (recognizer != null) {
                try {
                    // get() blocks the executor until the SDK has stopped; the session-stopped
                    // event, and so the end marker, can arrive during this wait.
                    recognizer.stopContinuousRecognitionAsync().get();
                } catch (Exception e) {
                    Logger.e(TAG, "Error stopping recognition: " + e.getMessage());
                }

                try {
                    // Remove and clear event handlers
                    if (recognizingHandler != null) {
                        // Each listener is removed before close and its field is nulled, so a
                        // later stop does not try to remove it again.
                        recognizer.recognizing.removeEventListener(recognizingHandler);
                        recognizingHandler = null;
                    }
                    if (recognizedHandler != null) {
                        recognizer.recognized.removeEventListener(recognizedHandler);
                        recognizedHandler = null;
                    }
                    if (recognizerCanceledHandler != null) {
                        recognizer.canceled.removeEventListener(recognizerCanceledHandler);
                        recognizerCanceledHandler = null;
                    }
                    if (recognizerSessionStartedHandler != null) {
                        recognizer.sessionStarted.removeEventListener(recognizerSessionStartedHandler);
                        recognizerSessionStartedHandler = null;
                    }
                    if (recognizerSessionStoppedHandler != null) {
                        recognizer.sessionStopped.removeEventListener(recognizerSessionStoppedHandler);
                        recognizerSessionStoppedHandler = null;
                    }

                    recognizer.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing recognizer: " + e.getMessage());
                }
                recognizer = null;
            }

            if (conversationTranscriber != null) {
                try {
                    conversationTranscriber.stopTranscribingAsync().get();
                } catch (Exception e) {
                    Logger.e(TAG, "Error stopping transcription: " + e.getMessage());
                }

                try {
                    // Remove and clear event handlers
                    if (transcribingHandler != null) {
                        conversationTranscriber.transcribing.removeEventListener(transcribingHandler);
                        transcribingHandler = null;
                    }
                    if (transcribedHandler != null) {
                        conversationTranscriber.transcribed.removeEventListener(transcribedHandler);
                        transcribedHandler = null;
                    }
                    if (transcriberCanceledHandler != null) {
                        conversationTranscriber.canceled.removeEventListener(transcriberCanceledHandler);
                        transcriberCanceledHandler = null;
                    }
                    if (transcriberSessionStartedHandler != null) {
                        conversationTranscriber.sessionStarted.removeEventListener(transcriberSessionStartedHandler);
                        transcriberSessionStartedHandler = null;
                    }
                    if (transcriberSessionStoppedHandler != null) {
                        conversationTranscriber.sessionStopped.removeEventListener(transcriberSessionStoppedHandler);
                        transcriberSessionStoppedHandler = null;
                    }

                    conversationTranscriber.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing conversation transcriber: " + e.getMessage());
                }
                conversationTranscriber = null;
            }

            // Closed only after the recognizer or transcriber has stopped consuming it.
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

            if (speechConfig != null) {
                try {
                    speechConfig.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error closing speech config: " + e.getMessage());
                }
                speechConfig = null;
            }

            // Ends writing so convertPcmToAac, queued later on the same executor, reads a finished
            // file. With bound recording the state callback may already have closed it.
            closePcmOutputStream();

            Logger.d(TAG, "RTASR stopped");
        });
    }

    @Override
    public boolean isRunningState() {
        return running;
    }

    /**
     * Starts recognition with translation support.
     */
    @Override
    public synchronized void startRecognition(String tag, String language, String tranLanguage, boolean isTran) {
        // synchronized makes the running check and set atomic among concurrent start calls.
        // Because running becomes true before the task is queued, a second call made before the
        // task runs returns here.
        if (running) {
            Logger.d(TAG, "ASR is already running");
            return;
        }

        // Focus is abandoned only in release, not in stopRecognition.
        AudioFocusHelper.requestFocus(AppContextProvider.getContext());

        this.tag = tag;
        this.language = language;
        this.tranLanguage = tranLanguage;
        this.isTran = isTran;
        this.sessionId = UUID.randomUUID().toString();
        this.currentPid = null;
        this.lastFinalData = null;
        // Normalize simplified Chinese codes stored with the results
        if (this.language.equals("zh-Hans")) {
            this.language = "zh-CN";
        }
        if (this.tranLanguage.equals("zh-Hans")) {
            this.tranLanguage = "zh-CN";
        }

        running = true;
        paused = false;
        // Zero means a fresh start after stop or construction. Example: a session cancelled at 42
        // s keeps elapsedMillis at 42000, so a restart from resume keeps totalElapsed and
        // continues counting from 42 s.
        if (elapsedMillis == 0) {
            totalElapsed = 0;
        }

        executor.execute(() -> {
            try {
                // Initialize speech config with subscription key
                String apiKey = Key.getAzureRegionApiKey();
                if (TextUtils.isEmpty(apiKey)) {
                    Logger.e(TAG, "Azure subscription key is empty");
                    running = false;
                    notifyError(new ErrorMsg(TAG, -5, "Azure subscription key is empty"));
                    return;
                }

                // Closes objects left by a session that ended through cancellation or a session
                // stop, without stopRecognition, before the fields are overwritten.
                releasePreviousSession();
                speechConfig = SpeechConfig.fromSubscription(apiKey, Key.getAzureRegion());
                // Uses the normalised language field. An unsupported language reports -1 and
                // leaves the new speechConfig open until the next start or stop.
                String recognitionLocale = resolveLanguage(language);
                if (TextUtils.isEmpty(recognitionLocale)) {
                    Logger.e(TAG, "Failed to convert language code: " + language);
                    running = false;
                    notifyError(new ErrorMsg(TAG, -1, "Language not supported: " + language));
                    return;
                }
                speechConfig.setSpeechRecognitionLanguage(recognitionLocale);

                // Create push stream for audio input
                pushStream = AudioInputStream.createPushStream();
                audioConfig = AudioConfig.fromStreamInput(pushStream);

                // Read only here, so setDiarizationEnabled takes effect at the next start.
                if (diarizationEnabled) {
                    // Asks the service to attach speaker ids to intermediate results too, not only
                    // to finals.
                    speechConfig.setProperty(PropertyId.SpeechServiceResponse_DiarizeIntermediateResults, "true");
                    conversationTranscriber = new ConversationTranscriber(speechConfig, audioConfig);

                    // Unlike the recognizer's handler, this one emits every transcribing event as
                    // state 1 without checking the result reason.
                    transcribingHandler = (s, e) -> {
                        if (paused) {
                            return;
                        }
                        Logger.d(TAG, "Transcribing: " + e.toString());
                        emitRecognitionResult(e.getResult(), 1);
                    };
                    conversationTranscriber.transcribing.addEventListener(transcribingHandler);

                    transcribedHandler = (s, e) -> {
                        if (paused) {
                            return;
                        }
                        Logger.d(TAG, "Transcribed: " + e.toString());
                        if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                            emitRecognitionResult(e.getResult(), 2);
                        } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                            Logger.d(TAG, "No speech recognized");
                        }
                    };
                    conversationTranscriber.transcribed.addEventListener(transcribedHandler);

                    // Only the Error reason is reported, with the SDK's error code. Any
                    // cancellation clears running, so audio is then dropped and a later resume
                    // starts a whole new session.
                    transcriberCanceledHandler = (s, e) -> {
                        Logger.e(TAG, "Transcription canceled: " + e.getReason());
                        if (e.getReason() == CancellationReason.Error) {
                            String errorDetails = e.getErrorDetails();
                            Logger.e(TAG, "Error details: " + errorDetails);
                            notifyError(new ErrorMsg(TAG, e.getErrorCode().getValue(), errorDetails));
                        }
                        running = false;
                    };
                    conversationTranscriber.canceled.addEventListener(transcriberCanceledHandler);

                    // Only the transcriber sets running back to true here; the recognizer's
                    // session-started handler only logs.
                    transcriberSessionStartedHandler = (s, e) -> {
                        Logger.d(TAG, "Session started (transcriber)");
                        running = true;
                    };
                    conversationTranscriber.sessionStarted.addEventListener(transcriberSessionStartedHandler);

                    transcriberSessionStoppedHandler = (s, e) -> {
                        Logger.d(TAG, "Session stopped (transcriber)");
                        running = false;
                        // With translation on and no translated text yet on the last final, the
                        // end marker is deferred to the translation callback. Otherwise it is sent
                        // now as dataState 3 with tranState 0.
                        if (lastFinalData != null) {
                            if (isTran && StringUtils.isEmpty(lastFinalData.getTransData())) {
                                // Example: isTran is on and the final "ok" has no translation yet,
                                // so the marker waits. The translation callback sends it once the
                                // translation arrives and running is false.
                                pendingFinalState = true;
                            } else {
                                pendingFinalState = false;
                                lastFinalData.setTranState(0);
                                lastFinalData.setDataState(3);
                                notifyResult(lastFinalData);
                            }
                        }
                    };
                    conversationTranscriber.sessionStopped.addEventListener(transcriberSessionStoppedHandler);

                    // Blocks until transcription has started; a failure surfaces as an exception
                    // caught by the handler below.
                    conversationTranscriber.startTranscribingAsync().get();
                } else {
                    // The locale is passed again as a constructor argument, besides being set on
                    // speechConfig.
                    recognizer = new SpeechRecognizer(speechConfig, recognitionLocale, audioConfig);

                    recognizingHandler = (s, e) -> {
                        if (paused) {
                            return;
                        }
                        Logger.d(TAG, "Recognizing: " + e.toString());
                        // Only RecognizingSpeech events become interim results; other reasons are
                        // ignored.
                        if (e.getResult().getReason() == ResultReason.RecognizingSpeech) {
                            emitRecognitionResult(e.getResult(), 1);
                        }
                    };
                    recognizer.recognizing.addEventListener(recognizingHandler);

                    recognizedHandler = (s, e) -> {
                        if (paused) {
                            return;
                        }
                        Logger.d(TAG, "Recognized: " + e.toString());
                        if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                            emitRecognitionResult(e.getResult(), 2);
                        } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                            Logger.d(TAG, "No speech recognized");
                        }
                    };
                    recognizer.recognized.addEventListener(recognizedHandler);

                    recognizerCanceledHandler = (s, e) -> {
                        Logger.e(TAG, "Recognition canceled: " + e.getReason());
                        if (e.getReason() == CancellationReason.Error) {
                            String errorDetails = e.getErrorDetails();
                            Logger.e(TAG, "Error details: " + errorDetails);
                            notifyError(new ErrorMsg(TAG, e.getErrorCode().getValue(), errorDetails));
                        }
                        running = false;
                    };
                    recognizer.canceled.addEventListener(recognizerCanceledHandler);

                    recognizerSessionStartedHandler = (s, e) -> Logger.d(TAG, "Session started");
                    recognizer.sessionStarted.addEventListener(recognizerSessionStartedHandler);

                    recognizerSessionStoppedHandler = (s, e) -> {
                        Logger.d(TAG, "Session stopped");
                        running = false;
                        if (lastFinalData != null) {
                            if (isTran && StringUtils.isEmpty(lastFinalData.getTransData())) {
                                pendingFinalState = true;
                            } else {
                                pendingFinalState = false;
                                lastFinalData.setTranState(0);
                                lastFinalData.setDataState(3);
                                notifyResult(lastFinalData);
                            }
                        }
                    };
                    recognizer.sessionStopped.addEventListener(recognizerSessionStoppedHandler);

                    // Blocks until recognition has started, so the ticker and the recording begin
                    // only after the SDK is ready.
                    recognizer.startContinuousRecognitionAsync().get();
                }

                Logger.i(TAG, "Continuous recognition started: language=" + recognitionLocale
                        + ", isTran=" + isTran
                        + ", diarization=" + diarizationEnabled);

                // Set just before the ticker starts, so the first tick, which runs at once, adds
                // about 0 ms.
                lastTickTime = System.currentTimeMillis();
                startTicker();
                // Recording starts after pushStream exists, so the first audio chunks are not
                // dropped by the null check.
                startRecordService();

                // No recorder state callback runs for external audio, so the PCM file is opened
                // here instead.
                if (useExternalAudio) {
                    initPcmOutputStream();
                }

            } catch (Exception e) {
                // Any failure, including a wrapped error from an async get, clears running and
                // reports -1. SDK objects created so far stay in their fields until the next start
                // or stop closes them.
                Logger.e(TAG, "Error starting RTASR: " + e.getMessage());
                running = false;
                notifyError(new ErrorMsg(TAG, -1, "Failed to start RTASR: " + e.getMessage()));
            }
        });
    }

    /**
     * Closes SDK objects left over from a session that ended without stopRecognition.
     */
    private void releasePreviousSession() {
        // Closes the recognizers before the stream and configs. Each close has its own try, so one
        // failure does not stop the rest. Event handlers are not removed here; their fields are
        // overwritten by the new session.
        for (AutoCloseable old : new AutoCloseable[]{recognizer, conversationTranscriber, pushStream, audioConfig, speechConfig}) {
            try {
                if (old != null) old.close();
            } catch (Exception e) {
                Logger.e(TAG, "Error closing previous session: " + e.getMessage());
            }
        }
        recognizer = null;
        conversationTranscriber = null;
        pushStream = null;
        audioConfig = null;
        speechConfig = null;
    }

    @Override
    public void startRecognitionWithoutTranslation(String tag, String language) {
        // An empty tranLanguage keeps the non-null requirement of startRecognition, and isTran
        // false means no final is ever translated.
        startRecognition(tag, language, "", false);
    }

    @Override
    public void setResultListener(AsrModel.Callback2<RTASRData> listener) {
        this.resultListener = listener;
    }

    @Override
    public long getElapsedMillis() {
        // Returns totalElapsed, not elapsedMillis, so the value survives the reset to 0 in the
        // stop task.
        return totalElapsed;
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
    public void setDiarizationEnabled(boolean isEnable) {
        // Only stored; the start task reads it when choosing between the transcriber and the plain
        // recognizer.
        diarizationEnabled = isEnable;
    }

    /**
     * Parses a speaker ID into a number.
     * Uses the part after the last "-" if present, otherwise the whole ID.
     *
     * @param speakerId The speaker ID string
     * @return Numeric speaker ID, or 0 if empty or invalid
     */
    public final int parseSpeakerId(String speakerId) {
        // Null or empty gives 0.
        if (TextUtils.isEmpty(speakerId)) {
            return 0;
        }

        try {
            // Extract the numeric part after the last dash
            if (speakerId.contains("-")) {
                // Example: "A-12" takes "12" after the last dash and gives 12; "12" parses whole
                // and gives 12. Input such as "A-" or "x" throws NumberFormatException and gives
                // 0.
                int lastDashIndex = speakerId.lastIndexOf("-");
                String numericPart = speakerId.substring(lastDashIndex + 1);
                return Integer.parseInt(numericPart);
            }
            // Otherwise parse the whole ID
            return Integer.parseInt(speakerId);
        } catch (Exception e) {
            Logger.e(TAG, "parseSpeakerId error: " + e.getMessage());
            return 0;
        }
    }

    @Override
    public void resume() {
        // Resetting lastTickTime keeps the paused gap out of elapsed time. If the session ended
        // while paused or was cancelled, running is false and a new recognition starts with the
        // saved tag, languages and translation flag, under a new sessionId.
        paused = false;
        lastTickTime = System.currentTimeMillis();
        if (running) {
            startTicker();
        } else {
            startRecognition(tag, language, tranLanguage, isTran);
        }
    }

    @Override
    public void feedAudio(byte[] data) {
        // Null or empty input is ignored. Unlike onAudioData, this does not check running; data is
        // skipped only while paused or while pushStream is null.
        if (data == null || data.length == 0) {
            return;
        }

        if (paused) {
            return;
        }

        // Write to push stream for Azure SDK
        if (pushStream != null) {
            pushStream.write(data);
        }

        // Save audio data to the temporary PCM file
        writePcmData(data, 0, data.length);
    }

    @Override
    public void convertPcmToAac(AsrModel.Callback2<String> callback) {
        // Queued after any pending stop, so the file is complete when read. Closing it first also
        // means audio arriving after this point is no longer saved.
        executor.execute(() -> {

            closePcmOutputStream();

            Context context = AppContextProvider.getContext();
            String inputPath = pcmPath;
            // The file name comes from the current time. The parent directories are created only
            // when the output file does not exist yet.
            String outputPath = context.getFilesDir() + Constants.AUDIO_DIR
                    + TimeFormat.formatFileName(System.currentTimeMillis())
                    + ".aac";

            File f = new File(outputPath);
            if (!f.exists()) {
                Logger.d(TAG, "mkdirs result " + f.getParentFile().mkdirs());
            }

            // The temporary PCM file is deleted only on success. The callback runs on the executor
            // thread and receives the AAC path, or null on failure.
            boolean success = AudioConverter.pcmToAac(inputPath, outputPath, 16000, 1);
            if (success) {
                File pcmFile = new File(inputPath);
                if (pcmFile.exists()) pcmFile.delete();
                callback.onResult(outputPath);
            } else {
                callback.onResult(null);
            }
        });
    }

    /**
     * Sets the PCM file path for temporary audio storage.
     */
    @Override
    public void setPcmPath(String path) {
        // A stream that is already open keeps writing to the old path; the new path applies from
        // the next open or conversion.
        this.pcmPath = path;
    }

    @Override
    public void setVadEnabled(boolean enable) {
        // noop
    }

    @Override
    public void setPunctuationEnabled(boolean enable) {
        // noop
    }

    @Override
    public void setUseExternalAudio(boolean useExternalAudioData) {
        // Read by startRecordService, stopRecordService and the start task, so a new value applies
        // from the next start or stop.
        this.useExternalAudio = useExternalAudioData;
    }

    @Override
    public boolean isPausedState() {
        return paused;
    }

    @Override
    public void setDurationListener(AsrModel.Callback2<Long> listener) {
        this.durationListener = listener;
    }

    @Override
    public boolean isSpeakerSeparationSupported() {
        // Returns a constant false, while setDiarizationEnabled still switches the start task to
        // the ConversationTranscriber.
        return false;
    }
}
