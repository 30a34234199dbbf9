/*
 * Shows translated text in a draggable overlay window and keeps the window alive with a foreground
 * service. onCreate creates the channel, inflates and adds the window, and then calls
 * startForeground. Text arrives through start intents: ACTION_UPDATE_TRANSLATION appends a line
 * and ACTION_CLEAR_CONTENT resets the view to a placeholder. View changes are posted to the main
 * thread through MainThreadHandler. Closing the window, by the close button or in onDestroy,
 * broadcasts ACTION_WINDOW_CLOSED.
 */
package com.selviro.ai.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.widget.NestedScrollView;

import com.selviro.ai.R;
import com.selviro.ai.R;
import com.selviro.ai.ui.VideoTranslationActivity;

import unnamed.MainThreadHandler;

public class FloatingWindowService extends Service {
    public static final boolean ENABLED = true;
    public static final String TAG = "FloatingWindowService";

    // Action 常量，用于访问服务
    public static final String ACTION_UPDATE_TRANSLATION = "com.selviro.ai.action.UPDATE_TRANSLATION";

    /**
     * Intent extra key under which the translated text arrives with ACTION_UPDATE_TRANSLATION.
     */
    public static final String EXTRA_TRANSLATED_TEXT = "translated_text";

    public static final String ACTION_CLEAR_CONTENT = "com.selviro.ai.action.CLEAR_CONTENT";

    // 窗口关闭广播
    public static final String ACTION_WINDOW_CLOSED = "com.selviro.ai.action.FLOATING_WINDOW_CLOSED";

    // 服务运行相关成员
    public static final String CHANNEL_ID = "video_translation_channel";
    public static final int NOTIFICATION_ID = 1001;

    public WindowManager windowManager;
    public View floatingView;
    public WindowManager.LayoutParams params;
    public TextView tvContent;
    public NestedScrollView nsvContent;
    /**
     * Accumulated text shown in tvContent, with lines joined by newlines; it is changed only
     * inside main-thread posts.
     */
    public String currentContent = "";

    /**
     * While true, appendTranslation leaves the scroll position alone; while false, it scrolls to
     * the bottom after each append. Scrolling to the top sets it, and reaching the bottom clears
     * it.
     */
    public boolean isAutoScrollToBottom = false;

    // Touch listener related
    public float initialTouchX, initialTouchY;
    /**
     * Window position and raw touch point saved on ACTION_DOWN; each move applies an offset from
     * them.
     */
    public int initialX, initialY;

    @Override
    public IBinder onBind(Intent intent) {
        return null; // 绑定服务不是必须的，因为我们只使用广播和 Intent 启动
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        createFloatingView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a sticky restart, and then only onCreate's window setup takes
        // effect.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_UPDATE_TRANSLATION.equals(action)) {
                String translatedText = intent.getStringExtra(EXTRA_TRANSLATED_TEXT);
                appendTranslation(translatedText);
            } else if (ACTION_CLEAR_CONTENT.equals(action)) {
                clearContent();
            }
        }
        return START_STICKY; // 被系统杀死后重新创建服务
    }

    public final void clearContent() {
        if (floatingView == null) return;
        // View changes run on the main thread through the handler.
        MainThreadHandler.getInstance().post(() -> {
            currentContent = "";
            // After a clear the placeholder shows, and because currentContent is empty the next
            // append starts fresh text with no leading newline.
            tvContent.setText(getString(R.string.ysai_videot_tips_3));
        });
    }

    @Override
    public void onDestroy() {
        // 移除悬浮窗
        if (floatingView != null && windowManager != null) {
            // Removes the overlay from the window manager; otherwise the view would stay on screen
            // after the service ends.
            windowManager.removeView(floatingView);
        }
        // 发送广播通知窗口已关闭
        notifyWindowClosed();
        super.onDestroy();
    }

    /**
     * Has no content intent or action; the notification only marks the service as foreground.
     */
    public final Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.ysai_videot_notice_title))
                .setContentText(getString(R.string.ysai_videot_notice_tips))
                .setSmallIcon(R.drawable.ic_videot_notice_tubiao)
                .setOngoing(true)
                .setColor(Color.WHITE);
        return builder.build();
    }

    public final void createChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.ysai_videot_service_title),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(getString(R.string.ysai_videot_service_tips));
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    public final void createFloatingView() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Inflated with a null parent because the view is attached directly to the window manager.
        floatingView = LayoutInflater.from(this).inflate(R.layout.ai_window_video_translation, null);
        tvContent = floatingView.findViewById(R.id.tv_vt_content);
        nsvContent = floatingView.findViewById(R.id.nsv_vt_content);

        // TYPE_APPLICATION_OVERLAY requires the draw-over-other-apps permission;
        // FLAG_NOT_FOCUSABLE lets key input go to the app underneath.
        int layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // 设置初始位置：右下角
        params.gravity = Gravity.TOP | Gravity.START;

        // 获取屏幕尺寸计算初始位置
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        // Coordinates are measured from the top-left because of the gravity above; on a 1080 by
        // 2400 screen the window starts at x 760 and y 2100.
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // 设置初始X坐标
        params.x = screenWidth - 320; // 右侧留出一些空间

        // 设置初始Y坐标
        params.y = screenHeight - 300; // 底部留出一些空间

        // 添加拖动功能
        setupDragListener();

        // 设置关闭按钮点击事件
        ImageView ivClose = floatingView.findViewById(R.id.iv_vt_close);
        // The close button broadcasts the close, brings VideoTranslationActivity to the front and
        // stops the service; onDestroy then removes the view and broadcasts ACTION_WINDOW_CLOSED a
        // second time.
        ivClose.setOnClickListener(v -> {
            // 发送窗口关闭广播
            notifyWindowClosed();
            // 启动视频翻译界面
            Intent intent = new Intent(this, VideoTranslationActivity.class);
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // reuses an existing instance of the activity instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            stopSelf();
        });
        nsvContent.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldX, oldY) -> {
            // Reaching the top sets the flag, and reaching within 10 px of the content's bottom
            // clears it. With a 400 px viewport and 1000 px of content, scrollY 590 counts as the
            // bottom, since 590 plus 400 is 990, which is at least 1000 minus 10.
            if (scrollY == 0) {
                isAutoScrollToBottom = true;
            } else if (scrollY + v.getHeight() >= v.getChildAt(0).getHeight() - 10) {
                isAutoScrollToBottom = false;
            }
        });
        // The window is shown before the service goes foreground.
        windowManager.addView(floatingView, params);

        // 启动前台服务
        startForegroundNotification();
    }

    /**
     * 发送窗口关闭广播
     */
    public final void notifyWindowClosed() {
        Intent intent = new Intent(ACTION_WINDOW_CLOSED);
        sendBroadcast(intent);
    }

    /**
     * 设置拖动监听器
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void setupDragListener() {
        // Touches are consumed on the root view; ACTION_DOWN must return true, or the move events
        // that follow would not be delivered.
        floatingView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 记录初始触摸点和窗口位置
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // 计算移动距离
                    int offsetX = (int) (event.getRawX() - initialTouchX);
                    int offsetY = (int) (event.getRawY() - initialTouchY);

                    // 更新窗口位置
                    params.x = initialX + offsetX;
                    params.y = initialY + offsetY;

                    // 更新窗口位置
                    windowManager.updateViewLayout(floatingView, params);
                    return true;

                default:
                    // Other actions, including UP, are not consumed.
                    return false;
            }
        });
    }

    public final void startForegroundNotification() {
        Notification notification = buildNotification();
        // 兼容 Android 14+ 的 FOREGROUND_SERVICE_TYPE_SPECIAL_USE 权限要求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14 (API 34)
            startForeground(NOTIFICATION_ID, notification, 1 << 30); // 1 << 30 是 FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public final void appendTranslation(String newTranslation) {
        if (floatingView == null) return;
        MainThreadHandler.getInstance().post(() -> {
            // A null or empty update shows the placeholder and scrolls down but keeps
            // currentContent, so the next real append shows the earlier text again with the new
            // line after it.
            if (newTranslation == null || newTranslation.isEmpty()) {
                tvContent.setText(getString(R.string.ysai_videot_tips_3));
                isAutoScrollToBottom = false;
                nsvContent.post(() -> nsvContent.fullScroll(View.FOCUS_DOWN));
            } else {
                // 追加新翻译（不清理已有内容）
                if (!currentContent.isEmpty()) {
                    // After "a" and then "b", currentContent holds "a", a newline, and "b".
                    currentContent += "\n";
                }
                currentContent += newTranslation;
                tvContent.setText(currentContent);
                if (!isAutoScrollToBottom) {
                    // Posted to the scroll view so that it scrolls after the new text has been
                    // laid out.
                    nsvContent.post(() -> nsvContent.fullScroll(View.FOCUS_DOWN));
                }
            }
        });
    }
}
