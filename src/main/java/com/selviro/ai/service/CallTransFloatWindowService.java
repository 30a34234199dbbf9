/*
 * Keeps a translucent overlay window listing the latest call translation sentences. Static state
 * links both sides: setTranscript, callable from any thread, swaps the shared list under the class
 * lock and posts render to the main thread of the live instance. onCreate adds the window,
 * publishes the instance and renders once, so a transcript set before the window exists still
 * shows when it appears. show starts the service, and hide stops it only while showing is true;
 * the service is started, never bound.
 */
package com.selviro.ai.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;

import java.util.ArrayList;
import java.util.List;

import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.StringUtils;

/**
 * Shows the running call translation transcript over other apps (overlay window, like
 * FloatingWindowService): the last sentences with their translations. show/hide start and stop
 * it; the view model hands each new transcript to setTranscript.
 */
public class CallTransFloatWindowService extends Service {
    public static final String TAG = "CallTransFloatWindowService";
    private static final int MAX_LINES = 4;

    /**
     * Set only after the overlay was added and cleared in onDestroy; hide relies on it.
     */
    private static volatile boolean showing;
    /**
     * The live service that setTranscript renders into; null before the window is added and after
     * destroy.
     */
    private static volatile CallTransFloatWindowService instance;
    private static List<ChatListItem> transcript = new ArrayList<>();

    public WindowManager windowManager;
    public View floatingView;
    public TextView tvContent;

    public static boolean isShowing() {
        return showing;
    }

    public static void show(Context context) {
        context.startService(new Intent(context, CallTransFloatWindowService.class));
    }

    public static void hide(Context context) {
        if (showing) {
            context.stopService(new Intent(context, CallTransFloatWindowService.class));
        }
    }

    /** The transcript to show (any thread). */
    public static void setTranscript(List<ChatListItem> items) {
        synchronized (CallTransFloatWindowService.class) {
            // A null list becomes an empty one, so render can always read its size.
            transcript = items == null ? new ArrayList<>() : items;
        }
        CallTransFloatWindowService service = instance;
        if (service != null) {
            MainThreadHandler.getInstance().post(service::render);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.ai_window_call_translation, null);
        tvContent = floatingView.findViewById(R.id.tv_ct_content);
        // Not focusable, so keys and typing go to the app beneath; the window sits at the top left
        // corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        try {
            windowManager.addView(floatingView, params);
        } catch (RuntimeException e) {
            Logger.e(TAG, "add overlay failed: " + e.getMessage());
            // Cleared so that onDestroy, which follows stopSelf, skips removeView for a window
            // that was never added; instance and showing stay unset.
            floatingView = null;
            stopSelf();
            return;
        }
        instance = this;
        showing = true;
        render();
    }

    @Override
    public void onDestroy() {
        instance = null;
        showing = false;
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
        super.onDestroy();
    }

    /** Shows the last sentences, each as its text and translation. */
    void render() {
        // A render posted before onDestroy may run after the view was removed.
        if (floatingView == null) return;
        List<ChatListItem> items;
        synchronized (CallTransFloatWindowService.class) {
            items = transcript;
        }
        StringBuilder text = new StringBuilder();
        // Starts MAX_LINES items from the end: with 6 items i runs from 2 to 5, and with 3 items
        // it starts at 0. Each item adds its source line, plus a translation line when the
        // translation is not empty.
        for (int i = Math.max(0, items.size() - MAX_LINES); i < items.size(); i++) {
            ChatListItem item = items.get(i);
            if (text.length() > 0) text.append('\n');
            text.append(item.getSrc());
            if (!StringUtils.isEmpty(item.getTrans())) text.append('\n').append(item.getTrans());
        }
        tvContent.setText(text.toString());
    }
}
