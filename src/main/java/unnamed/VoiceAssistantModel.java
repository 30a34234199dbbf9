package unnamed;

import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;

import java.util.List;

/**
 * A voice-assistant engine (VoiceAssistantModelImpl: Azure speech, VoiceAssistantModelImpl2:
 * iFlytek ASR with the LLM client, SparkVoiceAssistant: the sparkos voice chat). start binds the
 * record service and listens; answers and questions reach the chat listener, spoken commands the
 * command callback.
 */
public interface VoiceAssistantModel {

    interface ResultCallback<T> {
        void onResult(T result);
    }

    void start();

    void stop();

    void pause();

    void resume();

    void release();

    /** Drops the current answer and starts listening afresh. */
    void interrupt();

    /** Drops the current answer (text and speech) without touching the connection. */
    void markInterrupted();

    /** Stops the engine's own playback. */
    void stopTts();

    void saveChatHistory();

    /** Adds an assistant line (the welcome) and returns its sid. */
    String addUserMessage(String text);

    void setDelayEnabled(boolean enabled);

    /** While set, the engine speaks nothing (a manual playback is running). */
    void setSuppressed(boolean suppressed);

    void setChatListener(ResultCallback<List<AIChatListItem>> listener);

    void setErrorListener(ResultCallback<ErrorMsg> listener);

    void setStateListener(ResultCallback<StateInfo> listener);

    void setMuteListener(ResultCallback<Boolean> listener);

    void setPlayingListener(ResultCallback<String> listener);

    void setCommandCallback(CommandCallback callback);
}
