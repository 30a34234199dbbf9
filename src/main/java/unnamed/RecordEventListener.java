/*
 * Feeds recording-service callbacks into the owning SparkChatCallModel: mute changes are
 * forwarded, an ended recording stops a running model, and audio chunks are queued for upload.
 */
package unnamed;

import com.selviro.ai.service.AiCallRecordService;

public class RecordEventListener implements AiCallRecordService.RecordListener {

    final SparkChatRecordConnection connection;

    public RecordEventListener(final SparkChatRecordConnection connection){
        this.connection = connection;
    }

    @Override
    public void onLevel(double db) {
        // 不处理音量回调
    }

    @Override
    public void onRecordState(boolean isRecording, boolean isMuted) {
        connection.owner.postMuted(isMuted);

        if (!isRecording && connection.owner.isRunning()) {
            connection.owner.stop();
        }
    }

    @Override
    public void onAudioData(byte[] data, int size) {
        if (!connection.owner.isConnected() || !connection.owner.isRunning()
                || data == null || size <= 0) return;

        // 录音服务暂停时跳过上传
        if (connection.owner.isRecordActive()) return;
        // Queued on the model's single-thread send executor, so chunks go out in arrival order and
        // the pacing sleep in sendFrame never blocks this callback.
        connection.owner.getSendExecutor().execute(() -> connection.owner.sendAudioFrames(data, size));
    }
}
