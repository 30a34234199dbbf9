/*
 * Maps the CardRecorder operations onto one RecordCardModel, forwarding each call to the matching
 * model method. The constructor hooks the inherited state, PCM and duration callbacks into the
 * model, so the model's events reach the base class's handlers.
 */
package unnamed;

import com.selviro.ai.data.RecordPartListItem;

import java.util.List;

/**
 * Card recorder for "type one" devices, over the device's RecordDevice (RecordCardModel: the
 * device's PCM is recognised and kept).
 */
public class TypeOneCardRecorder extends CardRecorder {

    /**
     * The field is public, so callers can use the model directly.
     */
    public final RecordCardModel model = new RecordCardModel();

    public TypeOneCardRecorder() {
        model.setStateCallback(modelListener);
        model.setPcmDataCallback(modelPcm);
        model.setDurationCallback(modelDuration);
    }

    @Override
    public void setLang(String lang) {
        // The base class sees the new language before the model does.
        super.setLang(lang);
        model.setLanguage(lang);
    }

    @Override
    public boolean isAvailable() {
        return model.isDeviceAvailable();
    }

    @Override
    public void start() {
        model.startRecording();
    }

    @Override
    public void pause() {
        model.pauseRecording();
    }

    @Override
    public void resume() {
        model.resumeRecording();
    }

    @Override
    public void stop() {
        // As the device's own stop event (2): a paused recording ends too.
        model.deviceEventListener.onEvent(2);
    }

    @Override
    public boolean isRecording() {
        return model.isRecording();
    }

    @Override
    public boolean isPaused() {
        return model.isPaused();
    }

    @Override
    public long getDuration() {
        return model.getElapsedTime();
    }

    @Override
    public List<RecordPartListItem> getListData() {
        return model.getPartList();
    }

    @Override
    public String getTextData() {
        return model.getFullText();
    }

    @Override
    public void saveToFile(PathCallback callback) {
        // Hands back the model's raw temporary file path as it is.
        model.getTempFile(callback::onResult);
    }

    @Override
    public void exportToFile(PathCallback callback) {
        // Closes the temporary file before converting it. The caller gets the path returned by
        // pcmToWav, not the raw one.
        model.closeAndGetTempFile(path -> callback.onResult(pcmToWav(path)));
    }

    @Override
    public void discard() {
        model.cleanTempFile();
    }

    @Override
    public void release() {
        super.release();
        model.release();
    }
}
