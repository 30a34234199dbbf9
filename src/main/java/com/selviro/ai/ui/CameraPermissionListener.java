/*
 * Confirm callback shown when CAMERA is missing before QR scanning. Confirming shows a hint and
 * requests CAMERA, hiding the hint when the result arrives. A denied request or a cancelled prompt
 * ends scanning without further action.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.content.Intent;

import com.selviro.ai.R;

import unnamed.ConfirmDialog;
import unnamed.PermissionUtils;

public class CameraPermissionListener implements ConfirmDialog.ConfirmCallback{
    private final AIImageUnderstandingActivity activity;

    private final Intent intent;

    public CameraPermissionListener(final AIImageUnderstandingActivity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onConfirm() {
        activity.showPermissionDialog(activity.getString(R.string.ysai_camera_permission_prompt));
        PermissionUtils.with(activity)
                .permission(Manifest.permission.CAMERA)
                .request((granted, denied, permanentlyDenied) -> {
                    activity.hidePermissionDialog();
                    if (granted) {
                        // Uses the activity's own launcher, so the scan result goes through the
                        // same parse and authorization path as a direct launch.
                        activity.activityLauncher.launch(intent);
                    }
                });
    }

    @Override
    public void onCancel() {

    }
}
