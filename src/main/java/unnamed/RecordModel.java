package unnamed;

import com.selviro.ai.data.RecordPartListItem;

import java.util.Collections;
import java.util.List;

/**
 * A card-recorder recording model: it takes the device's audio, keeps it in a temporary PCM file,
 * counts the recorded time and, where it has a recogniser, collects the recognised parts.
 * Implemented by CardRecordModelImpl (Bluetrum device audio, decoded and recognised),
 * CardRecordModelImpl2 (Bluetrum device audio, decoded only) and RecordCardModel (RecordDevice
 * PCM, recognised). The three were written against different forms of this interface, so the
 * members that only some of them have answer "nothing" by default; callers use the concrete type
 * they made (see DefaultCardRecorder and TypeOneCardRecorder).
 */
public interface RecordModel {

    interface ResultCallback<T> {
        void onResult(T result);
    }

    /** Decoded 16-bit PCM, length samples. */
    interface PcmCallback {
        void onPcmData(short[] data, int length);
    }

    /** Lifecycle of a recording as the model sees it. */
    interface RecordListener {
        default void onStart() {
        }

        default void onPause() {
        }

        default void onResume() {
        }

        default void onStop() {
        }

        /** Recording was asked for before a language was set. */
        default void onLanguageMissing() {
        }
    }

    // Members all three have.

    void release();

    boolean isRecording();

    boolean isPaused();

    void pauseRecording();

    void setLanguage(String language);

    void setDurationCallback(ResultCallback<Long> callback);

    // Members of CardRecordModelImpl and RecordCardModel.

    default void resumeRecording() {
    }

    default String getLanguage() {
        return null;
    }

    default String getFullText() {
        return "";
    }

    default void setStateCallback(RecordListener listener) {
    }

    // Members of CardRecordModelImpl and CardRecordModelImpl2.

    default long getDuration() {
        return 0;
    }

    default List<RecordPartListItem> getRecordParts() {
        return Collections.emptyList();
    }

    // CardRecordModelImpl.

    default boolean isReady() {
        return false;
    }

    default void startAsr() {
    }

    default void finishAsr() {
    }

    default void stopAsr() {
    }

    default void cancelAsr() {
    }

    default void setPcmCallback(PcmCallback callback) {
    }

    default void checkAvailability(ResultCallback<Boolean> callback) {
    }

    /** Closes the PCM file, then answers its path (null when there is none). */
    default void getAudioFile(ResultCallback<String> callback) {
    }

    /** Answers the PCM file's path and keeps writing to it. */
    default void getAudioFile2(ResultCallback<String> callback) {
    }

    default void deleteTempFile() {
    }

    // CardRecordModelImpl2.

    default String getTitle() {
        return "";
    }

    default String getSubtitle() {
        return "";
    }

    default boolean isAvailable() {
        return false;
    }

    default void start() {
    }

    default void stop() {
    }

    default void suspendEngine() {
    }

    default void resumeIfPaused() {
    }

    default void resumeEngine() {
    }

    default void queryRecordFile(ResultCallback<String> callback) {
    }

    default void fetchRecordFile(ResultCallback<String> callback) {
    }

    default void setListener(RecordListener listener) {
    }

    default void setDataCallback(PcmCallback callback) {
    }

    default void queryReady(ResultCallback<Boolean> callback) {
    }

    // Members of CardRecordModelImpl2 and RecordCardModel.

    default void cleanTempFile() {
    }

    // RecordCardModel.

    default void setPcmDataCallback(PcmCallback callback) {
    }

    default void setDeviceStatusCallback(ResultCallback<Boolean> callback) {
    }

    default void startRecording() {
    }

    default boolean isDeviceAvailable() {
        return false;
    }

    default long getElapsedTime() {
        return 0;
    }

    default void stopDevice() {
    }

    default void disableDevice() {
    }

    default void enableDevice() {
    }

    default void getTempFile(ResultCallback<String> callback) {
    }

    default void closeAndGetTempFile(ResultCallback<String> callback) {
    }

    default List<RecordPartListItem> getPartList() {
        return Collections.emptyList();
    }
}
