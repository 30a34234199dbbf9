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
 * View model of the conversation translation screen. Two people take turns: startAsr(role, spoken
 * language, partner language) recognises one side's speech and translates it, stopAsr ends the
 * turn. Each sentence becomes one ChatListItem (keyed by the sentence id, role = the speaker)
 * that is updated as the text grows and gets its translation when the sentence is done.
 * startSession prepares the recognition engine, stopSession ends a running turn and frees the
 * engine (and the microphone) while the screen is away. checkUsage asks the usage service.
 *
 * The engine follows the backend settings, as the other real-time screens: Microsoft
 * translation → AzureRtasrModel; overseas → the iFlytek API (RtasrApiModelImpl) or the overseas
 * SparkChain engine (OverseasRtasrModel); else the domestic SparkChain engine (RtasrModelImpl2).
 */
public class ConvTranslationViewModel extends ViewModel {
    public static final String TAG = "ConvTranslationViewModel";

    private final MutableLiveData<List<ChatListItem>> chatList = new MutableLiveData<>();
    private final MutableLiveData<Boolean> usageData = new MutableLiveData<>();
    private final MutableLiveData<ErrorMsg> errorMsg = new MutableLiveData<>();
    private final List<ChatListItem> items = new ArrayList<>();
    private AsrModel engine;
    /** A turn is running (between startAsr and stopAsr). */
    private volatile boolean recording;

    public LiveData<List<ChatListItem>> getChatList() {
        return chatList;
    }

    /** The last usage answer: true when the feature may be used. */
    public LiveData<Boolean> getUsageData() {
        return usageData;
    }

    public LiveData<ErrorMsg> getErrorMsg() {
        return errorMsg;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startSession() {
        engine();
    }

    public void stopSession() {
        stopAsr();
        releaseEngine();
    }

    /** Asks whether usage type may still be used; the answer goes to callback on the main thread. */
    public void checkUsage(int usageType, UsageChecker.Callback callback) {
        UsageChecker.getInstance().check(usageType, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                usageData.setValue(true);
                callback.onAllowed();
            }

            @Override
            public void onExceeded() {
                usageData.setValue(false);
                callback.onExceeded();
            }
        });
    }

    /** Recognises speech of role in language and translates it into tranLanguage. */
    public void startAsr(String role, String language, String tranLanguage) {
        recording = true;
        engine().start(role, language, tranLanguage, true);
    }

    /** Ends the turn: the engine finishes the sentence (and its translation) and stops. */
    public void stopAsr() {
        if (recording) {
            recording = false;
            if (engine != null) {
                engine.stopRecognition();
            }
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

    public void clearMessages() {
        items.clear();
        publish();
    }

    @Override
    protected void onCleared() {
        recording = false;
        releaseEngine();
    }

    private void releaseEngine() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    private AsrModel engine() {
        if (engine == null) {
            engine = RecordViewModel.newAsrModel();
            engine.setResultListener(data -> {
                // The engines may change the object after handing it on, so a copy goes to the
                // main thread.
                RTASRData copy = data.copy();
                MainThreadHandler.getInstance().post(() -> onResult(copy));
            });
            engine.setErrorListener(error -> MainThreadHandler.getInstance().post(() -> errorMsg.setValue(error)));
        }
        return engine;
    }

    /** Adds or updates the sentence's row (main thread). */
    void onResult(RTASRData data) {
        if (ChatListItem.update(items, data)) {
            publish();
        }
    }

    void publish() {
        chatList.setValue(ChatListItem.copyAll(items));
    }
}
