/*
 * Runs as a bound foreground service: onCreate posts an ongoing notification before any recording,
 * and bound models reach the instance through ServiceBinder. A MicCapture pushes frames to
 * deliver, which hands them with a level to the single listener, swapping in zeros while muted.
 * Each start, stop, pause, resume, mute or unmute ends by reporting isBusy and the mute flag
 * through onRecordState.
 */
package com.selviro.ai.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selviro.ai.R;

import unnamed.Logger;

/**
 * Foreground service recording the microphone for AI voice calls and the voice assistant. Bound
 * models set a RecordListener and start/stop/pause/resume recording; while muted the audio is
 * replaced by silence. Frames are 40 ms of 16 kHz mono PCM.
 */
public class AiCallRecordService extends Service {
    public static final String TAG = "AiCallRecordService";
    public static final String CHANNEL_ID = "AiCallRecordChannel";
    public static final int NOTIFICATION_ID = 5;

    public class ServiceBinder extends Binder {
        public AiCallRecordService getService() {
            return AiCallRecordService.this;
        }
    }

    /**
     * Receives the recorded audio. The callers name the level and state callbacks differently; the
     * service calls onVolume and onRecordState, whose defaults hand on along their group of names
     * to the one a listener implements.
     */
    public interface RecordListener {
        /**
         * size is the count of valid bytes in data; under mute data is a fresh zero-filled array
         * of exactly size bytes.
         */
        void onAudioData(byte[] data, int size);

        /**
         * Overriding a name earlier in this chain stops the later defaults from being called; a
         * listener that overrides none of them drops the level.
         */
        default void onVolume(double db) {
            onLevel(db);
        }

        default void onLevel(double db) {
            onDecibelChanged(db);
        }

        default void onDecibelChanged(double db) {
        }

        /** Recording state and mute state. */
        default void onRecordState(boolean isRecording, boolean isMuted) {
            onRecordingChanged(isRecording, isMuted);
        }

        default void onRecordingChanged(boolean isRecording, boolean isMuted) {
            onRecordingStateChanged(isRecording, isMuted);
        }

        default void onRecordingStateChanged(boolean isRecording, boolean isMuted) {
            onServiceStateChanged(isRecording, isMuted);
        }

        default void onServiceStateChanged(boolean isRecording, boolean isMuted) {
            onStateChanged(isRecording, isMuted);
        }

        default void onStateChanged(boolean isRecording, boolean isMuted) {
        }
    }

    private final IBinder binder = new ServiceBinder();
    private final MicCapture capture = new MicCapture(this::deliver);
    /**
     * Volatile because deliver and the setters may run on different threads; deliver and
     * notifyState read it once into a local so a concurrent null cannot slip in between check and
     * call.
     */
    private volatile RecordListener listener;
    private volatile boolean muted;

    @Override
    public void onCreate() {
        super.onCreate();
        MicCapture.createChannel(this, CHANNEL_ID, getString(R.string.ysai_recording));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.ysai_recording))
                .setContentText(getString(R.string.ysai_recording_recognition))
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build();
        MicCapture.startForeground(this, TAG, NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        capture.stop();
        // Capture is stopped first, then the listener cleared, so any late frame finds null and is
        // dropped in deliver.
        listener = null;
        stopForeground(true);
        super.onDestroy();
    }

    private void deliver(byte[] data, int size, double db) {
        RecordListener l = listener;
        if (l == null) {
            return;
        }
        // Muting keeps the stream flowing: the listener still gets frames of the same size, all
        // zero, with a level of 0; a 640-byte frame becomes 640 zero bytes.
        if (muted) {
            l.onVolume(0);
            l.onAudioData(new byte[size], size);
        } else {
            l.onVolume(db);
            l.onAudioData(data, size);
        }
    }

    private void notifyState() {
        RecordListener l = listener;
        if (l != null) {
            // A pause is no end of recording: the bound models stop the session when it ends.
            l.onRecordState(isBusy(), muted);
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setRecordListener(RecordListener listener) {
        setListener(listener);
    }

    /**
     * Synchronized with stopRecording so a start and a stop do not interleave; when capture
     * already runs this only unpauses, so a second start does not open the microphone again.
     */
    public synchronized void startRecording() {
        if (capture.isRunning()) {
            capture.setPaused(false);
        } else if (!capture.start()) {
            // A failed open is only logged; notifyState then reports isBusy false, so the listener
            // sees that nothing started.
            Logger.e(TAG, "microphone could not be opened");
        }
        notifyState();
    }

    public synchronized void stopRecording() {
        capture.stop();
        notifyState();
    }

    public void pauseRecording() {
        capture.setPaused(true);
        notifyState();
    }

    public void resumeRecording() {
        capture.setPaused(false);
        notifyState();
    }

    public void start() { startRecording(); }
    public void stop() { stopRecording(); }
    public void pause() { pauseRecording(); }
    public void resume() { resumeRecording(); }
    public void startRecord() { startRecording(); }
    public void stopRecord() { stopRecording(); }

    /**
     * False while paused, whereas isBusy stays true; after pauseRecording, isRecording is false
     * while isBusy and isPaused are true.
     */
    public boolean isRecording() {
        return capture.isRunning() && !capture.isPaused();
    }

    /** Recording, paused or not. */
    public boolean isBusy() {
        return capture.isRunning();
    }

    public boolean isPaused() {
        return capture.isRunning() && capture.isPaused();
    }

    /**
     * Only the flag changes; capture keeps running and deliver zeroes frames from the next one on.
     */
    public void mute() {
        muted = true;
        notifyState();
    }

    public void unmute() {
        muted = false;
        notifyState();
    }

    public boolean isMuted() {
        return muted;
    }

}
