package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;

import java.util.ArrayList;
import java.util.List;

/**
 * View model of the free talk screen. startAsr(tag, language A, language B) starts a
 * two-language recognition session: the engine tells which of the two languages each sentence is
 * in (role A or B), recognises it and translates it into the other language. Each sentence becomes
 * one ChatListItem (keyed by the sentence id) that is updated as the text grows and gets its
 * translation. getRecordingState follows the engine's recording, getPcmData the microphone level,
 * getToastMessage the engine's errors. checkUsage asks the usage service (TalkCallback answer).
 *
 * The engine follows the backend settings: Microsoft translation → FreeTalkRtasrModel; overseas →
 * the iFlytek API (FreeTalkModelImpl) or the overseas SparkChain engine (OverseasFreeTalkModel);
 * else the domestic SparkChain engine (FreeTalkModelImpl2).
 */
public class TalkViewModel extends ViewModel {
    public static final String TAG = "TalkViewModel";

    private final MutableLiveData<List<ChatListItem>> chatList = new MutableLiveData<>();
    private final MutableLiveData<Double> pcmData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> recordingState = new MutableLiveData<>();
    private final MutableLiveData<ErrorMsg> toastMessage = new MutableLiveData<>();
    private final List<ChatListItem> items = new ArrayList<>();
    private RtasrModel engine;

    public LiveData<List<ChatListItem>> getChatList() {
        return chatList;
    }

    public LiveData<Double> getPcmData() {
        return pcmData;
    }

    public LiveData<Boolean> getRecordingState() {
        return recordingState;
    }

    public LiveData<ErrorMsg> getToastMessage() {
        return toastMessage;
    }

    public boolean isRecording() {
        return Boolean.TRUE.equals(recordingState.getValue());
    }

    /** Makes the engine and shows the (empty) conversation. */
    public void initialize() {
        engine();
        publish();
    }

    /** Asks whether usage type may still be used; the answer goes to callback on the main thread. */
    public void checkUsage(int usageType, TalkCallback.TalkCallbackItem callback) {
        UsageChecker.getInstance().check(usageType, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                callback.onAllowed();
            }

            @Override
            public void onExceeded() {
                callback.onUsageExceeded();
            }
        });
    }

    public void startAsr(String tag, String language, String tranLanguage) {
        engine().start(tag, language, tranLanguage);
    }

    public void stopAsr() {
        if (engine != null) {
            engine.stopRecognition();
        }
    }

    /** Ends a running session (the screen leaves the foreground). */
    public void stop() {
        if (isRecording()) {
            stopAsr();
        }
    }

    public void setPlaying(String id, boolean playing) {
        for (ChatListItem item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                item.setPlaying(playing);
            } else if (playing) {
                item.setPlaying(false);
            }
        }
        publish();
    }

    public void clearChat() {
        items.clear();
        publish();
    }

    @Override
    protected void onCleared() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    private RtasrModel engine() {
        if (engine == null) {
            AppSettings settings = AppSettings.getInstance();
            if (settings.isUseMicrosoftTranslation()) {
                engine = new FreeTalkRtasrModel();
            } else if (settings.isOversea()) {
                engine = settings.isUseIflyApi() ? new FreeTalkModelImpl() : new OverseasFreeTalkModel();
            } else {
                engine = new FreeTalkModelImpl2();
            }
            engine.setResultListener(data -> {
                // The engines change the object after handing it on (the translation replaces the
                // text), so a copy goes to the main thread.
                RTASRData copy = data.copy();
                MainThreadHandler.getInstance().post(() -> onResult(copy));
            });
            engine.setVolumeListener(level -> MainThreadHandler.getInstance().post(() -> pcmData.setValue(level)));
            engine.setErrorListener(error -> MainThreadHandler.getInstance().post(() -> toastMessage.setValue(error)));
            engine.setRecordingListener(recording -> MainThreadHandler.getInstance().post(() -> {
                if (!Boolean.valueOf(recording).equals(recordingState.getValue())) {
                    recordingState.setValue(recording);
                }
            }));
        }
        return engine;
    }

    /** Adds or updates the sentence's row (main thread). */
    void onResult(RTASRData data) {
        if (ChatListItem.update(items, data)) {
            publish();
        }
    }

    private void publish() {
        chatList.setValue(ChatListItem.copyAll(items));
    }
}
