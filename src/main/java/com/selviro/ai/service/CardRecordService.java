/*
 * Keeps a foreground notification up while a CardRecorder captures audio, and turns the recorder's
 * events into database records. onCreate creates the channel, posts the notification and picks a
 * recorder from the current device's config. The recorder's start events and throttled progress
 * events call saveRecording, which writes a record and keeps its id in recordId, so later saves
 * carry the same id. The end event and onDestroy call saveRecordingAs, which exports the file and
 * writes the finished record on a new thread. Outside code reaches the running service through the
 * static INSTANCE, which is set in onCreate and cleared in onDestroy.
 */
package com.selviro.ai.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.selviro.ai.R;
import com.selviro.ai.R;
import com.selviro.ai.data.TransDeviceConfig;
import com.selviro.ai.database.entity.RecordInfoEntity;

import unnamed.CardRecorder;
import unnamed.DefaultCardRecorder;
import unnamed.Json;
import unnamed.LanguageHelper;
import unnamed.Logger;
import unnamed.PrefsCache;
import unnamed.RecordRepository;
import unnamed.StringUtils;
import unnamed.TimeFormat;
import unnamed.TransDevice;
import unnamed.TransDeviceManager;
import unnamed.TypeOneCardRecorder;

/**
 * 传录机后台录音前台服务
 */
public class CardRecordService extends Service {
    public static final String TAG = "CardRecordService";
    public static final String CHANNEL_ID = "CardRecordServiceChannel";
    /**
     * Id 3 keeps this notification apart from DeviceRecordLiveService's 2 and
     * FloatingWindowService's 1001, so none of them replaces another.
     */
    public static final int NOTIFICATION_ID = 3;
    
    // 当前录音状态
    public long recordId = -1;
    /**
     * title and startTime are set together by the first start event of a recording and written
     * into every saved record; a startTime of 0 means it is not yet set, and saves then fall back
     * to the current time.
     */
    public String title = "";
    public long startTime = 0;
    
    // Service 实例，便于外部直接控制
    public static CardRecordService INSTANCE = null;
    // 录音管理
    public CardRecorder recorder;
    // 节流相关
    public long lastRecordTime = 0;
    /**
     * A progress event saves only when more than 2000 ms have passed since the last progress save.
     * For example, after a save at 5000 ms, an event at 6500 ms is skipped (1500 ms gap) and one
     * at 7100 ms saves (2100 ms gap).
     */
    public static final long THROTTLE_MS = 2000;
    /**
     * saving is true while a saveRecording write is in flight; pendingSave notes that another save
     * was asked for meanwhile, so the finishing callback runs one more.
     */
    public boolean saving = false;
    public boolean pendingSave = false;
    /**
     * Action of the notification's finish button; onStartCommand stops the service when it
     * arrives.
     */
    public static final String ACTION_STOP_CARD_RECORD = "com.selviro.ai.service.ACTION_STOP_CARD_RECORD";

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so isRunning() is true from here on; DeviceRecordLiveService.onCreate
        // checks it and stops itself.
        INSTANCE = this;
        Logger.d(TAG, "onCreate");
        createChannel();
        // Goes foreground before the recorder is built; initRecorder may leave recorder null when
        // no device is current, and the service stays in the foreground anyway.
        startForegroundNotification();
        initRecorder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand");
        // A finish-button tap ends the service, and onDestroy then saves and stops the recorder.
        // START_NOT_STICKY keeps the system from recreating it after this; every other start
        // returns START_STICKY.
        if (intent != null && ACTION_STOP_CARD_RECORD.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        if (recorder != null) {
            // Only a recording that is still running and has some captured duration gets a final
            // save here.
            if (recorder.isRecording() && recorder.getDuration() > 0) {
                saveRecordingAs(title);
            }
            // The save above is the recording's only one: the stop's end report must not save it again.
            recorder.setCallback(null);
            recorder.stop();
            recorder.release();
        }
        stopForeground(true);
        // From here isRunning() is false and the static helpers no longer reach this instance.
        INSTANCE = null;
        super.onDestroy();
    }

    /**
     * Low importance and a null sound keep the recording notification silent.
     */
    public final void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.ysai_recording),
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    /**
     * On Android Q and later the service declares both the connected-device and the data-sync
     * foreground types. An exception from startForeground is only logged, and onCreate carries on.
     */
    public final void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(false));
            }
        } catch (Exception e) {
            Logger.e(TAG, "startForeground exception: " + e.getMessage());
        }
    }

    /**
     * isRecording only changes the text line. The finish action is a service PendingIntent that
     * carries ACTION_STOP_CARD_RECORD back to this class; with request code 0 and
     * FLAG_UPDATE_CURRENT, each rebuild reuses the same PendingIntent, and FLAG_IMMUTABLE is
     * required on Android 12 and later.
     */
    public final Notification buildNotification(boolean isRecording) {
        Intent intent = new Intent(this, CardRecordService.class);
        intent.setAction(ACTION_STOP_CARD_RECORD);
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.ysai_device_key_recording_service))
                .setContentText(isRecording ? getString(R.string.ysai_recording_recognition)
                        : getString(R.string.ysai_device_key_recording_service_tip))
                .setSmallIcon(R.drawable.ai_ic_record)
                .setOngoing(true)
                .setColor(Color.WHITE)
                .setSound(null)
                .setShowWhen(false)
                .setAutoCancel(false)
                .addAction(R.drawable.ai_ic_record, getString(R.string.ysai_finish), pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // androidx.core 1.5 has no setForegroundServiceBehavior; the framework builder sets it.
            return Notification.Builder.recoverBuilder(this, builder.build())
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
        }
        return builder.build();
    }

    // 录音管理方法
    public final synchronized void saveRecording() {
        // An ended recording is saved by its final export alone; a save asked for meanwhile (a
        // queued follow-up, a late progress event) would read a stopped or released recorder.
        if (!recorder.isRecording()) return;
        // A request that arrives while a write is in flight only sets pendingSave, so several such
        // requests collapse into one follow-up save.
        if (saving) {
            pendingSave = true;
            return;
        }
        saving = true;
        // Cleared as this save starts, since this save captures everything recorded up to now.
        pendingSave = false;
        recorder.saveToFile(path -> {
            // An empty path means nothing was written; the flag is released and any queued request
            // is retried, so saving does not stay true.
            if (StringUtils.isEmpty(path)) {
                saving = false;
                if (pendingSave) saveRecording();
                return;
            }
            RecordInfoEntity entity = new RecordInfoEntity();
            // The first save of a recording has no id yet. Its repository callback stores the
            // returned id, and later entities carry that id.
            if (recordId != -1) entity.setId(recordId);
            entity.setTitle(title);
            entity.setAddTime(startTime > 0 ? startTime : System.currentTimeMillis());
            entity.setDuration(recorder.getDuration());
            entity.setFilePath(path);
            entity.setListData(Json.toJson(recorder.getListData()));
            entity.setTextData(recorder.getTextData());
            entity.setLang(recorder.getLang());
            // The repository callback clears saving, not this method, so the next save waits until
            // the database write reports back.
            RecordRepository.getInstance().save(entity, id -> {
                recordId = id;
                saving = false;
                if (pendingSave) saveRecording();
            });
        });
    }

    // 初始化录音
    public final void initRecorder() {
        // With no current device nothing is set up and recorder stays null; onDestroy,
        // saveRecordingAs and the static helpers check for that.
        TransDevice transDevice = TransDeviceManager.getInstance().getCurrentDevice();
        if (transDevice == null) return;
        TransDeviceConfig deviceConfig = transDevice.getConfig();
        // A config device type of 1 selects TypeOneCardRecorder; a missing config or any other
        // type falls back to DefaultCardRecorder.
        if (deviceConfig != null && deviceConfig.getDeviceType() == 1) {
            recorder = new TypeOneCardRecorder();
        } else {
            recorder = new DefaultCardRecorder();
        }
        // The language comes from the cached cr_lang preference, or from the helper's default when
        // none is stored.
        String lang = PrefsCache.getInstance().getString("cr_lang", LanguageHelper.getDefaultLanguage());
        recorder.setLang(lang);
        recorder.setCallback(new CardRecorder.Callback() {
            @Override
            public void onRecordStart() {
                Logger.d(TAG, "onRecordStart");
                // recordId is -1 before a recording's first save and again after saveRecordingAs
                // completes. So a start event in that state begins a new record with a time-based
                // title and an immediate save, while a start that comes while an id is held keeps
                // the existing record.
                if (recordId == -1) {
                    startTime = System.currentTimeMillis();
                    title = TimeFormat.formatFileName(startTime);
                    saveRecording();
                }
                // The notification text follows the static isRecording(), which reads the
                // recorder's state at this moment.
                updateNotification();
            }

            @Override
            public void onRecordResume() {
                Logger.d(TAG, "onRecordResume");
            }

            @Override
            public void onRecordPause() {
                Logger.d(TAG, "onRecordPause");
            }

            @Override
            public void onRecordEnd() {
                Logger.d(TAG, "onRecordEnd");
                // Passing the current title keeps it unchanged, because saveRecordingAs uses the
                // argument when it is not blank.
                saveRecordingAs(title);
                updateNotification();
            }

            @Override
            public void onNeedSelectLang() {
                Logger.d(TAG, "onNeedSelectLang");
            }
        });
        // lastRecordTime starts at 0, so the first progress event in the service's life passes the
        // throttle.
        recorder.setOnProgressListener(length -> {
            long now = System.currentTimeMillis();
            if (now - lastRecordTime > THROTTLE_MS) {
                saveRecording();
                lastRecordTime = now;
            }
        });
        recorder.setOnInterruptListener(bool -> {
            // An interruption reported as TRUE pauses a recording only if it is running and not
            // already paused. FALSE or null is ignored, and nothing here resumes the recording.
            if (Boolean.TRUE.equals(bool) && recorder.isRecording() && !recorder.isPaused()) {
                recorder.pause();
            }
        });
    }

    /**
     * Unlike saveRecording, this exports a final file and writes the full record on a new thread,
     * including record type and start and end times, then resets recordId to -1 so the next start
     * creates a new record. Duration is read once before the export; a 90000 ms recording finished
     * at time T gets an end time of about T and a start time of about T minus 90000. Nothing is
     * saved for zero duration or an empty export path.
     */
    public final void saveRecordingAs(String newTitle) {
        if (recorder == null) return;
        final long duration = recorder.getDuration();
        if (duration == 0) return;
        recorder.exportToFile(filePath -> {
            if (filePath == null || filePath.isEmpty()) return;
            // A null or blank newTitle keeps the current title; otherwise the trimmed text is
            // used, so "  Meeting " becomes "Meeting".
            final String finalTitle = (newTitle == null || newTitle.trim().isEmpty()) ? title : newTitle.trim();
            new Thread(() -> {
                RecordInfoEntity entity = new RecordInfoEntity();
                // At this point recordId still holds the id written by the progress saves, so the
                // final record carries that id.
                if (recordId != -1) entity.setId(recordId);
                entity.setTitle(finalTitle);
                entity.setAddTime(startTime > 0 ? startTime : System.currentTimeMillis());
                entity.setDuration(duration);
                entity.setFilePath(filePath);
                entity.setLang(recorder.getLang());
                entity.setRecordType(RecordInfoEntity.TYPE_CARD);
                entity.setTextData(recorder.getTextData());
                entity.setListData(Json.toJson(recorder.getListData()));
                entity.setStartTime(System.currentTimeMillis() - duration);
                entity.setEndTime(System.currentTimeMillis());
                RecordRepository.getInstance().save(entity, id -> {
                    recordId = -1;
                    Logger.d(TAG, "Record saved successfully in background, id = " + id);
                });
            }).start();
        });
    }

    /**
     * True from the start of onCreate until the end of onDestroy.
     */
    public static boolean isRunning() {
        return INSTANCE != null;
    }

    public static boolean isRecording() {
        return INSTANCE != null && INSTANCE.recorder != null && INSTANCE.recorder.isRecording();
    }

    /**
     * The service itself keeps running; when the recorder reports the end, the callback set in
     * initRecorder does the final save.
     */
    public static void stopRecording() {
        if (INSTANCE != null && INSTANCE.recorder != null) {
            INSTANCE.recorder.stop();
        }
    }

    /**
     * Reposting under the same id replaces the foreground notification's text in place.
     */
    public final void updateNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification(isRecording()));
        }
    }
}
