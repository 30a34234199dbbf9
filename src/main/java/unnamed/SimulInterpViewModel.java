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
 * View model of the simultaneous-interpretation screen. startTalk asks the usage checker whether
 * the tap may go ahead; startRecord starts continuous recognition with translation and stopRecord
 * ends it (the engine still delivers the last sentence and its translation). Each sentence the
 * engine recognises becomes one ChatListItem (keyed by the sentence id) that is updated as the text
 * grows and gets its translation when the sentence is done; with auto-broadcast on, each
 * translation is read out. The running time adds up over every start since the last save.
 * saveRecords stores the session (SimulInterpRepository) and begins a new one.
 *
 * The engine follows the backend settings (loadConfig): Microsoft translation → MsAstRtasrModel,
 * which speaks the translations itself; overseas → the iFlytek API (RtasrApiModelImpl) or the
 * overseas SparkChain engine (OverseasRtasrModel); else the domestic SparkChain engine
 * (RtasrModelImpl2).
 */
public class SimulInterpViewModel extends ViewModel {
    public static final String TAG = "SimulInterpViewModel";

    private final MutableLiveData<List<ChatListItem>> records = new MutableLiveData<>();
    private final MutableLiveData<ErrorMsg> errorMsg = new MutableLiveData<>();
    private final MutableLiveData<Long> duration = new MutableLiveData<>();
    private final List<ChatListItem> items = new ArrayList<>();
    private AsrModel engine;
    /** The engine reads translations out itself (setAutoPlay). */
    private boolean engineSpeaks;
    private boolean autoBroadcast;
    private volatile boolean recording;
    private String srcLang;
    private String outLang;
    /** Running time of the earlier starts since the last save, and the total shown. */
    private long baseDuration;
    private long totalDuration;

    public LiveData<List<ChatListItem>> getRecords() {
        return records;
    }

    public LiveData<ErrorMsg> getErrorMsg() {
        return errorMsg;
    }

    /** Running time in milliseconds. */
    public LiveData<Long> getDuration() {
        return duration;
    }

    /** Recording, or the engine is still finishing the last sentence. */
    public boolean isInSession() {
        return recording || (engine != null && engine.isRecognizing());
    }

    public boolean isRecording() {
        return recording;
    }

    public void setAutoBroadcast(boolean autoBroadcast) {
        this.autoBroadcast = autoBroadcast;
        if (engine != null) {
            engine.setAutoPlay(autoBroadcast);
        }
    }

    /** Begins an empty session. */
    public void prepare() {
        items.clear();
        baseDuration = 0;
        totalDuration = 0;
        duration.setValue(0L);
        publish();
    }

    /** Picks the engine from the backend settings. */
    public void loadConfig() {
        if (engine != null) {
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        if (settings.isUseMicrosoftTranslation()) {
            engine = new MsAstRtasrModel();
            engineSpeaks = true;
        } else if (settings.isOversea()) {
            engine = settings.isUseIflyApi() ? new RtasrApiModelImpl() : new OverseasRtasrModel();
        } else {
            engine = new RtasrModelImpl2();
        }
        engine.setAutoPlay(autoBroadcast);
        engine.setResultListener(data -> {
            RTASRData copy = data.copy();   // the engines may change the object after handing it on
            MainThreadHandler.getInstance().post(() -> onResult(copy));
        });
        engine.setErrorListener(error -> MainThreadHandler.getInstance().post(() -> errorMsg.setValue(error)));
        engine.setDurationListener(millis -> MainThreadHandler.getInstance().post(() -> onDuration(millis)));
    }

    /** Asks whether the usage type may still be used; the answer goes to callback. */
    public void startTalk(int usageType, TalkCallback.TalkCallbackItem callback) {
        UsageChecker.getInstance().check(usageType, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                MainThreadHandler.getInstance().post(callback::onAllowed);
            }

            @Override
            public void onExceeded() {
                MainThreadHandler.getInstance().post(callback::onUsageExceeded);
            }
        });
    }

    /** Recognises speech in srcLang continuously and translates each sentence to outLang. */
    public void startRecord(String srcLang, String outLang) {
        loadConfig();
        this.srcLang = srcLang;
        this.outLang = outLang;
        baseDuration = totalDuration;
        recording = true;
        engine.start(TAG, srcLang, outLang, true);
    }

    /** Ends recording; the engine finishes the sentence (and its translation). */
    public void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        engine.stopRecognition();
    }

    public void stopAll() {
        stopRecord();
    }

    /** Stores the session's sentences, if any, and begins a new session. */
    public void saveRecords() {
        List<ChatListItem> saved = new ArrayList<>();
        for (ChatListItem item : items) {
            if (!StringUtils.isEmpty(item.getSrc())) {
                saved.add(item.copy());
            }
        }
        if (!saved.isEmpty()) {
            SimulInterpInfoListItem info = new SimulInterpInfoListItem();
            info.setAddTime(System.currentTimeMillis());
            info.setDuration(totalDuration);
            info.setSrcLang(srcLang);
            info.setOutLang(outLang);
            info.setRecords(saved);
            SimulInterpRepository.getInstance().save(info, id -> Logger.d(TAG, "saved session " + id));
        }
        prepare();
    }

    @Override
    protected void onCleared() {
        recording = false;
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    /** The engines report the time of the current start, and 0 when it ends. */
    void onDuration(long millis) {
        if (!recording || millis <= 0) {
            return;
        }
        totalDuration = baseDuration + millis;
        duration.setValue(totalDuration);
    }

    /** Adds or updates the sentence's row (main thread). */
    void onResult(RTASRData data) {
        if (data == null || StringUtils.isEmpty(data.getData())) {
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
        item.setSrc(data.getData());
        // A sentence may be repeated without its translation (e.g. when the connection closes); a
        // translation already shown is never cleared nor read out again.
        if (data.getTranState() == 2 && data.getTransData() != null && StringUtils.isEmpty(item.getTrans())) {
            item.setTrans(data.getTransData().trim());
            if (autoBroadcast && !engineSpeaks) {
                SessionManager.getInstance().speak(TAG, item.getTrans(), item.getTransLang());
            }
        }
        item.setFinished(data.getDataState() >= 2);
        publish();
    }

    private void publish() {
        records.setValue(ChatListItem.copyAll(items));
    }
}
