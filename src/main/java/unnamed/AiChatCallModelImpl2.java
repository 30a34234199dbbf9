/*
 * Runs a spoken AI chat call. Audio from AiCallRecordService is pushed into an Azure speech
 * recognizer, recognised text goes to an LLM, and each reply is added to the chat list and spoken
 * in its detected language. start binds the service; onServiceConnected registers the audio
 * listener and schedules startRecognition, which builds the recognizer on a single-thread executor
 * and then starts recording. stop tears the recognizer down on that executor, cancels the
 * LLM request and stops recording, while release also shuts down the executor and the service.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;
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
import com.selviro.ai.constant.Key;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.data.request.ChatCompletionsAzureRequestBody;
import com.selviro.ai.service.AiCallRecordService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AiChatCallModelImpl2 implements AiCallModel {

    public static final String TAG = "AIChatCallModelImplMs";
    public final Context context;
    /**
     * Single thread, so recognizer setup and teardown run in submission order and never overlap;
     * after release shuts it down, new tasks are rejected with RejectedExecutionException.
     */
    public final ExecutorService executor;
    public final LlmClient llmClient;


    /**
     * Set once the service connects; mute, unmute and isRecording do nothing or report false until
     * then.
     */
    public AiCallRecordService recordService;
    public boolean boundToService = false;


    /**
     * Set true by start and false by stop; read from the executor, the main thread and
     * service callbacks, hence volatile.
     */
    public volatile boolean aiCallActive = false;
    /**
     * True only between a completed startContinuousRecognitionAsync and a cancel, session stop or
     * start failure; audio reaching onAudioData outside that window is dropped.
     */
    public volatile boolean recognitionRunning = false;


    public AiCallModel.Callback2<List<AIChatListItem>> chatListener;
    public AiCallModel.Callback2<ErrorMsg> errorListener;
    public AiCallModel.Callback2<Boolean> muteListener;
    public AiCallModel.Callback2<StateInfo> stateListener;


    public SpeechRecognizer speechRecognizer;
    public SpeechConfig speechConfig;
    public AudioConfig audioConfig;
    public AutoDetectSourceLanguageConfig languageConfig;

    public PushAudioInputStream pushStream;
    /**
     * Role 0 is the user and 1 the assistant; the live list itself, not a copy, goes to
     * chatListener.
     */
    public final List<AIChatListItem> chatHistory = new ArrayList<>();
    /**
     * When false, replies still reach the chat list but are not spoken.
     */
    public boolean identifyLanguageEnabled = true;

    public AiChatCallModelImpl2() {
        this.context = AppContextProvider.getContext();
        this.executor = Executors.newSingleThreadExecutor();
        this.llmClient = new LlmClientImpl();
        initLlmCallbacks();
    }


    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AiCallRecordService.ServiceBinder binder = (AiCallRecordService.ServiceBinder) service;
            recordService = binder.getService();
            boundToService = true;

            recordService.setRecordListener(new AiCallRecordService.RecordListener() {
                @Override
                public void onServiceStateChanged(boolean isRecording, boolean isMuted) {
                    Logger.d(TAG, "onServiceStateChanged: isRecording=" + isRecording + ", isMuted=" + isMuted);
                    dispatchMutedState(isMuted);
                    // A recording stop while the call is active ends the whole call through
                    // stop.
                    if (!isRecording && aiCallActive) {
                        dispatchStateInfo(new StateInfo(RecognitionState.STOPPED));
                        stop();
                    }
                }

                @Override
                public void onDecibelChanged(double db) {
                }

                @Override
                public void onAudioData(byte[] data, int length) {
                    if (recognitionRunning && pushStream != null) {
                        pushStream.write(data);
                    }
                }
            });

            // Recognition starts from the main thread 500 ms after the service connects;
            // startRecognition then moves its work onto the executor.
            MainThreadHandler.getInstance().postDelayed(AiChatCallModelImpl2.this::startRecognition, 500);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d(TAG, "onServiceDisconnected");
            boundToService = false;
            dispatchStateInfo(new StateInfo(RecognitionState.STOPPED));
        }
    };


    @Override
    public void start() {
        Logger.d(TAG, "startAICall");
        // A second start while a call is active is ignored.
        if (aiCallActive) return;
        aiCallActive = true;

        AudioFocusHelper.requestAudioFocus(context);
        if (boundToService && recordService != null) {
            MainThreadHandler.getInstance().postDelayed(this::startRecognition, 500);
        } else {
            bindRecordService();
        }
    }

    @Override
    public void stop() {
        Logger.d(TAG, "stopAICall");
        aiCallActive = false;


        // Runs on the executor because get() blocks until the recognizer has stopped; failures are
        // only logged, and the recognizer and stream references are cleared either way.
        executor.execute(() -> {
            if (speechRecognizer != null) {
                try {
                    speechRecognizer.stopContinuousRecognitionAsync().get();
                    speechRecognizer.close();
                } catch (Exception e) {
                    Logger.e(TAG, "Error stopping recognizer");
                }
                speechRecognizer = null;
            }
            if (pushStream != null) {
                try { pushStream.close(); } catch (Exception ignored){}
                pushStream = null;
            }
            if (audioConfig != null) {
                try { audioConfig.close(); } catch (Exception ignored){}
                audioConfig = null;
            }
            if (speechConfig != null) {
                try { speechConfig.close(); } catch (Exception ignored){}
                speechConfig = null;
            }
        });


        // Stops SessionManager, which also speaks the replies, and abandons any LLM reply still in
        // flight.
        cancelLlmTask();
        SessionManager.getInstance().stop();


        // Recording is stopped only if the service is bound; listeners get STOPPED either way.
        if (boundToService && recordService != null) {
            recordService.stopRecording();
        }
        dispatchStateInfo(new StateInfo(RecognitionState.STOPPED));
    }

    @Override
    public void pause() {
        if (recordService != null) recordService.mute();
    }

    @Override
    public void resume() {
        if (recordService != null) recordService.unmute();
    }

    @Override
    public void release() {
        stop();
        // stop has already queued the teardown task; shutdown lets queued tasks finish but
        // refuses new ones.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (boundToService) {
            context.unbindService(serviceConnection);
            boundToService = false;
        }
       
        Intent intent = new Intent(context, AiCallRecordService.class);
        context.stopService(intent);
    }

    @Override
    public void saveCache() {
        // The existing cache is a JSON list under "ai_chat_cache"; the current history is appended
        // to it and chatHistory itself is left unchanged.
        String cache = PrefsCache.getInstance().getString("ai_chat_cache", "");

        List<AIChatListItem> list = new ArrayList<>();

        if (!TextUtils.isEmpty(cache)) {
            list = Json.fromJson(cache, new TypeToken<List<AIChatListItem>>() {}.getType());
        }

        list.addAll(chatHistory);

        PrefsCache.getInstance().putString("ai_chat_cache", Json.toJson(list, new TypeToken<List<AIChatListItem>>() {}.getType()));
    }

    @Override
    public void setMuteListener(AiCallModel.Callback2<Boolean> callback) {
        this.muteListener = callback;
    }

    @Override
    public void setStateListener(AiCallModel.Callback2<StateInfo> callback) {
        this.stateListener = callback;
    }

    @Override
    public void setChatListener(AiCallModel.Callback2<List<AIChatListItem>> callback) {
        this.chatListener = callback;
    }

    @Override
    public void setErrorListener(AiCallModel.Callback2<ErrorMsg> callback) {
        this.errorListener = callback;
    }

    private void dispatchStateInfo(StateInfo state) {
        if (stateListener != null) stateListener.onResult(state);
    }

    private void dispatchChatList(List<AIChatListItem> list) {
        if (chatListener != null) chatListener.onResult(list);
    }

    private void dispatchError(ErrorMsg errorMsg) {
        if (errorListener != null) errorListener.onResult(errorMsg);
    }

    private void dispatchMutedState(boolean isMuted) {
        if (muteListener != null) muteListener.onResult(isMuted);
    }

    private void addChatItem(int role, String msg) {
        // Each item gets a random UUID as its id; chatListener is called on the thread that adds
        // the item.
        AIChatListItem item = new AIChatListItem(UUID.randomUUID().toString(), role, msg);
        chatHistory.add(item);
        dispatchChatList(chatHistory);
    }

    private void bindRecordService() {
        Intent intent = new Intent(context, AiCallRecordService.class);
        // Starting before binding keeps the service running after unbinding until release calls
        // stopService; BIND_AUTO_CREATE creates it if needed.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public final void startRecognition() {
        if (recognitionRunning) return;

        executor.execute(() -> {
            try {
                String subKey = Key.getAzureRegionApiKey();
                if (TextUtils.isEmpty(subKey)) {
                    // A missing key ends setup with error code -5 before any SDK object is
                    // created, leaving the flags unchanged.
                    dispatchError(new ErrorMsg(TAG, -5, "Azure subscription key is empty"));
                    return;
                }

                speechConfig = SpeechConfig.fromSubscription(subKey, Key.getAzureRegion());

                pushStream = AudioInputStream.createPushStream();
                audioConfig = AudioConfig.fromStreamInput(pushStream);

                List<String> candidateLangs = LanguageHelper.getCandidateLanguageList();
                Logger.d(TAG, "Using auto-detect with candidate languages: " + candidateLangs);
                // Auto-detect chooses the spoken language from LanguageHelper's candidate list
                // instead of one fixed locale.
                languageConfig = AutoDetectSourceLanguageConfig.fromLanguages(candidateLangs);
                speechRecognizer = new SpeechRecognizer(speechConfig, languageConfig, audioConfig);

                speechRecognizer.recognizing.addEventListener((s, e) -> {
                });

                speechRecognizer.recognized.addEventListener((s, e) -> {
                    if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        String text = e.getResult().getText();
                        if (!TextUtils.isEmpty(text)) {
                            Logger.d(TAG, "ASR Recognized: " + text);
                            // Posted to the main thread, so handleRecognizedText, the history
                            // update and the LLM request run there rather than on the SDK's event
                            // thread.
                            MainThreadHandler.getInstance().post(() -> handleRecognizedText(text));
                        }
                    }
                });

                speechRecognizer.canceled.addEventListener((s, e) -> {
                    Logger.e(TAG, "Recognition canceled: " + e.getReason());
                    // Only an error cancellation reaches errorListener, with the SDK's error code
                    // and details; other reasons just clear recognitionRunning.
                    if (e.getReason() == CancellationReason.Error) {
                        dispatchError(new ErrorMsg(TAG, e.getErrorCode().getValue(), e.getErrorDetails()));
                    }
                    recognitionRunning = false;
                });

                speechRecognizer.sessionStopped.addEventListener((s, e) -> {
                    Logger.d(TAG, "ASR Session stopped");
                    recognitionRunning = false;
                });

                // Blocks until recognition has started; recording begins only after
                // recognitionRunning is set, so the first audio chunks are not discarded in
                // onAudioData.
                speechRecognizer.startContinuousRecognitionAsync().get();
                recognitionRunning = true;
                dispatchStateInfo(new StateInfo(RecognitionState.RUNNING));


                if (boundToService && recordService != null) {
                    recordService.startRecording();
                }

            } catch (Exception e) {
                // Any failure, including the blocking start, is reported with code -1 and the
                // exception message.
                Logger.e(TAG, "Error starting MS ASR: " + e.getMessage());
                recognitionRunning = false;
                dispatchError(new ErrorMsg(TAG, -1, "Failed to start ASR: " + e.getMessage()));
            }
        });
    }

    private void handleRecognizedText(String text) {
        // Text is dropped when the call is no longer active.
        if (!aiCallActive) return;

        // A new utterance interrupts the previous turn: SessionManager is stopped and any pending
        // LLM reply is cancelled before the new request.
        SessionManager.getInstance().stop();
        cancelLlmTask();

        // Normalisation can leave nothing, in which case the utterance is not added to the
        // history.
        text = StringUtils.clean(text);
        if (TextUtils.isEmpty(text)) return;

        requestLlmReply(text);
        addChatItem(0, text);
    }

    private void initLlmCallbacks() {
        llmClient.setResponseListener(data -> {
            // Only data whose getState() is 2 is used; other states are ignored.
            if (data.getState() == 2) {
                String reply = data.getText();
                Logger.d(TAG, "LLM reply: " + reply);
                addChatItem(1, reply);
                if (identifyLanguageEnabled) {
                    // Speaking waits for asynchronous language detection; if detection fails the
                    // reply stays in the chat but is not spoken.
                    LanguageDetector.getInstance().identifyLanguage(reply)
                            .addOnSuccessListener(lang -> {
                                Logger.d(TAG, "identified lang code: " + lang);
                                SessionManager.getInstance().speak(TAG, reply, lang);
                            })
                            .addOnFailureListener(throwable -> Logger.e(TAG, "identifyLanguage failed: " + throwable.getMessage()));
                }
            }
        });
        // LLM errors are only logged; errorListener is not told.
        llmClient.setErrorListener(errorMsg -> Logger.e(TAG, "LLM error: " + errorMsg.getMessage()));
    }

    private void requestLlmReply(String text) {
        ChatCompletionsAzureRequestBody body = buildChatRequest(text);
        llmClient.send(body.getMessages());
    }

    private void cancelLlmTask() {
        llmClient.cancel();
        Logger.d(TAG, "LLM Task Cancelled");
    }

    // system prompt, the last three chat items, then the new user text
    public final ChatCompletionsAzureRequestBody buildChatRequest(String newText) {
        List<ChatGptMessages> list = new ArrayList<>();
        list.add(new ChatGptMessages("system", "You are a assistant."));
        // Keeps at most three earlier items: with 5 items start is 2, so items 2, 3 and 4 follow
        // the system prompt; with 2 items start is 0.
        int start = Math.max(0, chatHistory.size() - 3);
        for (int i = start; i < chatHistory.size(); i++) {
            AIChatListItem item = chatHistory.get(i);
            String role = item.getRole() == 0 ? "user" : "assistant";
            list.add(new ChatGptMessages(role, item.getMsg()));
        }
        list.add(new ChatGptMessages("user", newText));
        ChatCompletionsAzureRequestBody body = new ChatCompletionsAzureRequestBody();
        body.setMessages(list);
        return body;
    }


}
