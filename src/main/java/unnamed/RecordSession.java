package unnamed;

import com.selviro.ai.service.CardRecordService;

/**
 * The card recorder's background recording (CardRecordService) as other screens see it: they may
 * pause and resume it, or close it, which ends the service (saving what was recorded).
 */
public class RecordSession {

    private final CardRecordService service;

    public RecordSession(CardRecordService service) {
        this.service = service;
    }

    public void pause() {
        CardRecorder recorder = service.recorder;
        if (recorder != null && recorder.isRecording() && !recorder.isPaused()) {
            recorder.pause();
        }
    }

    public void resume() {
        CardRecorder recorder = service.recorder;
        if (recorder != null && recorder.isRecording() && recorder.isPaused()) {
            recorder.resume();
        }
    }

    public void close() {
        service.stopSelf();
    }
}
