package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.reflect.TypeToken;
import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.VideoTranslationListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * View model of the voice translation screen. A press asks the usage checker (startTalk) and,
 * when allowed, starts recognition with translation (translate); a release ends it (stopTalk).
 * Each sentence the engine recognises becomes one ChatListItem (keyed by the sentence id) that
 * is updated as the text grows and gets its translation when the sentence is done. The list is
 * kept in PrefsCache ("vt_chat_list") so it survives the screen.
 *
 * The video translation screen uses the same engine continuously instead (startAsr/stopAsr): its
 * sentences are published as VideoTranslationListItems (getResults) and, with setAutoLoad(false),
 * the stored conversation is neither loaded nor written.
 *
 * The engine follows the backend settings, as the other real-time screens: Microsoft
 * translation → AzureRtasrModel; overseas → the iFlytek API (RtasrApiModelImpl) or the overseas
 * SparkChain engine (OverseasRtasrModel); else the domestic SparkChain engine (RtasrModelImpl2).
 */
public class TranslationViewModel extends ViewModel {
    public static final String TAG = "TranslationViewModel";
    static final String KEY_CHAT_LIST = "vt_chat_list";

    private final MutableLiveData<List<ChatListItem>> chatList = new MutableLiveData<>();
    private final MutableLiveData<Double> voiceLevel = new MutableLiveData<>();
    private final MutableLiveData<ErrorMsg> errorMsg = new MutableLiveData<>();
    private final List<ChatListItem> items = new ArrayList<>();
    private final MutableLiveData<List<VideoTranslationListItem>> results = new MutableLiveData<>();
    private final List<VideoTranslationListItem> resultItems = new ArrayList<>();
    private AsrModel engine;
    private boolean autoLoad = true;
    /** Results go to the video list (startAsr) rather than the conversation (startTalk). */
    private volatile boolean videoMode;
    /** Continuous recognition of the video screen is running. */
    private volatile boolean asrActive;
    /** A press is held (set by startTalk, cleared by stopTalk). */
    private volatile boolean talkRequested;
    /** Recognition is running for the current press. */
    private volatile boolean talking;

    public LiveData<List<ChatListItem>> getChatList() {
        return chatList;
    }

    public LiveData<Double> getVoiceLevel() {
        return voiceLevel;
    }

    public LiveData<ErrorMsg> getErrorMsg() {
        return errorMsg;
    }

    public boolean isTalking() {
        return talkRequested || talking;
    }

    public LiveData<List<VideoTranslationListItem>> getResults() {
        return results;
    }

    public LiveData<ErrorMsg> getErrors() {
        return errorMsg;
    }

    /** Whether the conversation is loaded from and kept in PrefsCache (default true). */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void checkUsage(int usageType, UsageChecker.Callback callback) {
        UsageChecker.getInstance().check(usageType, callback);
    }

    /** Starts continuous recognition with translation (video screen). */
    public void startAsr(String srcLang, String targetLang) {
        videoMode = true;
        asrActive = true;
        resultItems.clear();
        results.setValue(new ArrayList<>());
        engine().start("video", srcLang, targetLang, true);
    }

    public void stopAsr() {
        if (asrActive) {
            asrActive = false;
            engine().stopRecognition();
        }
    }

    /** A talk or a continuous recognition is running. */
    public boolean isActive() {
        return asrActive || talking;
    }

    /** The engine is recognising. */
    public boolean isRecording() {
        return engine != null && engine.isRunning();
    }

    /** Publishes the stored conversation. */
    public void loadChatList() {
        items.clear();
        if (autoLoad && PrefsCache.getInstance().isReady()) {
            String json = PrefsCache.getInstance().getString(KEY_CHAT_LIST, "");
            if (!StringUtils.isEmpty(json)) {
                try {
                    List<ChatListItem> stored = Json.fromJson(json, new TypeToken<List<ChatListItem>>() {
                    });
                    if (stored != null) {
                        for (ChatListItem item : stored) {
                            item.setPlaying(false);
                            items.add(item);
                        }
                    }
                } catch (RuntimeException e) {
                    Logger.e(TAG, "stored chat list unreadable: " + e.getMessage());
                }
            }
        }
        publish();
    }

    /**
     * Asks whether the usage type may still be used; the answer goes to callback (onAllowed or
     * onUsageExceeded). A release before the answer cancels the press, so onAllowed is not called.
     */
    public void startTalk(int usageType, TalkCallback.TalkCallbackItem callback) {
        videoMode = false;
        talkRequested = true;
        UsageChecker.getInstance().check(usageType, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                if (talkRequested) {
                    callback.onAllowed();
                }
            }

            @Override
            public void onExceeded() {
                talkRequested = false;
                callback.onUsageExceeded();
            }
        });
    }

    /** Recognises speech in srcLang and translates it to targetLang; tag is the speaker's role. */
    public void translate(String tag, String srcLang, String targetLang) {
        if (!talkRequested) {
            return;
        }
        talking = true;
        engine().start(tag, srcLang, targetLang, true);
    }

    /** Ends the press: the engine finishes the sentence (and its translation) and stops. */
    public void stopTalk() {
        talkRequested = false;
        if (talking) {
            talking = false;
            engine().stopRecognition();
        }
    }

    public void stopAll() {
        stopTalk();
        voiceLevel.setValue(0.0);
    }

    public void clearChatList() {
        items.clear();
        publish();
    }

    public void setItemPlaying(String id, boolean playing) {
        for (ChatListItem item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                item.setPlaying(playing);
            } else if (playing) {
                item.setPlaying(false);
            }
        }
        publish();
    }

    @Override
    protected void onCleared() {
        talkRequested = false;
        talking = false;
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    private AsrModel engine() {
        if (engine == null) {
            engine = RecordViewModel.newAsrModel();
            engine.setResultListener(data -> {
                RTASRData copy = data.copy();   // the engines may change the object after handing it on
                MainThreadHandler.getInstance().post(() -> onResult(copy));
            });
            engine.setErrorListener(error -> MainThreadHandler.getInstance().post(() -> errorMsg.setValue(error)));
            engine.setVolumeListener(db -> MainThreadHandler.getInstance().post(() -> voiceLevel.setValue(db)));
        }
        return engine;
    }

    /** Adds or updates the sentence's row (main thread). */
    void onResult(RTASRData data) {
        if (data == null || StringUtils.isEmpty(data.getData())) {
            return;
        }
        if (videoMode) {
            onVideoResult(data);
            return;
        }
        String id = data.getPid();
        ChatListItem item = null;
        for (ChatListItem existing : items) {
            if (existing.getId() != null && existing.getId().equals(id)) {
                item = existing;
                break;
            }
        }
        if (item == null) {
            item = new ChatListItem(id, data.getTag(), data.getData(), data.getLanguage(), "", data.getTranLanguage());
            items.add(item);
        }
        // The engines may repeat a sentence (e.g. state 3 when the connection closes, without
        // its translation); a translation already shown is never cleared.
        item.setSrc(data.getData());
        if (data.getTranState() == 2 && data.getTransData() != null) {
            item.setTrans(data.getTransData().trim());
        }
        item.setFinished(data.getDataState() >= 2);
        publish();
    }

    private void onVideoResult(RTASRData data) {
        VideoTranslationListItem item = null;
        for (VideoTranslationListItem existing : resultItems) {
            if (existing.getSid() != null && existing.getSid().equals(data.getPid())) {
                item = existing;
                break;
            }
        }
        if (item == null) {
            item = new VideoTranslationListItem(resultItems.size(), data.getPid(), data.getData(), "",
                    data.getLanguage(), data.getTranLanguage(), System.currentTimeMillis(), 0);
            resultItems.add(item);
        }
        item.setSrc(data.getData());
        if (data.getTranState() == 2 && data.getTransData() != null) {
            item.setTran(data.getTransData().trim());
        }
        item.setDuration(System.currentTimeMillis() - item.getTime());
        results.setValue(new ArrayList<>(resultItems));
    }

    private void publish() {
        chatList.setValue(ChatListItem.copyAll(items));
        if (autoLoad && PrefsCache.getInstance().isReady()) {
            PrefsCache.getInstance().putString(KEY_CHAT_LIST, Json.toJson(items));
        }
    }
}
