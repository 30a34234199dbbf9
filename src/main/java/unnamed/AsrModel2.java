package unnamed;

import com.selviro.ai.data.ASRData;
import com.selviro.ai.data.ErrorMsg;

/**
 * One-shot speech recognition (dictation): AsrClient (iFlytek API) and AzureAsrModel (Microsoft
 * Speech). Results are ASRData: type 0 partial, 1 final text, 2 end of the utterance.
 *
 * <p>Listener is an AsrCallback; a lambda given to setResultListener/setErrorListener takes the
 * Listener form, which reaches engines written against either form. Synonyms (start/startAutoDetect,
 * start(lang)/startWithLanguage, isRecording/isCapturing) hand on to each other.
 */
public interface AsrModel2 {

    interface AsrCallback<T> {
        void onResult(T result);
    }

    interface Listener<T> extends AsrCallback<T> {
    }

    /** Start with the language detected automatically among the candidate languages. */
    default void start() {
        startAutoDetect();
    }

    default void startAutoDetect() {
        start();
    }

    default void start(String language) {
        startWithLanguage(language);
    }

    default void startWithLanguage(String language) {
        start(language);
    }

    void stop();

    void release();

    boolean isRunning();

    /** Whether the microphone is being captured. */
    default boolean isRecording() {
        return isCapturing();
    }

    default boolean isCapturing() {
        return isRecording();
    }

    default void setResultListener(Listener<ASRData> listener) {
        setResultListener((AsrCallback<ASRData>) listener);
    }

    default void setResultListener(AsrCallback<ASRData> listener) {
        setResultListener(asListener(listener));
    }

    default void setErrorListener(Listener<ErrorMsg> listener) {
        setErrorListener((AsrCallback<ErrorMsg>) listener);
    }

    default void setErrorListener(AsrCallback<ErrorMsg> listener) {
        setErrorListener(asListener(listener));
    }

    /** The same callback in the Listener form. */
    static <T> Listener<T> asListener(AsrCallback<T> callback) {
        if (callback == null || callback instanceof Listener) {
            return (Listener<T>) callback;
        }
        return callback::onResult;
    }
}
