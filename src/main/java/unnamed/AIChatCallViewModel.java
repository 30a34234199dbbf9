package unnamed;

import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * View model of the AI voice call (AIChatCallActivity). Picks the call engine from the app
 * settings the way the voice assistant does, and hands its list, state, error and mute updates on
 * as LiveData. The call starts only after the usage check allows it.
 */
public class AIChatCallViewModel extends BaseViewModel {
    public static final String TAG = "AIChatCallViewModel";

    public final AiCallModel model;
    public final SettableLiveData<ErrorMsg> errorLive = new SettableLiveData<>();
    public final SettableLiveData<StateInfo> stateLive = new SettableLiveData<>();
    public final SettableLiveData<List<AIChatListItem>> listLive = new SettableLiveData<>();
    /** True while the microphone is muted or paused. */
    public final SettableLiveData<Boolean> micStateLive = new SettableLiveData<>();

    public volatile boolean chatting = false;
    public volatile boolean recording = false;

    public AIChatCallViewModel() {
        if (AppSettings.getInstance().isUseMicrosoftTranslation()) {
            model = new AiChatCallModelImpl2();
        } else if (AppSettings.getInstance().isOversea()) {
            model = new AiChatCallModelImpl();
        } else {
            model = new SparkChatCallModel();
        }
        model.setErrorListener(errorLive::update);
        model.setStateListener(info -> {
            if (info != null && info.getState() == RecognitionState.STOPPED) {
                chatting = false;
            }
            stateLive.update(info);
        });
        // The engines hand on their own list; each update gets its own copy.
        model.setChatListener(list -> listLive.update(new ArrayList<>(list)));
        model.setMuteListener(micStateLive::update);
    }

    /** Asks the usage service whether a call of this usage type may start. */
    public void checkPermission(int type, TalkCallback.TalkCallbackItem callback) {
        UsageChecker.getInstance().check(type, new UsageChecker.Callback() {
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

    public void startCall() {
        chatting = true;
        recording = true;
        model.start();
    }

    public boolean isChatting() {
        return chatting;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecording() {
        recording = true;
        model.resume();
        micStateLive.update(false);
    }

    public void stopRecording() {
        recording = false;
        model.pause();
        micStateLive.update(true);
    }

    public void pause() {
        model.pause();
    }

    public SettableLiveData<ErrorMsg> errorLiveData() {
        return errorLive;
    }

    public SettableLiveData<StateInfo> stateLiveData() {
        return stateLive;
    }

    public SettableLiveData<List<AIChatListItem>> listLiveData() {
        return listLive;
    }

    public SettableLiveData<Boolean> micStateLiveData() {
        return micStateLive;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        chatting = false;
        model.saveCache();
        model.release();
    }
}
