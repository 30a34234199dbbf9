/*
 * Receives recorder events for AsrClient. Start and stop toggle capturing and volume is ignored.
 * Each audio chunk is copied and queued on the client's executor, where bufferAndSend treats it as
 * a continuation.
 */
package unnamed;

public class AsrRecorderCallback implements AudioRecorder.RecordListener {

    public final AsrClient client;

    public AsrRecorderCallback(final AsrClient asrClient) {
        client = asrClient;
    }

    @Override
    public void onVolume(double v) {
    }

    @Override
    public void onStart() {
        AsrClient.setCapturing(client, true);
        Logger.d("ASRModelImplIfApi", "Audio recording started");
    }

    @Override
    public void onData(byte[] data, int size) {
        // Chunks are dropped while the client is not running and when they are null or empty.
        if (!AsrClient.isRunning(client) || data == null || size <= 0) {
            return;
        }
        // The copy gives the queued task its own bytes, unaffected by later changes to the array
        // passed in.
        byte[] audioData = new byte[size];
        System.arraycopy(data, 0, audioData, 0, size);
        AsrClient.getExecutor(client).execute(() -> AsrClient.dispatchAudio(client, audioData, size, AsrClient.STATUS_CONTINUE));
    }

    @Override
    public void onStop() {
        AsrClient.setCapturing(client, false);
        Logger.d("ASRModelImplIfApi", "Audio recording ended");
    }
}
