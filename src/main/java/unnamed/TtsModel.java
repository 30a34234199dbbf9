package unnamed;

import com.selviro.ai.data.TTSRequest;

/**
 * A text-to-speech engine (TtsWebSocketClient: the speech cloud's /v2/tts; TtsModelImpl: the
 * Microsoft Speech SDK). play starts a request at once, enqueue plays requests one after another.
 * Listeners get the start, each PCM chunk (16 kHz, 16-bit mono) and the end of every request,
 * under the request's tag.
 */
public interface TtsModel {

    void play(TTSRequest request);

    void enqueue(TTSRequest request);

    void stop();

    boolean isPlaying();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void release();

    interface Listener {
        void onPlayStart(String tag);

        void onPlayEnd(String tag);

        void onAudio(String tag, byte[] audio);
    }
}
