/*
 * Confirm callback shown before requesting voice permissions. Confirming shows a permission hint,
 * requests the given list, and hides the hint when the result arrives. It calls onGranted only if
 * the request is granted; a denial calls neither method. Cancelling the prompt calls onDenied.
 */
package com.selviro.ai.ui;

import com.selviro.ai.R;

import java.util.List;

import unnamed.ConfirmDialog;
import unnamed.PermissionUtils;

public class VoicePermissionListener implements ConfirmDialog.ConfirmCallback{


    private final AIImageUnderstandingActivity activity;
    /**
     * Raw list from requestVoicePermission: RECORD_AUDIO, plus BLUETOOTH_CONNECT above API 30.
     */
    private final List permissions;
    private final AIImageUnderstandingActivity.PermissionCallback callback;

    public VoicePermissionListener(final AIImageUnderstandingActivity activity, final List permissions, final AIImageUnderstandingActivity.PermissionCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        activity.showPermissionDialog(activity.getString(R.string.ysai_voice_assistant_permission_prompt));
        PermissionUtils.with(activity)
                .permissions(permissions)
                .request((granted, denied, permanentlyDenied) -> {
                    activity.hidePermissionDialog();
                    if (granted) {
                        callback.onGranted();
                    }
                });
    }

    @Override
    public void onCancel() {
        callback.onDenied();
    }
}
