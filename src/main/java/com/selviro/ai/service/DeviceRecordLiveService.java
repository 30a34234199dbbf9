/*
 * Keeps a foreground notification with a finish button while a live device recording runs, and
 * lets bound clients reach the service through LocalBinder to change the notification text.
 * onCreate stops the service at once if CardRecordService is running; otherwise it creates the
 * channel and posts default texts. setNotificationContent stores new texts and a tap intent, then
 * posts the notification again through startForeground. The finish button sends ACTION_STOP_LIVE
 * to onStartCommand, which calls stopLive.
 */
package com.selviro.ai.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.selviro.ai.R;
import com.selviro.ai.R;

import unnamed.Logger;

/**
 * 设备实时录音前台服务
 */
public class DeviceRecordLiveService extends Service {
    public static final String TAG = "DeviceRecordLiveService";
    public static final String CHANNEL_ID = "DeviceRecordLiveChannel";
    /**
     * Id 2, separate from CardRecordService's 3 and FloatingWindowService's 1001.
     */
    public static final int NOTIFICATION_ID = 2;

    // 通知内容相关属性
    public String contentTitle;
    /**
     * buildNotification reads these fields on each build. When contentIntent stays null, no tap
     * action is set on the notification body.
     */
    public String contentText;
    public PendingIntent contentIntent;

    public static final String ACTION_STOP_LIVE = "com.selviro.ai.service.ACTION_STOP_LIVE";
    /**
     * Returned from onBind, so a client in the same process can call setNotificationContent or
     * stopLive directly on the service.
     */
    public class LocalBinder extends Binder {
        public DeviceRecordLiveService getService() {
            return DeviceRecordLiveService.this;
        }
    }

    public final IBinder binder = new LocalBinder();

    public final Notification buildNotification() {
        Intent intent = new Intent(this, DeviceRecordLiveService.class);
        intent.setAction(ACTION_STOP_LIVE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getService(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ai_ic_record)
                .setOngoing(true)
                .setColor(Color.WHITE)
                .setSound(null)
                .setShowWhen(false)
                .setAutoCancel(false)
                .addAction(R.drawable.ai_ic_record, getString(R.string.ysai_finish), pendingIntent);
        if (contentIntent != null) builder.setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // androidx.core 1.5 has no setForegroundServiceBehavior; the framework builder sets it.
            return Notification.Builder.recoverBuilder(this, builder.build())
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
        }
        return builder.build();
    }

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
     * 设置通知内容
     *
     * @param title         标题
     * @param text          内容
     * @param pendingIntent 点击通知后的跳转
     */
    public void setNotificationContent(String title, String text, PendingIntent pendingIntent) {
        this.contentTitle = title;
        this.contentText = text;
        this.contentIntent = pendingIntent;
        // Calling startForeground again with the same id updates the posted notification instead
        // of adding a second one.
        startForegroundNotification();
    }

    public final void startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only the data-sync type is declared here, while CardRecordService also declares
                // connected-device.
                startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } catch (Exception e) {
            Logger.e(TAG, "startForeground exception: " + e.getMessage());
        }
    }

    public void stopLive() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 传录机录音服务运行中时直接停止
        if (CardRecordService.isRunning()) {
            stopSelf();
            // Returning before startForeground means this instance posts no notification.
            return;
        }
        Logger.d(TAG, "onCreate");
        createChannel();
        // Default texts are set for the first notification; setNotificationContent replaces them
        // later.
        contentTitle = getString(R.string.ysai_recording);
        contentText = getString(R.string.ysai_recording_recognition);
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_LIVE.equals(intent.getAction())) {
            stopLive();
        }
        // Every start is non-sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
        // Removes the notification as the service goes away.
        stopForeground(true);
    }
}
