package unnamed;

import android.text.TextUtils;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ChatGptMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Behind AIChatActivity: the chat list, the question waiting for its answer, the LLM request that
 * answers it, speech input and reading answers aloud.
 * <ul>
 * <li>addUserMessage(sid, text) takes the question whose answer will fill the row sid; addMessage
 * adds a row or replaces the text of the row with that sid; startReply sends the waiting question
 * (with the conversation so far) to the LLM, whose streamed answer fills that row.</li>
 * <li>startRecording listens through the one-shot recogniser; its results arrive in dataLiveData.</li>
 * <li>playTts(sid) reads that row aloud through SessionManager; sidLiveData names the row whose
 * playing flag changed. A finished answer's sid goes to playTextLiveData, for auto broadcast.</li>
 * <li>release forgets the conversation.</li>
 * </ul>
 */
public class AIChatViewModel extends AndroidViewModel {

    public static final String TAG = "AIChatViewModel";
    public static final int ROLE_USER = 0;
    public static final int ROLE_AI = 1;

    private final List<AIChatListItem> items = new ArrayList<>();
    private final List<ChatGptMessages> history = new ArrayList<>();
    private final MutableLiveData<List<AIChatListItem>> listLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> playTextLiveData = new MutableLiveData<>();
    private final MutableLiveData<AIChatListItem> sidLiveData = new MutableLiveData<>();
    private final MutableLiveData<ASRData> dataLiveData = new MutableLiveData<>();

    private final LlmClient llmClient = new LlmClientImpl();
    private AsrModel2 asrModel;

    /** The row the waiting or running answer goes to, and its question. */
    private String replySid;
    private String question;
    private volatile boolean busy;
    private volatile boolean streaming;
    private String playingSid;

    private final SessionManager.SessionListener ttsListener = new SessionManager.SessionListener() {
        @Override
        public void onStart(String tag) {
        }

        @Override
        public void onComplete(String tag) {
            // Only the end of the playing row's own speech (spoken under its sid) clears it.
            if (TextUtils.equals(tag, playingSid)) setPlaying(tag, false);
        }
    };

    public AIChatViewModel(@NonNull Application application) {
        super(application);
        llmClient.setResponseListener(this::onReply);
        llmClient.setErrorListener(error -> {
            Logger.e(TAG, "LLM error: " + error.getMessage());
            finishReply(getApplication().getString(R.string.chat_answer_failed), false);
        });
        SessionManager.getInstance().addListener(ttsListener);
    }

    public LiveData<List<AIChatListItem>> listLiveData() {
        return listLiveData;
    }

    public LiveData<String> playTextLiveData() {
        return playTextLiveData;
    }

    public LiveData<AIChatListItem> sidLiveData() {
        return sidLiveData;
    }

    public LiveData<ASRData> dataLiveData() {
        return dataLiveData;
    }

    /** Usage type 6 is a chat message, 10 a voice call; the usage check answers the callback. */
    public void checkPermission(int type, UsageChecker.Callback callback) {
        UsageChecker.getInstance().check(type, callback);
    }

    /** Takes the question whose answer goes into row sid; false while another answer is running. */
    public synchronized boolean addUserMessage(String sid, String text) {
        if (busy || TextUtils.isEmpty(text)) return false;
        replySid = sid;
        question = text;
        return true;
    }

    /** Adds a row, or replaces the text of the row that has this sid. */
    public synchronized void addMessage(String sid, int role, String text) {
        for (int i = 0; i < items.size(); i++) {
            AIChatListItem old = items.get(i);
            if (old.getSid().equals(sid)) {
                AIChatListItem item = new AIChatListItem(sid, old.getRole(), text);
                item.setPlaying(old.isPlaying());
                items.set(i, item);
                publish();
                return;
            }
        }
        items.add(new AIChatListItem(sid, role, text));
        publish();
    }

    private void publish() {
        listLiveData.postValue(new ArrayList<>(items));
    }

    /** Sends the waiting question, if there is one and no answer is running. */
    public synchronized void startReply() {
        if (busy || question == null) return;
        busy = true;
        List<ChatGptMessages> messages = new ArrayList<>();
        messages.add(new ChatGptMessages("system", "You are a assistant."));
        messages.addAll(history);
        messages.add(new ChatGptMessages("user", question));
        llmClient.send(messages);
    }

    private void onReply(LlmClient.Reply reply) {
        if (reply.getState() == 1) {
            streaming = true;
            String sid = replySid;
            if (sid != null) addMessage(sid, ROLE_AI, reply.getText());
        } else if (reply.getState() == 2) {
            finishReply(reply.getText(), true);
        }
    }

    private synchronized void finishReply(String answer, boolean ok) {
        String sid = replySid;
        if (sid == null) return;
        addMessage(sid, ROLE_AI, answer);
        if (ok) {
            history.add(new ChatGptMessages("user", question));
            history.add(new ChatGptMessages("assistant", answer));
        }
        replySid = null;
        question = null;
        busy = false;
        streaming = false;
        if (ok) playTextLiveData.postValue(sid);
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** Listens to the microphone; recognised text arrives in dataLiveData (type 2 = finished). */
    public void startRecording() {
        if (asrModel == null) {
            asrModel = AppSettings.getInstance().isUseMicrosoftTranslation() ? new AzureAsrModel() : new AsrClient();
            asrModel.setResultListener(dataLiveData::postValue);
            asrModel.setErrorListener(error -> Logger.e(TAG, "ASR error: " + error.getMessage()));
        }
        asrModel.start();
    }

    private void stopRecording() {
        if (asrModel != null && asrModel.isRunning()) {
            asrModel.stop();
        }
    }

    /** Reads the row with this sid aloud. */
    public synchronized void playTts(String sid) {
        AIChatListItem item = find(sid);
        if (item == null || TextUtils.isEmpty(item.getMsg())) return;
        setPlaying(sid, true);
        SessionManager.getInstance().speak(sid, item.getMsg(), Locale.getDefault().toLanguageTag());
    }

    /** Stops reading aloud and listening. */
    public void stopPlaying() {
        stopRecording();
        SessionManager.getInstance().stop();
        setPlaying(playingSid, false);
    }

    private synchronized void setPlaying(String sid, boolean playing) {
        if (sid == null) return;
        AIChatListItem item = find(sid);
        playingSid = playing ? sid : null;
        if (item == null) return;
        item.setPlaying(playing);
        sidLiveData.postValue(item);
    }

    private AIChatListItem find(String sid) {
        for (AIChatListItem item : items) {
            if (item.getSid().equals(sid)) return item;
        }
        return null;
    }

    public void resume() {
    }

    public void pause() {
        stopRecording();
    }

    /** Forgets the conversation: the rows, the history and any answer still running. */
    public synchronized void release() {
        llmClient.cancel();
        stopRecording();
        items.clear();
        history.clear();
        replySid = null;
        question = null;
        busy = false;
        streaming = false;
        playingSid = null;
        publish();
    }

    @Override
    protected void onCleared() {
        SessionManager.getInstance().removeListener(ttsListener);
        llmClient.cancel();
        if (asrModel != null) asrModel.release();
    }
}
