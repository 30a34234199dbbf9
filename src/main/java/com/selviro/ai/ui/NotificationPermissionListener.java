/*
 * Confirm callback for the notification prompt on API 33 and above. Confirming shows a hint and
 * requests POST_NOTIFICATIONS; when the result arrives, it hides the hint. Cancelling reports
 * onDenied.
 */
package com.selviro.ai.ui;

import android.Manifest;

import com.selviro.ai.R;

import unnamed.ConfirmDialog;
import unnamed.PermissionUtils;

public class NotificationPermissionListener implements ConfirmDialog.ConfirmCallback{
    private final AIImageUnderstandingActivity activity;
    private final AIImageUnderstandingActivity.PermissionCallback callback;

    public NotificationPermissionListener(final AIImageUnderstandingActivity activity, final AIImageUnderstandingActivity.PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        activity.showPermissionDialog(activity.getString(R.string.ysai_ai_open_notification_tip2));
        PermissionUtils.with(activity)
                .permission(Manifest.permission.POST_NOTIFICATIONS)
                .request((granted, denied, permanentlyDenied) -> {
                    activity.hidePermissionDialog();
                    // onGranted runs whatever the request result, so the chain moves on to voice
                    // permissions either way.
                    callback.onGranted();
                });
    }

    @Override
    public void onCancel() {
        callback.onDenied();
    }
}
