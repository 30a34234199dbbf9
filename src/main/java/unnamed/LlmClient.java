package unnamed;

import com.selviro.ai.data.ChatGptMessages;
import com.selviro.ai.data.ErrorMsg;

import java.util.List;

/**
 * Chat-completions client of the AI chat, call and voice-assistant models. send posts the
 * conversation and the reply comes back to the response listener as Reply objects: state 0 when
 * the reply starts, 1 with the text so far while it streams, 2 with the whole text at the end.
 * Errors go to the error listener. cancel abandons the reply in progress.
 */
public interface LlmClient {

    void send(List<ChatGptMessages> messages);

    void cancel();

    void setResponseListener(Listener<Reply> listener);

    void setErrorListener(Listener<ErrorMsg> listener);

    interface Listener<T> {
        void onResult(T data);
    }

    /** A state of the reply: 0 started, 1 streaming (text so far), 2 finished (whole text). */
    final class Reply {
        private final int state;
        private final String text;

        public Reply(int state, String text) {
            this.state = state;
            this.text = text;
        }

        public int getState() {
            return state;
        }

        public String getText() {
            return text;
        }
    }
}
