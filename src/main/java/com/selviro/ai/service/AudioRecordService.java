package com.selviro.ai.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.selviro.ai.R;

import unnamed.Logger;

/**
 * Foreground service that records the microphone for the real-time recognition models. A model
 * binds it, sets a RecordStateListener and calls startRecording; every 40 ms frame of 16 kHz mono
 * PCM then reaches the listener's onAudioData together with its level, and start/stop are reported
 * through the listener's state callback. The ongoing notification shows the text the model sets.
 */
public class AudioRecordService extends Service {
    public static final String TAG = "AudioRecordService";
    public static final String CHANNEL_ID = "AudioRecordChannel";
    public static final int NOTIFICATION_ID = 4;

    public class RecordServiceBinder extends Binder {
        public AudioRecordService getService() {
            return AudioRecordService.this;
        }
    }

    /**
     * Receives the recorded audio. The models name the level and state callbacks differently; the
     * service calls onVolumeChanged and onRecordingStateChanged, whose defaults hand on along
     * their group of names to the one a listener implements.
     */
    public interface RecordStateListener {
        void onAudioData(byte[] data, int size);

        default void onVolumeChanged(double db) {
            onVolume(db);
        }

        default void onVolume(double db) {
            onDb(db);
        }

        default void onDb(double db) {
            onDbChanged(db);
        }

        default void onDbChanged(double db) {
        }

        default void onRecordingStateChanged(boolean isRecording) {
            onRecordingChanged(isRecording);
        }

        default void onRecordingChanged(boolean isRecording) {
            onRecordStateChanged(isRecording);
        }

        default void onRecordStateChanged(boolean isRecording) {
        }
    }

    private final IBinder binder = new RecordServiceBinder();
    private final MicCapture capture = new MicCapture(this::deliver);
    private volatile RecordStateListener listener;
    private String title;
    private String text;
    private PendingIntent contentIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        title = getString(R.string.ysai_recording);
        text = getString(R.string.ysai_recording_recognition);
        MicCapture.createChannel(this, CHANNEL_ID, title);
        postNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        capture.stop();
        listener = null;
        stopForeground(true);
        super.onDestroy();
    }

    private void deliver(byte[] data, int size, double db) {
        RecordStateListener l = listener;
        if (l != null) {
            l.onVolumeChanged(db);
            l.onAudioData(data, size);
        }
    }

    public void setRecordStateListener(RecordStateListener listener) {
        this.listener = listener;
    }

    public void setRecordListener(RecordStateListener listener) {
        setRecordStateListener(listener);
    }

    /** Starts recording (no-op while recording); the listener is told the new state. */
    public synchronized void startRecording() {
        if (capture.isRunning()) {
            capture.setPaused(false);
            return;
        }
        boolean started = capture.start();
        Logger.d(TAG, "startRecording " + started);
        RecordStateListener l = listener;
        if (l != null) {
            l.onRecordingStateChanged(started);
        }
    }

    public void startRecord() {
        startRecording();
    }

    /** Sets the notification text and keeps the service in the foreground (recording is started by startRecording). */
    public void startForegroundRecording(String title, String text, PendingIntent contentIntent) {
        setNotificationContent(title, text, contentIntent);
    }

    public synchronized void stopRecording() {
        if (!capture.isRunning()) {
            return;
        }
        capture.stop();
        Logger.d(TAG, "stopRecording");
        RecordStateListener l = listener;
        if (l != null) {
            l.onRecordingStateChanged(false);
        }
    }

    public void stopRecord() {
        stopRecording();
    }

    /** Keeps the microphone open but hands no audio on until startRecording/resumeRecording. */
    public void pauseRecording() {
        capture.setPaused(true);
    }

    public void resumeRecording() {
        capture.setPaused(false);
    }

    public boolean isRecording() {
        return capture.isRunning() && !capture.isPaused();
    }

    public void setNotificationContent(String title, String text, PendingIntent contentIntent) {
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        postNotification();
    }

    public void setNotification(String title, String text, PendingIntent contentIntent) {
        setNotificationContent(title, text, contentIntent);
    }

    public void updateNotification(String title, String text, PendingIntent contentIntent) {
        setNotificationContent(title, text, contentIntent);
    }

    public void showNotification(String title, String text, PendingIntent contentIntent) {
        setNotificationContent(title, text, contentIntent);
    }

    /** Posts (or replaces) the ongoing notification and keeps the service in the foreground. */
    private void postNotification() {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        MicCapture.startForeground(this, TAG, NOTIFICATION_ID, builder.build());
    }
}
