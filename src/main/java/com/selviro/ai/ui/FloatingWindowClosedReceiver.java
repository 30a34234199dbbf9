/*
 * Listens for the floating-window-closed broadcast and, on the UI thread, stops the translation
 * session of the activity given at construction, so closing the overlay also ends recognition.
 */
package com.selviro.ai.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FloatingWindowClosedReceiver extends BroadcastReceiver {
    private final VideoTranslationActivity activity;

    public FloatingWindowClosedReceiver(VideoTranslationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.selviro.ai.action.FLOATING_WINDOW_CLOSED".equals(intent.getAction())) {
            // 要清理的 UI 操作
            activity.runOnUiThread(() -> {
                activity.stopTranslation();
            });
        }
    }
}
