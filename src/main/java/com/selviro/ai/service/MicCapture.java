/*
 * Wraps one AudioRecord and one reader thread behind start, stop and a pause flag, plus static
 * helpers the recording services use for their notification channel and foreground state. start
 * opens the microphone and spawns the loop, which reads frames until running goes false and passes
 * copies to the sink on the reader thread. stop clears running, waits briefly for the thread, then
 * stops and releases the recorder. start and stop are synchronized, while running and paused are
 * volatile so the loop sees changes without the lock.
 */
package com.selviro.ai.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.Arrays;

import unnamed.Logger;

/**
 * Microphone capture shared by AudioRecordService and AiCallRecordService: 16 kHz mono 16-bit PCM
 * read with AudioRecord on its own thread in 40 ms frames (1280 bytes), each handed to the sink
 * as a fresh array of the bytes read, with its level in dB. While paused, frames are read but not
 * handed on.
 */
final class MicCapture {
    static final String TAG = "MicCapture";
    static final int SAMPLE_RATE = 16000;
    /**
     * 640 16-bit samples, which at 16000 Hz is 40 ms.
     */
    static final int FRAME_BYTES = 1280;

    interface Sink {
        void onFrame(byte[] data, int size, double db);
    }

    private final Sink sink;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;

    MicCapture(Sink sink) {
        this.sink = sink;
    }

    /** Creates the recording services' notification channel: low importance, no sound. */
    static void createChannel(Service service, String channelId, CharSequence name) {
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
    }

    /** Keeps a recording service in the foreground (as a microphone service from Android 10). */
    static void startForeground(Service service, String tag, int notificationId, Notification notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the microphone type is passed explicitly; a failure in either
                // branch is only logged, and the caller is not told.
                service.startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                service.startForeground(notificationId, notification);
            }
        } catch (RuntimeException e) {
            Logger.e(tag, "startForeground failed: " + e.getMessage());
        }
    }

    /** Starts capturing; false when the microphone can't be opened. */
    @SuppressLint("MissingPermission")
    synchronized boolean start() {
        // A second start while running opens nothing new and reports success.
        if (running) {
            return true;
        }
        // Releases any recorder or thread left from an earlier run before a new one is made.
        stop();
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least four frames, 5120 bytes, so the recorder can hold about 160 ms between reads.
        int bufferSize = Math.max(minSize, FRAME_BYTES * 4);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A recorder that failed to initialise is released here rather than left for stop.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.e(TAG, "AudioRecord not initialized");
                audioRecord.release();
                audioRecord = null;
                return false;
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Logger.e(TAG, "start failed: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            return false;
        }
        running = true;
        paused = false;
        // The loop gets its own reference, since stop nulls the field.
        final AudioRecord record = audioRecord;
        thread = new Thread(() -> loop(record), "mic-capture");
        thread.start();
        return true;
    }

    private void loop(AudioRecord record) {
        byte[] buffer = new byte[FRAME_BYTES];
        while (running) {
            int read;
            try {
                read = record.read(buffer, 0, buffer.length);
            } catch (RuntimeException e) {
                Logger.e(TAG, "read failed: " + e.getMessage());
                running = false;
                break;
            }
            if (read <= 0) {
                // Nothing available (or an error code): wait a frame instead of spinning.
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // running is checked again so that a frame read while stop is under way is dropped;
            // the copy is needed because buffer is reused on the next read.
            if (!paused && running) {
                sink.onFrame(Arrays.copyOf(buffer, read), read, levelDb(buffer, read));
            }
        }
    }

    synchronized void stop() {
        running = false;
        Thread t = thread;
        thread = null;
        // Skips the join when stop runs on the capture thread itself, as from a sink callback,
        // since that thread cannot wait for its own end; any other caller waits at most 500 ms.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(500);
            } catch (InterruptedException ignore) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
            }
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (RuntimeException ignore) {
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    boolean isRunning() {
        return running;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    boolean isPaused() {
        return paused;
    }

    /** Level of 16-bit little-endian PCM in dB (0 for silence, about 90 for full scale). */
    static double levelDb(byte[] data, int size) {
        int samples = size / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked and the high byte sign-extended: bytes 0x18, 0xFC give -1000.
            short s = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        double rms = Math.sqrt(sum / samples);
        // Samples of 1000 and -1000 give a mean square of 1,000,000, an rms of 1000 and 60 dB; an
        // rms below 1 maps to 0 instead of a negative value.
        return rms < 1 ? 0 : 20 * Math.log10(rms);
    }
}
