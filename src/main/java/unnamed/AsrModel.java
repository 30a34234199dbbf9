package unnamed;

import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;

/**
 * Real-time recognition (and translation) engine: AzureRtasrModel, RtasrApiModelImpl,
 * RtasrModelImpl2, OverseasRtasrModel and MsAstRtasrModel.
 *
 * <p>The engines name the same operation differently (start/startRecognition,
 * cancel/stopRecognition/stopRecording, ...). Each group of names is declared here, each name with a
 * default that hands on to the next name of its group, so a call by any name reaches the one the
 * engine implements. Groups every engine implements form a ring; the others end in a default that
 * does nothing (or answers false/0). pause and resume are implemented by every engine.
 */
public interface AsrModel {

    /** Result callback of the engines. */
    interface Callback2<T> {
        void onResult(T result);
    }

    // ---- start with translation: start ↔ startRecognition ----
    default void start(String tag, String language, String tranLanguage, boolean isTran) {
        startRecognition(tag, language, tranLanguage, isTran);
    }

    default void startRecognition(String tag, String language, String tranLanguage, boolean isTran) {
        start(tag, language, tranLanguage, isTran);
    }

    // ---- start without translation ----
    default void startWithLanguage(String tag, String language) {
        start(tag, language);
    }

    default void start(String tag, String language) {
        startRecognitionWithoutTranslation(tag, language);
    }

    default void startRecognitionWithoutTranslation(String tag, String language) {
        startRecognitionWithTag(tag, language);
    }

    default void startRecognitionWithTag(String tag, String language) {
        startSimple(tag, language);
    }

    default void startSimple(String tag, String language) {
        startWithLanguage(tag, language);
    }

    // ---- end the session (the engine stays usable) ----
    default void stopRecognition() {
        cancel();
    }

    default void cancel() {
        stopRecording();
    }

    default void stopRecording() {
        stopRecognition();
    }

    // ---- end the session and free the engine (stop only ends the session) ----
    default void release() {
        stop();
    }

    default void stop() {
        stopRecognition();
    }

    void pause();

    void resume();

    // ---- state ----
    default boolean isRunning() {
        return isRunningState();
    }

    default boolean isRunningState() {
        return isRecognizing();
    }

    default boolean isRecognizing() {
        return isRunning();
    }

    /** Whether the bound recording service is recording. */
    default boolean isRecording() {
        return isServiceRecording();
    }

    default boolean isServiceRecording() {
        return isAudioServiceRecording();
    }

    default boolean isAudioServiceRecording() {
        return isRecordServiceRecording();
    }

    default boolean isRecordServiceRecording() {
        return isRecording();
    }

    default boolean isPaused() {
        return isPausedState();
    }

    default boolean isPausedState() {
        return isRecordingPaused();
    }

    default boolean isRecordingPaused() {
        return isPaused();
    }

    /** Recording time of the session in milliseconds. */
    default long getElapsedMillis() {
        return getDuration();
    }

    default long getDuration() {
        return getTotalDuration();
    }

    default long getTotalDuration() {
        return getElapsedTime();
    }

    default long getElapsedTime() {
        return getElapsedMillis();
    }

    // ---- listeners ----
    default void setResultListener(Callback2<RTASRData> listener) {
        setResultCallback(listener);
    }

    default void setResultCallback(Callback2<RTASRData> listener) {
        setResultListener(listener);
    }

    default void setErrorListener(Callback2<ErrorMsg> listener) {
        setErrorCallback(listener);
    }

    default void setErrorCallback(Callback2<ErrorMsg> listener) {
        setErrorListener(listener);
    }

    default void setDurationListener(Callback2<Long> listener) {
        setDurationCallback(listener);
    }

    default void setDurationCallback(Callback2<Long> listener) {
        setDurationListener(listener);
    }

    default void setVolumeListener(Callback2<Double> listener) {
        setVolumeCallback(listener);
    }

    default void setVolumeCallback(Callback2<Double> listener) {
        setDbListener(listener);
    }

    default void setDbListener(Callback2<Double> listener) {
        setVolumeListener(listener);
    }

    // ---- external audio (audio from a device instead of the microphone) ----
    default void writeAudio(byte[] data) {
        feedAudio(data);
    }

    default void feedAudio(byte[] data) {
        feedExternalAudio(data);
    }

    default void feedExternalAudio(byte[] data) {
        writeAudioData(data);
    }

    default void writeAudioData(byte[] data) {
        feedAudioData(data);
    }

    default void feedAudioData(byte[] data) {
        feedAudio(data);
    }

    default void setUseExternalAudio(boolean useExternalAudio) {
        setExternalAudio(useExternalAudio);
    }

    default void setExternalAudio(boolean useExternalAudio) {
        setUseExternalAudioData(useExternalAudio);
    }

    default void setUseExternalAudioData(boolean useExternalAudio) {
        setUseExternalAudio(useExternalAudio);
    }

    // ---- recorded audio ----
    default void setPcmPath(String path) {
        setCachePath(path);
    }

    default void setCachePath(String path) {
        setPcmFilePath(path);
    }

    default void setPcmFilePath(String path) {
        setPcmPath(path);
    }

    /** Converts the session's PCM file to AAC and reports the file path. */
    default void saveAsAac(Callback2<String> callback) {
        convertPcmToAac(callback);
    }

    default void convertPcmToAac(Callback2<String> callback) {
        exportAac(callback);
    }

    default void exportAac(Callback2<String> callback) {
        exportAudioFile(callback);
    }

    default void exportAudioFile(Callback2<String> callback) {
        saveAsAac(callback);
    }

    // ---- options only some engines have (others ignore them) ----
    /** Speaker roles in the results. */
    default void setRoleEnabled(boolean enable) {
        setSpeakerDiarization(enable);
    }

    default void setSpeakerDiarization(boolean enable) {
        setDiarizationEnabled(enable);
    }

    default void setDiarizationEnabled(boolean enable) {
        setVoiceSeparation(enable);
    }

    default void setVoiceSeparation(boolean enable) {
    }

    default boolean isSpeakerSeparationSupported() {
        return isSeparationSupported();
    }

    default boolean isSeparationSupported() {
        return false;
    }

    /** Intermediate (partial) results. */
    default void setPartialResultEnabled(boolean enable) {
        setStreamingEnabled(enable);
    }

    default void setStreamingEnabled(boolean enable) {
    }

    default void setVadEnabled(boolean enable) {
        setEnableVad(enable);
    }

    default void setEnableVad(boolean enable) {
    }

    default void setNoiseSuppression(boolean enable) {
        setEnableNoiseSuppression(enable);
    }

    default void setEnableNoiseSuppression(boolean enable) {
    }

    default void setEchoCancellation(boolean enable) {
    }

    default void setPunctuationEnabled(boolean enable) {
    }

    default void setDebugEnabled(boolean enable) {
    }

    default void setSaveRecording(boolean enable) {
    }

    default void setAutoPlay(boolean autoPlay) {
    }

    default void setEnableTranslate(boolean enable) {
    }

    default boolean isCustomAudioSupported() {
        return false;
    }

    default boolean isLocalRecognitionSupported() {
        return false;
    }

    default boolean isSupported() {
        return false;
    }
}
