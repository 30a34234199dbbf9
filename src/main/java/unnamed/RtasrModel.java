package unnamed;

import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;

/**
 * Two-language real-time recognition with translation (free talk): FreeTalkModelImpl,
 * FreeTalkModelImpl2, FreeTalkAsrModel, FreeTalkRtasrModel, OverseasFreeTalkModel, and the
 * segmented recognizer RtasrModelImpl.
 *
 * <p>As in AsrModel, the engines name the same operation differently; each name has a default
 * handing on to the next name of its group, so a call by any name reaches the engine's own
 * member. Callback2 is a Callback, so a lambda given to setResultListener, setVolumeListener or
 * setErrorListener takes the Callback2 form, which reaches engines written against either form.
 */
public interface RtasrModel {

    interface Callback<T> {
        void onResult(T result);
    }

    interface Callback2<T> extends Callback<T> {
    }

    // ---- start a session: language A and its partner language ----
    default void start(String tag, String language, String tranLanguage) {
        startRTASR(tag, language, tranLanguage);
    }

    default void startRTASR(String tag, String language, String tranLanguage) {
        startRecognition(tag, language, tranLanguage);
    }

    default void startRecognition(String tag, String language, String tranLanguage) {
        start(tag, language, tranLanguage, true);
    }

    default void start(String tag, String language, String tranLanguage, boolean isTran) {
        start(tag, language, tranLanguage);
    }

    /** Start without translation. */
    default void start(String tag, String language) {
        start(tag, language, "", false);
    }

    // ---- end the session ----
    default void stopRecognition() {
        stopRTASR();
    }

    default void stopRTASR() {
        cancel();
    }

    default void cancel() {
        stop();
    }

    // ---- end the session and free the engine ----
    default void release() {
        stop();
    }

    default void stop() {
        release();
    }

    default void pause() {
    }

    default void resume() {
    }

    // ---- state ----
    default boolean isRunning() {
        return isRecording();
    }

    default boolean isRecording() {
        return isRecognizing();
    }

    default boolean isRecognizing() {
        return isRunning();
    }

    default boolean isRecordingActive() {
        return isRecording();
    }

    default boolean isSupported() {
        return true;
    }

    default boolean isAvailable() {
        return isSupported();
    }

    default long getElapsed() {
        return 0;
    }

    // ---- listeners ----
    default void setResultListener(Callback2<RTASRData> listener) {
        setResultListener((Callback<RTASRData>) listener);
    }

    default void setResultListener(Callback<RTASRData> listener) {
        setRtasrListener(listener);
    }

    default void setRtasrListener(Callback<RTASRData> listener) {
        setResultListener(asCallback2(listener));
    }

    default void setVolumeListener(Callback2<Double> listener) {
        setVolumeListener((Callback<Double>) listener);
    }

    default void setVolumeListener(Callback<Double> listener) {
        setVolumeListener(asCallback2(listener));
    }

    default void setErrorListener(Callback2<ErrorMsg> listener) {
        setErrorListener((Callback<ErrorMsg>) listener);
    }

    default void setErrorListener(Callback<ErrorMsg> listener) {
        setErrorListener(asCallback2(listener));
    }

    default void setRecordingListener(Callback<Boolean> listener) {
    }

    default void setDurationListener(Callback2<Long> listener) {
    }

    /** Text of each recognised sentence. */
    default void setTextCallback(Callback2<String> listener) {
    }

    // ---- options ----
    default void setAutoStop(boolean autoStop) {
    }

    default void setEnabled(boolean enabled) {
    }

    default void setOutputPath(String path) {
    }

    default void setDebugEnabled(boolean enabled) {
    }

    default void setUseExternalAudio(boolean useExternalAudio) {
    }

    default void feedAudio(byte[] data) {
    }

    /** The same listener in the Callback2 form. */
    static <T> Callback2<T> asCallback2(Callback<T> listener) {
        if (listener == null || listener instanceof Callback2) {
            return (Callback2<T>) listener;
        }
        return listener::onResult;
    }
}
