package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.data.RTASRData;

import java.util.List;

/**
 * View model of the face-to-face screen: the conversation of ConvTranslationViewModel (one side
 * talks at a time, each sentence recognised and translated), shown on two halves. The records are
 * the conversation's rows; getTranslateState carries the latest engine result; the engine is made
 * when the first turn starts and freed with the screen.
 */
public class ConvFtfViewModel extends ConvTranslationViewModel {

    private final MutableLiveData<RTASRData> translateState = new MutableLiveData<>();

    public LiveData<List<ChatListItem>> getRecords() {
        return getChatList();
    }

    public LiveData<RTASRData> getTranslateState() {
        return translateState;
    }

    public void stopRecording() {
        stopAsr();
    }

    public void clearRecords() {
        clearMessages();
    }

    /** Hands the current records to the observers again. */
    public void refresh() {
        publish();
    }

    @Override
    void onResult(RTASRData data) {
        translateState.setValue(data);
        super.onResult(data);
    }
}
