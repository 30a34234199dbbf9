package unnamed;

import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;

import java.util.List;

/**
 * An AI voice-call engine (AiChatCallModelImpl: iFlytek ASR with the LLM client and TTS,
 * AiChatCallModelImpl2: Azure speech with the chat-completions client, SparkChatCallModel: the
 * sparkos voice chat). start binds the record service and talks until stop; each spoken turn and
 * its answer reach the chat listener, the answer is played.
 */
public interface AiCallModel {

    interface Callback2<T> {
        void onResult(T result);
    }

    void start();

    void stop();

    /** Stops taking in speech (the microphone is paused or muted) until resume. */
    void pause();

    void resume();

    void release();

    /** Appends this call's lines to the stored chat history. */
    void saveCache();

    void setChatListener(Callback2<List<AIChatListItem>> callback);

    void setMuteListener(Callback2<Boolean> callback);

    void setErrorListener(Callback2<ErrorMsg> callback);

    void setStateListener(Callback2<StateInfo> callback);
}
