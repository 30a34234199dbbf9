/*
 * Receives recording-service events and forwards them to the model through its RecordConnection.
 * Volume readings go to the volume callback, and recording start and stop open and close the PCM
 * cache file. Each audio buffer is copied, queued on the model's executor as a continuing frame,
 * and appended to the PCM file.
 */
package unnamed;

import com.selviro.ai.service.AudioRecordService;

class RecordStateCallback implements AudioRecordService.RecordStateListener {
    private final RecordConnection connection;
    public RecordStateCallback(RecordConnection connection) {
        this.connection =connection;
    }

        @Override
        public void onVolumeChanged(double db) {
            if (connection.model.volumeCallback != null) {
                connection.model.volumeCallback.onResult(db);
            }
        }

        @Override
        public void onRecordingStateChanged(boolean isRecording) {
            if (isRecording) {
                connection.model.openPcmOutputStream();
                return;
            }
            connection.model.closePcmOutputStream();
        }

        @Override
        public void onAudioData(byte[] buffer, int size) {
            // Audio during a pause or outside a session is neither sent nor written to the file.
            if (!connection.model.running || connection.model.paused) {
                return;
            }
            // Copied because the send runs later on the executor while the service may reuse
            // buffer after this returns.
            byte[] data = new byte[size];
            System.arraycopy(buffer, 0, data, 0, size);
            if (connection.model.executor == null || connection.model.executor.isShutdown()) {
                return;
            }
            // 发送音频帧，添加状态参数
            connection.model.executor.execute(() ->
                    connection.model.sendAudioFrame(data, size, 1));
            // The file write uses the original buffer synchronously, before this callback returns.
            connection.model.writePcmData(buffer, 0, size);
        }
    }
