package unnamed;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatImageUnderstandingListItem;
import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Behind AIImageUnderstandingActivity: a chat about one picture at a time. Sending a picture
 * (sendMessage with bytes, or sendFileMessage with a file) starts a new conversation about it;
 * sendMessage without bytes asks a follow-up about the same picture. Each question and its answer
 * (from ImageUnderstandingClient) are rows of the chat; the answer's sid then goes to getTtsSid so
 * it can be read out. addImage puts a picture picked from the album into the chat.
 */
public class ImageUnderstandingViewModel extends AndroidViewModel {

    public static final String TAG = "ImageUnderstandingVM";

    private final List<AIChatImageUnderstandingListItem> items = new ArrayList<>();
    private final MutableLiveData<List<AIChatImageUnderstandingListItem>> chatList = new MutableLiveData<>();
    private final MutableLiveData<String> ttsSid = new MutableLiveData<>();
    private final MutableLiveData<AIChatImageUnderstandingListItem> playingItem = new MutableLiveData<>();
    private final MutableLiveData<ASRData> asrData = new MutableLiveData<>();
    private final ImageUnderstandingClient client = new ImageUnderstandingClient();
    private final List<ChatGptMessages> conversation = new ArrayList<>();
    private AsrModel2 asrModel;
    private byte[] image;
    private volatile boolean running;
    private String answerSid;

    private final SessionManager.SessionListener ttsListener = new SessionManager.SessionListener() {
        @Override
        public void onStart(String tag) {
        }

        @Override
        public void onComplete(String tag) {
            setPlaying(null);
        }
    };

    public ImageUnderstandingViewModel(@NonNull Application application) {
        super(application);
        SessionManager.getInstance().addListener(ttsListener);
    }

    public LiveData<List<AIChatImageUnderstandingListItem>> getChatList() {
        return chatList;
    }

    public LiveData<String> getTtsSid() {
        return ttsSid;
    }

    public LiveData<AIChatImageUnderstandingListItem> getPlayingItem() {
        return playingItem;
    }

    public LiveData<ASRData> getAsrData() {
        return asrData;
    }

    public synchronized void loadChat() {
        publish();
    }

    private void publish() {
        chatList.postValue(new ArrayList<>(items));
    }

    public boolean isSessionRunning() {
        return running;
    }

    /** Puts the picture at path into the chat; the next question is asked about it. */
    public synchronized void addImage(String path) {
        if (TextUtils.isEmpty(path)) return;
        AIChatImageUnderstandingListItem item = new AIChatImageUnderstandingListItem(newSid(),
                AIChatImageUnderstandingListItem.TYPE_IMAGE, null);
        item.setFilePath(path);
        items.add(item);
        publish();
    }

    /**
     * With isImage and bytes: puts that picture in the chat and asks text about it, as a new
     * conversation. Without: asks text as a follow-up about the current picture. False while an
     * answer is running or when there is nothing to ask about.
     */
    public synchronized boolean sendMessage(boolean isImage, String text, byte[] bytes, boolean auto) {
        if (running || TextUtils.isEmpty(text)) return false;
        if (isImage) {
            if (bytes == null || bytes.length == 0) return false;
            String path = writeImage(bytes);
            if (path == null) return false;
            addImage(path);
            startConversation(bytes);
        } else if (image == null) {
            return false;
        }
        ask(text);
        return true;
    }

    /** Asks text about the picture in the file at path, as a new conversation. */
    public synchronized boolean sendFileMessage(boolean isImage, String text, String path) {
        if (running || TextUtils.isEmpty(text) || TextUtils.isEmpty(path)) return false;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Logger.e(TAG, "read image failed: " + e.getMessage());
            return false;
        }
        startConversation(bytes);
        ask(text);
        return true;
    }

    private void startConversation(byte[] bytes) {
        image = bytes;
        conversation.clear();
    }

    private void ask(String text) {
        running = true;
        items.add(new AIChatImageUnderstandingListItem(newSid(), AIChatImageUnderstandingListItem.TYPE_QUESTION, text));
        String sid = newSid();
        answerSid = sid;
        items.add(new AIChatImageUnderstandingListItem(sid, AIChatImageUnderstandingListItem.TYPE_ANSWER,
                getApplication().getString(R.string.ysai_generating_content)));
        publish();
        List<ChatGptMessages> messages = new ArrayList<>(conversation);
        messages.add(new ChatGptMessages("user", text));
        client.ask(image, messages, new ImageUnderstandingClient.AnswerCallback() {
            @Override
            public void onAnswer(String answer) {
                finish(sid, text, answer, null);
            }

            @Override
            public void onError(ErrorMsg error) {
                Logger.e(TAG, "answer failed: " + error.getMessage());
                finish(sid, text, null, error);
            }
        });
    }

    private synchronized void finish(String sid, String question, String answer, ErrorMsg error) {
        if (!sid.equals(answerSid)) return;
        answerSid = null;
        running = false;
        AIChatImageUnderstandingListItem item = find(sid);
        if (item == null) return;
        if (error == null) {
            item.setMsg(answer);
            conversation.add(new ChatGptMessages("user", question));
            conversation.add(new ChatGptMessages("assistant", answer));
        } else {
            item.setError(true);
            item.setMaxChatLimitError(error.getCode() == ImageUnderstandingClient.CODE_CHAT_LIMIT);
            item.setMsg(item.isMaxChatLimitError() ? error.getMessage()
                    : getApplication().getString(R.string.chat_answer_failed));
        }
        publish();
        if (error == null) ttsSid.postValue(sid);
    }

    private String writeImage(byte[] bytes) {
        File dir = new File(getApplication().getCacheDir(), "image_chat");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File file = new File(dir, newSid() + ".img");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.e(TAG, "write image failed: " + e.getMessage());
            return null;
        }
    }

    private static String newSid() {
        return UUID.randomUUID().toString();
    }

    private AIChatImageUnderstandingListItem find(String sid) {
        if (sid == null) return null;
        for (AIChatImageUnderstandingListItem item : items) {
            if (item.getSid().equals(sid)) return item;
        }
        return null;
    }

    /** Reads the answer with this sid aloud. */
    public synchronized void playTts(String sid) {
        AIChatImageUnderstandingListItem item = find(sid);
        if (item == null || TextUtils.isEmpty(item.getMsg())) return;
        SessionManager.getInstance().stop();
        setPlaying(item);
        SessionManager.getInstance().speak(TAG, item.getMsg(), Locale.getDefault().toLanguageTag());
    }

    private synchronized void setPlaying(AIChatImageUnderstandingListItem playing) {
        for (AIChatImageUnderstandingListItem item : items) {
            item.setPlaying(item == playing);
        }
        playingItem.postValue(playing);
    }

    public void startAsr() {
        if (asrModel == null) {
            asrModel = AppSettings.getInstance().isUseMicrosoftTranslation() ? new AzureAsrModel() : new AsrClient();
            asrModel.setResultListener(asrData::postValue);
            asrModel.setErrorListener(error -> Logger.e(TAG, "ASR error: " + error.getMessage()));
        }
        asrModel.start();
    }

    public void stopAsr() {
        if (asrModel != null && asrModel.isRunning()) {
            asrModel.stop();
        }
    }

    /** Interrupts the answer being read out. */
    public void interruptDevice() {
        SessionManager.getInstance().stop();
    }

    /** Empties the chat and forgets the picture and its conversation. */
    public synchronized void clearChat() {
        client.cancel();
        running = false;
        answerSid = null;
        image = null;
        conversation.clear();
        items.clear();
        publish();
    }

    /** Leaving the screen stops listening and reading out. */
    public void stopAll() {
        stopAsr();
        SessionManager.getInstance().stop();
    }

    @Override
    protected void onCleared() {
        SessionManager.getInstance().removeListener(ttsListener);
        client.cancel();
        if (asrModel != null) asrModel.release();
    }
}
