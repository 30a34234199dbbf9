/*
 * Captures PCM audio with an AudioRecord on a single worker thread and streams each read to a
 * RecordListener as little-endian bytes plus a decibel level. startRecording sets the volatile
 * recording flag and queues a task on the executor. That task takes audio focus through
 * AudioFocusHelper, starts the recorder and loops reading until stopRecording clears the flag or a
 * read returns an error code. Its finally block stops and releases the recorder, gives focus back
 * and calls onStop. Settings from setConfig or setAudioSource are read only when the worker
 * creates the AudioRecord, so they must be set before startRecording.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecorder {
    public static final String TAG = "AudioRecordUtil";
    public int sampleRate = 16000;
    public int channelConfig = AudioFormat.CHANNEL_IN_DEFAULT;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int audioSource = MediaRecorder.AudioSource.MIC;
    public AudioRecord audioRecord;
    /**
     * Filled from AudioRecord.getMinBufferSize for the default rate, channel and encoding at
     * construction, and replaced by setConfig; startRecording also uses it as the number of shorts
     * in its read buffer.
     */
    public int bufferSize;
    /**
     * Volatile so that a write from stopRecording on another thread is seen by the worker at its
     * next loop check.
     */
    public volatile boolean recording;
    /**
     * Bumped under the object's lock on each start; a finishing worker clears recording only if
     * its number is still the latest, so an older session ending cannot switch off a newer one.
     */
    private int session;
    public ExecutorService executor;
    public RecordListener listener;

    public AudioRecorder() {
        initExecutor();
    }

    @SuppressLint("MissingPermission")
    public void initRecord() {
        // An existing recorder is kept, and the worker in startRecording reuses it instead of
        // building its own.
        if (audioRecord == null) {
            audioRecord = new AudioRecord(audioSource, sampleRate,
                    channelConfig, audioFormat, bufferSize);
        }
    }

    public int getAudioSessionId() {
        AudioRecord record = audioRecord;
        return record == null ? 0 : record.getAudioSessionId();
    }

    @SuppressLint("MissingPermission")
    public final void initExecutor() {
        executor = Executors.newSingleThreadExecutor();
        // Runs from the constructor before any setConfig call, so it always reflects the field
        // defaults of 16000 Hz, default channel and 16-bit PCM.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, audioFormat);
    }

    public void setConfig(int audioSource, int sampleRate, int channel, int encodingBit, int bufferSize) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channel;
        this.audioFormat = encodingBit;
        this.bufferSize = bufferSize;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public final byte[] shortsToBytes(short[] shortArray) {
        if (shortArray == null) {
            throw new IllegalArgumentException("shortArray should not be null");
        }
        // Two bytes per sample, low byte first: 0x1234 becomes 0x34, 0x12, and -2 (0xFFFE) becomes
        // 0xFE, 0xFF.
        byte[] bytes = new byte[shortArray.length * 2];
        for (int i = 0; i < shortArray.length; i++) {
            short val = shortArray[i];
            // 按小端序（小字节序在前，高字节序在后）
            bytes[i * 2] = (byte) (val & 0xFF);        // 低字节
            bytes[i * 2 + 1] = (byte) ((val >> 8) & 0xFF);      // 高字节
        }
        return bytes;
    }

    @SuppressLint("MissingPermission")
    public synchronized void startRecording() {
        // A second start while a session is live is ignored; because the method is synchronized,
        // the check, the flag set and the session bump happen as one step.
        if (recording) return;
        AudioFocusHelper.prepare(AppContextProvider.getContext());
        recording = true;
        final int mySession = ++session;
        executor.execute(() -> {
            final boolean hasAudioFocus = AudioFocusHelper.getInstance().requestFocus();
            // stopRecording may have run while the task waited in the queue or for focus; then
            // nothing is started and any focus gained is handed back.
            if (!recording) {
                if (hasAudioFocus) {
                    AudioFocusHelper.getInstance().abandonFocus();
                }
                return;

            }
            if (audioRecord == null) {
                audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            }
            if (hasAudioFocus) {
                AudioFocusHelper.getInstance().bindAudioRecord(audioRecord);
            }
            // If start throws, the recorder is released and nulled so the next session builds a
            // fresh one.
            try {
                audioRecord.startRecording();
            } catch (Exception e) {
                Logger.e(TAG, "startRecording failed: " + e.getMessage());
                recording = false;
                if (audioRecord != null) {
                    try {
                        audioRecord.release();
                    } catch (Exception ex) {
                        Logger.d(TAG, "release error after startRecording failed");
                    }
                    audioRecord = null;
                }
                if (hasAudioFocus) {
                    AudioFocusHelper.getInstance().abandonFocus();
                }
                return;
            }

            short[] buffer = new short[bufferSize];
            try {

                if (listener != null) {
                    listener.onStart();
                }
                while (recording && audioRecord != null) {
                    // Non-positive results are logged; zero reads again while recording stays set,
                    // error codes end the session.
                    int readSize = audioRecord.read(buffer, 0, bufferSize);
                    if (readSize > 0) {
                        // mean power of the samples read, in decibels
                        long sum = 0L;
                        for (int i = 0; i < readSize; i++) {
                            sum += buffer[i] * buffer[i];
                        }
                        // Mean of squared samples: reads of 100 and -100 give sum 20000, mean
                        // 10000, and 10·log10 gives 40 dB; an all-zero read gives negative
                        // infinity. Each square of a 16-bit sample fits in an int, and the running
                        // sum is a long.
                        double amplitude = (double) sum / readSize;
                        double dbValue = 10 * Math.log10(amplitude);

                        if (listener != null) {
                            // The whole buffer is converted, so only the first readSize*2 bytes of
                            // the array belong to this read.
                            listener.onData(shortsToBytes(buffer), readSize * 2);
                            listener.onVolume(dbValue);
                        }
                    } else {
                        Logger.e(TAG, "AudioRecord read failed: " + readSize);
                        if (readSize < 0) {
                            break;
                        }
                    }
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "Recording loop failed: " + e.getMessage());
            } finally {
                // Locked so that the session comparison cannot interleave with startRecording
                // bumping the counter.
                synchronized (AudioRecorder.this) {
                    if (session == mySession) {
                        recording = false;
                    }
                }
                try {
                    if (audioRecord != null) {
                        audioRecord.stop();
                        audioRecord.release();
                    }
                } catch (IllegalStateException e) {
                    Logger.d(TAG, "release error");
                }
                // Nulled even when stop or release threw, so a later start always creates a new
                // recorder.
                audioRecord = null;
                if (hasAudioFocus) {
                    AudioFocusHelper.getInstance().abandonFocus();
                }
                if (listener != null) {
                    listener.onStop();
                }
            }
        });
    }

    public void stopRecording() {
        this.recording = false;
    }

    public interface RecordListener {
        void onStart();

        void onVolume(double db); // db

        void onData(byte[] data, int size);

        void onStop();
    }
}
