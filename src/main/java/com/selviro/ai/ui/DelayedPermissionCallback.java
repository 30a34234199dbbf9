/*
 * Sits between the notification check and the voice permission request. Whichever way the
 * notification step ends, it posts through MainThreadHandler and, 100 ms later, asks for voice
 * permissions with the wrapped callback. Only the voice outcome reaches that callback.
 */
package com.selviro.ai.ui;

import unnamed.MainThreadHandler;

public class DelayedPermissionCallback implements AIImageUnderstandingActivity.PermissionCallback {
    private final AIImageUnderstandingActivity activity;
    private final AIImageUnderstandingActivity.PermissionCallback callback;

    public DelayedPermissionCallback(final AIImageUnderstandingActivity activity, final AIImageUnderstandingActivity.PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }


    @Override
    public void onGranted() {
        MainThreadHandler.getInstance().postDelayed(() -> activity.requestVoicePermission(callback), 100L);
    }

    @Override
    public void onDenied() {
        MainThreadHandler.getInstance().postDelayed(() -> activity.requestVoicePermission(callback), 100L);
    }
}
