/*
 * Adapts CardRecorder's recording calls to a CardRecordModelImpl: each control and query method
 * passes straight to the model, and the constructor registers the inherited listeners with it so
 * the model's state, PCM and duration reports come back to this recorder. setLang updates both the
 * inherited language and the model's. The two file methods differ: saveToFile hands over the
 * model's getAudioFile2 path as it is, while exportToFile passes getAudioFile's path through
 * pcmToWav first.
 */
package unnamed;

import com.selviro.ai.data.RecordPartListItem;

import java.util.List;

/**
 * Card recorder over the device's RecordEngine (CardRecordModelImpl: the device's encoded audio is
 * decoded with AudioTool, recognised and kept as PCM).
 */
public class DefaultCardRecorder extends CardRecorder {

    public final CardRecordModelImpl model = new CardRecordModelImpl();

    public DefaultCardRecorder() {
        // The callbacks are registered in the constructor, so they are in place before any start
        // call can reach the model.
        model.setStateCallback(modelListener);
        model.setPcmCallback(modelPcm);
        model.setDurationCallback(modelDuration);
    }

    @Override
    public void setLang(String lang) {
        super.setLang(lang);
        model.setLanguage(lang);
    }

    @Override
    public boolean isAvailable() {
        return model.isReady();
    }

    @Override
    public void start() {
        model.startAsr();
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
        model.stopAsr();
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
        return model.getDuration();
    }

    @Override
    public List<RecordPartListItem> getListData() {
        return model.getRecordParts();
    }

    @Override
    public String getTextData() {
        return model.getFullText();
    }

    @Override
    public void saveToFile(PathCallback callback) {
        model.getAudioFile2(callback::onResult);
    }

    @Override
    public void exportToFile(PathCallback callback) {
        // The caller receives pcmToWav's result, not the path the model reported.
        model.getAudioFile(path -> callback.onResult(pcmToWav(path)));
    }

    @Override
    public void discard() {
        model.deleteTempFile();
    }

    @Override
    public void release() {
        super.release();
        model.release();
    }
}
