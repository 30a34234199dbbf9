/*
 * Turns recorder events into model actions. Each audio chunk is copied and queued on the model's
 * single-thread executor as a middle frame, and a stop in recording while the model is listening
 * stops the whole model.
 */
package unnamed;

import com.selviro.ai.data.StateInfo;
import com.selviro.ai.service.AiCallRecordService;

/**
 * 录音状态回调：拾音事件。
 */
public class RecordCallback implements AiCallRecordService.RecordListener {
    private final RecordServiceConnection connection;

    public RecordCallback(final RecordServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onAudioData(byte[] data, int length) {
        if (data == null || length <= 0) return;
        if (!VoiceAssistantModelImpl2.isAsrActive(connection.model)) return;
        int len = length;
        // The frame is sent later on the executor thread, so it gets its own copy of the first
        // length bytes instead of holding the caller's array.
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        if (VoiceAssistantModelImpl2.getExecutor(connection.model) != null
                && !VoiceAssistantModelImpl2.getExecutor(connection.model).isShutdown()) {
            VoiceAssistantModelImpl2.getExecutor(connection.model).execute(
                    () -> VoiceAssistantModelImpl2.dispatchAudioFrame(connection.model, copy, len, 1));
        }
    }

    @Override
    public void onRecordingStateChanged(boolean recording, boolean hasVoice) {
        // Voice activity is forwarded on every state change. Only a change to not recording while
        // still listening also reports STOPPED and calls stop, which reports STOPPED a second
        // time.
        VoiceAssistantModelImpl2.dispatchVoiceActivity(connection.model, hasVoice);
        if (!recording && VoiceAssistantModelImpl2.isListening(connection.model)) {
            VoiceAssistantModelImpl2.dispatchState(connection.model, new StateInfo(RecognitionState.STOPPED));
            connection.model.stop();
        }
    }

    @Override
    public void onVolume(double peakAmplitude) {
        // ignore
    }
}
