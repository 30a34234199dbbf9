/*
 * Receives recording-service callbacks and forwards them to the assistant reached through the
 * connection. Mute changes go to the mute listener, and a recording stop while the assistant is
 * active stops the assistant. Captured audio is queued on the single audio thread for framing, and
 * is dropped while unconnected, inactive, empty or muted.
 */
package unnamed;

import com.selviro.ai.service.AiCallRecordService;

public class SparkRecordListener implements AiCallRecordService.RecordListener {
    public final SparkRecordConnection connection;

    public SparkRecordListener(final SparkRecordConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onVolume(double db) {

    }

    @Override
    public void onRecordingChanged(boolean isRecording, boolean isMuted) {
        connection.owner.notifyMuteListener(isMuted);
        if (!isRecording && connection.owner.active) {
            connection.owner.stop();
        }
    }

    @Override
    public void onAudioData(byte[] audio, int len) {
        if (!connection.owner.connected || !connection.owner.active || audio == null || len <= 0 || connection.owner.isRecordMuted()) return;
        connection.owner.audioExecutor.execute(() -> connection.owner.feedAudio(audio, len));
    }
}
