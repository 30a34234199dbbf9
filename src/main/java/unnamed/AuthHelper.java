/*
 * Runs the device authorization flow for a FragmentActivity. It asks for notification permission
 * once, then for voice permissions after a 100 ms delay, and then checks network and earphone
 * preconditions. Next it asks UserManager for the auth state and branches to an error dialog, a
 * login notice, QR-scan activation, the purchase page, or success. A few reusable dialog instances
 * are each guarded by isAdded. The per-run successAction and listener live in fields, so the later
 * scan-result and success-dialog callbacks can reach them. The constructor registers the scan
 * launcher, so an instance must be built while the activity can still register for results.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;
import com.selviro.ai.ui.AuthPayActivity;
import com.selviro.ai.ui.QRCodeScanActivity;

import java.util.List;

/**
 * 提供统一的鉴权入口，内部负责所有弹窗 / 权限引导 / 设备状态校验。
 */
public class AuthHelper {

    /**
     * Used both as the log tag and as the fragment tag for every dialog this helper shows.
     */
    private static final String TAG = "AiAuthHelper";

    /**
     * Host activity that supplies the context, strings, fragment manager and activity-result
     * registry for every step.
     */
    private final FragmentActivity activity;
    /**
     * Shared by the scanning prompt, error/result messages, the connect tip and the success
     * dialog. Because each show method returns early while it is added, only one of these can be
     * visible, and a later request made meanwhile is dropped.
     */
    private final TipDialog resultDialog = new TipDialog();
    private final TipDialog confirmDialog = new TipDialog();
    /**
     * Shared by the notification, voice and camera permission prompts, so only one of them can be
     * open at a time.
     */
    private final TipDialog promptDialog = new TipDialog();
    private final PermissionHintDialog permissionHintDialog = new PermissionHintDialog();
    private final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    /**
     * Assigned once in the constructor and launched from launchScanner, either directly or after
     * camera permission is granted.
     */
    private ActivityResultLauncher<Intent> scanLauncher;

    /** 记录首次进入时是否需要检查通知权限，避免后续反复请求 */
    private boolean notificationChecked = true;

    /**
     * Overwritten by every startWithCallback call and read again later by the success dialog's
     * confirm handler, not only by the first auth check.
     */
    private Runnable successAction; // 成功后额外动作
    /**
     * May be null; every use is null-checked. onCancel is used for every ending other than
     * success.
     */
    private AuthListener listener; // 成功 / 取消回调

    /**
     * registerForActivityResult in AndroidX throws if the lifecycle is already STARTED, so create
     * this helper during activity setup, not in a later click handler.
     */
    public AuthHelper(FragmentActivity activity) {
        this.activity = activity;
        registerScanLauncher();
    }

    /**
     * 开始一次完整的鉴权流程。
     *
     * @param onSuccess 鉴权成功后的补充操作（可传 null）
     */
    public void start(Runnable onSuccess) {
        // Passes a null listener, so only onSuccess runs on success and cancellations are silent.
        startWithCallback(onSuccess, null);
    }

    /**
     * 以回调方式开始鉴权流程，方便调用方自行处理结果。
     */
    public void startWithCallback(Runnable onSuccess, AuthListener callback) {
        // Stored in fields rather than captured because the scan-result and success-dialog
        // callbacks run later and read these fields. Calling start again before a run ends
        // replaces both values.
        successAction = onSuccess;
        listener = callback;
        // Order is notification permission, then voice permission, then preconditions, then the
        // server auth check. Only a voice-permission denial or a blocking issue stops the flow
        // before the auth check.
        ensureNotificationThen(new PermissionCallback() {
            @Override
            public void onAllowed() {
                // hasBlockingIssue has already shown its own tip or toast, so this path only
                // reports cancellation.
                if (hasBlockingIssue()) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }
                // 在鉴权成功回调里执行之前的onSuccess任务。
                authenticateWithCallback(() -> {
                    if (successAction != null) {
                        successAction.run();
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                });
            }

            @Override
            public void onDenied() {
                // Reached when the voice prompt is declined or not every requested voice
                // permission is granted.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * 处理首次进入时的通知权限。
     */
    private void ensureNotificationPermission(PermissionCallback callback) {
        // The flag starts true and is cleared on the first call, so later calls go straight to
        // onDenied. ensureNotificationThen treats that the same as allowed, so the notification
        // prompt appears at most once per AuthHelper instance.
        if (!notificationChecked) {
            callback.onDenied();
            return;
        }
        // Cleared before any early return, so even the pre-13 path and a declined prompt count as
        // the one check.
        notificationChecked = false;
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that there
        // is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            callback.onDenied();
            return;
        }

        if (PermissionUtils.isGranted(activity, "android.permission.POST_NOTIFICATIONS")) {
            callback.onAllowed();
            return;
        }

        showPromptDialog(activity.getString(R.string.ysai_ai_open_notification_tip2), new TipDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                // The hint dialog stays up while the system permission request is pending and is
                // hidden in the result callback.
                showPermissionHint(activity.getString(R.string.ysai_ai_open_notification_tip2));
                // The grant result is not inspected here: after the hint is hidden the flow goes
                // on through onAllowed, and the caller continues the same way after onDenied
                // anyway.
                PermissionUtils.with(activity).permission("android.permission.POST_NOTIFICATIONS").request((allGranted, grantedPermissions, deniedPermissions) -> {
                    hidePermissionHint();
                    callback.onAllowed();
                });
            }

            @Override
            public void onCancel() {
                callback.onDenied();
            }
        });
    }

    /**
     * 先处理通知权限，无论结果如何，延迟后再处理录音权限。
     */
    private void ensureNotificationThen(PermissionCallback callback) {
        ensureNotificationPermission(new PermissionCallback() {
            @Override
            public void onAllowed() {
                // Both outcomes schedule the voice check 100 ms later through MainThreadHandler,
                // so the notification result never ends the flow.
                MainThreadHandler.getInstance().postDelayed(() -> ensureVoicePermission(callback), 100L);
            }

            @Override
            public void onDenied() {
                MainThreadHandler.getInstance().postDelayed(() -> ensureVoicePermission(callback), 100L);
            }
        });
    }

    /**
     * 处理麦克风（及蓝牙连接）权限。
     */
    private void ensureVoicePermission(PermissionCallback callback) {
        // BLUETOOTH_CONNECT is a runtime permission from API 31 (S), which is what SDK_INT > R
        // (30) selects. On API 30 and below only RECORD_AUDIO is requested.
        boolean needBluetoothPermission = Build.VERSION.SDK_INT > Build.VERSION_CODES.R;
        List<String> permissions;
        if (needBluetoothPermission) {
            permissions = ListUtils.of("android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_CONNECT");
        } else {
            permissions = ListUtils.of("android.permission.RECORD_AUDIO");
        }

        // When every needed permission is already granted, no prompt is shown and the flow
        // continues at once.
        if (PermissionUtils.isGranted(activity, "android.permission.RECORD_AUDIO")
                && (!needBluetoothPermission || PermissionUtils.isGranted(activity, "android.permission.BLUETOOTH_CONNECT"))) {
            callback.onAllowed();
            return;
        }

        showPromptDialog(activity.getString(R.string.ysai_voice_assistant_permission_prompt), new TipDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                showPermissionHint(activity.getString(R.string.ysai_voice_assistant_permission_prompt));
                PermissionUtils.with(activity).permissions(permissions).request((allGranted, grantedPermissions, deniedPermissions) -> {
                    hidePermissionHint();
                    // Partial grants count as denial; for example RECORD_AUDIO granted but
                    // BLUETOOTH_CONNECT refused calls onDenied.
                    if (allGranted) {
                        callback.onAllowed();
                    } else {
                        callback.onDenied();
                    }
                });
            }

            @Override
            public void onCancel() {
                callback.onDenied();
            }
        });
    }

    /**
     * 发起鉴权请求，内部会根据状态弹窗。
     */
    public void authenticate() {
        // With a null callback, an activated result still runs finishAuth's side effects, but no
        // success action or listener is invoked.
        authenticateWithCallback(null);
    }

    /**
     * Each non-activated branch hides the loading dialog itself. The activated branch hides it
     * inside finishAuth's posted task.
     */
    private void authenticateWithCallback(SuccessCallback callback) {
        showLoadingDialog();
        UserManager.getInstance().checkAuth(new UserManager.AuthCallback() {
            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showErrorWithCode(code, msg);
            }

            @Override
            public void onLoginRequired() {
                hideLoadingDialog();
                // When login is required, only the notice is shown; the listener is not told about
                // this outcome here.
                DeviceAuthNotice.show(activity);
            }

            @Override
            public void onAuthRequired() {
                hideLoadingDialog();
                // When auth is required, the scanning dialog opens, and its confirm button leads
                // to launchScanner and then the scan-result callback registered in
                // registerScanLauncher.
                showScanningDialog();
            }

            @Override
            public void onActivated() {
                finishAuth(callback);
            }

            @Override
            public void onPayRequired() {
                hideLoadingDialog();
                // When payment is required, openAuthPage runs; it always ends by reporting
                // cancellation, whether or not it opens the purchase page.
                openAuthPage();
            }
        });
    }

    /**
     * 成功收尾逻辑（加载隐藏、执行追加操作）。
     */
    private void finishAuth(SuccessCallback callback) {
        // syncLoginState runs on whatever thread delivered onActivated. The dialog dismissal,
        // flags, license notification and callback are queued through MainThreadHandler.
        AppSettings.getInstance().syncLoginState();
        MainThreadHandler.getInstance().post(() -> {
            hideLoadingDialog();
            AppSettings.getInstance().markAuthorized();
            UserManager.getInstance().notifyLicenseChanged();
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    /**
     * 注册扫码结果回调。
     */
    private void registerScanLauncher() {
        // The contract passes the intent through unchanged and reads the CameraScan SCAN_RESULT
        // extra only for RESULT_OK with data. Back-out or a missing intent yields null, which the
        // result lambda handles as a failed scan.
        scanLauncher = activity.registerForActivityResult(new ActivityResultContract<Intent, String>() {
            @NonNull
            @Override
            public Intent createIntent(@NonNull Context context, Intent input) {
                return input;
            }

            @Override
            public String parseResult(int resultCode, @Nullable Intent intent) {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    return intent.getStringExtra(com.king.camera.scan.CameraScan.SCAN_RESULT);
                }
                return null;
            }
        }, text -> {
            // A null or empty scan result shows the generic auth-failed dialog and cancels,
            // without asking the server.
            if (StringUtils.isEmpty(text)) {
                showAuthFailed();
                if (listener != null) {
                    listener.onCancel();
                }
                return;
            }
            // A non-empty code is activated only after the user confirms the target device in
            // confirmDialog.
            showDeviceConfirm(new TipDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    showLoadingDialog();
                    // The scanned text is passed to the server as the activation code.
                    UserManager.getInstance().activate(text, new UserManager.ActivateCallback() {
                        @Override
                        public void onSuccess() {
                            hideLoadingDialog();
                            // Activation success does not finish the run yet. The success dialog's
                            // confirm re-runs the auth check, which then goes through finishAuth.
                            showSuccessDialog();
                        }

                        @Override
                        public void onFail(int code, String msg) {
                            hideLoadingDialog();
                            showErrorWithCode(code, msg);
                            if (listener != null) {
                                listener.onCancel();
                            }
                        }
                    });
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        });
    }

    /**
     * 前置条件校验。
     *
     * @return true 表示已有提示、需中止鉴权，false 表示可以继续鉴权。
     */
    private boolean hasBlockingIssue() {
        // 检查连接状态。
        if (!NetworkUtils.isConnected(activity)) {
            // No network shows the connect tip through resultDialog and blocks the run.
            showConnectTip();
            // 检查是否设置过强制耳机使用。
        } else if (AppSettings.getInstance().isForceUseEarphone() && !EarphoneManager.getInstance().isConnected()) {
            // When earphone use is forced but no earphone is connected, only a toast is shown
            // before blocking.
            ToastUtil.show(activity, activity.getString(R.string.ysai_use_earphone_tip));
        } else {
            return false;
        }
        // Reached by either blocking branch; only the final else returns false.
        return true;
    }

    /**
     * 打开授权购买页面。
     */
    private void openAuthPage() {
        // The purchase page needs a logged-in account; otherwise the user gets a toast and the run
        // is cancelled.
        if (!AccountManager.getInstance().isLoggedIn()) {
            ToastUtil.show(activity, activity.getString(R.string.ysai_please_log_in));
            if (listener != null) {
                listener.onCancel();
            }
            return;
        }

        // AuthPayActivity receives the device identity under the keys device_name, device_mac,
        // device_bid and device_pid.
        Intent intent = new Intent(activity, AuthPayActivity.class);
        intent.putExtra("device_name", AppSettings.getInstance().getDeviceName());
        intent.putExtra("device_mac", UserManager.getInstance().getDeviceMac());
        intent.putExtra("device_bid", AppSettings.getInstance().getDeviceBid());
        intent.putExtra("device_pid", AppSettings.getInstance().getDevicePid());
        activity.startActivity(intent);
        // Opening the purchase page ends this helper's run as cancelled; any later purchase result
        // is not tracked here.
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * 提示用户扫码授权的弹窗。
     */
    private void showScanningDialog() {
        // While resultDialog is showing any message, this prompt is skipped.
        if (resultDialog.isAdded()) return;
        resultDialog.setType(0);
        // Back-press cannot dismiss it; the visible cancel button is the way to leave, and it
        // reports onCancel.
        resultDialog.setCancelable(false);
        resultDialog.setShowCancel(true);
        resultDialog.setTitleText(activity.getString(R.string.ysai_tip));
        resultDialog.setContentText(activity.getString(R.string.ysai_auth_tip));
        resultDialog.setConfirmText(activity.getString(R.string.ysai_scanning));
        resultDialog.setOnDialogClickListener(new TipDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                launchScanner();
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        resultDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private void showDeviceConfirm(TipDialog.OnDialogClickListener onDialogClick) {
        // With no current device, both strings stay empty, which makes showDeviceConfirmDialog use
        // its fallback.
        DeviceInfo deviceInfo = DeviceManager.getInstance().getCurrentDevice();
        String macAddress = "";
        String deviceName = "";
        if (deviceInfo != null) {
            macAddress = deviceInfo.getMac();
            deviceName = deviceInfo.getDeviceName();
        }
        showDeviceConfirmDialog(macAddress, deviceName, onDialogClick);
    }

    private void showDeviceConfirmDialog(String macAddress, String deviceName, TipDialog.OnDialogClickListener onDialogClick) {
        if (confirmDialog.isAdded()) return;
        confirmDialog.setTitleText(activity.getString(R.string.ysai_tip));
        // If either value is missing, the MAC comes from UserManager and the name is derived from
        // that MAC. The format string takes the name first and the MAC second.
        if (StringUtils.isEmpty(macAddress) || StringUtils.isEmpty(deviceName)) {
            macAddress = UserManager.getInstance().getDeviceMac();
            confirmDialog.setContentText(activity.getString(R.string.ysai_auth_device_confirm_tip, MacUtils.toDeviceName(macAddress), macAddress));
        } else {
            confirmDialog.setContentText(activity.getString(R.string.ysai_auth_device_confirm_tip, deviceName, macAddress));
        }
        confirmDialog.setOnDialogClickListener(onDialogClick);
        confirmDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private void launchScanner() {
        Intent intent = new Intent(activity, QRCodeScanActivity.class);
        // With camera permission already granted, the scanner starts immediately; otherwise a
        // prompt comes first.
        if (PermissionUtils.isGranted(activity, "android.permission.CAMERA")) {
            scanLauncher.launch(intent);
        } else {
            showPromptDialog(activity.getString(R.string.ysai_camera_permission_prompt), new TipDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    showPermissionHint(activity.getString(R.string.ysai_camera_permission_prompt));
                    PermissionUtils.with(activity).permission("android.permission.CAMERA").request((allGranted, grantedPermissions, deniedPermissions) -> {
                        hidePermissionHint();

                        // A refused camera permission cancels the run; a grant launches the same
                        // intent built above.
                        if (!allGranted) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                        } else {
                            scanLauncher.launch(intent);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
        }
    }

    private void showAuthFailed() {
        showResultDialog(activity.getString(R.string.ysai_auth_fail));
    }

    private void showErrorWithCode(int errorCode, String detail) {
        String baseMessage = errorMessageFor(errorCode);
        // For example, code 101 with detail "x" yields the license-invalid text, then "（101）", a
        // newline and "x"; the brackets are full-width.
        String message = baseMessage + "（" + errorCode + "）\n" + detail;
        showResultDialog(message);
    }

    private void showResultDialog(String message) {
        if (resultDialog.isAdded()) return;
        resultDialog.setType(0);
        resultDialog.setCancelable(false);
        // This dialog has no cancel button and cannot be dismissed by back-press. Its confirm
        // button, like cancel, ends the run with onCancel.
        resultDialog.setShowCancel(false);
        resultDialog.setTitleText(activity.getString(R.string.ysai_tip));
        resultDialog.setContentText(message);
        resultDialog.setOnDialogClickListener(new TipDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        resultDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private void showConnectTip() {
        // No click listener is set here, so resultDialog keeps whatever listener its previous use
        // installed.
        if (resultDialog.isAdded()) return;
        resultDialog.setType(0);
        resultDialog.setCancelable(false);
        resultDialog.setShowCancel(false);
        resultDialog.setTitleText(activity.getString(R.string.ysai_tip));
        resultDialog.setContentText(activity.getString(R.string.ysai_connect_tip));
        resultDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private void showSuccessDialog() {
        if (resultDialog.isAdded()) return;
        resultDialog.setType(0);
        // Unlike the other result dialogs, this one can be dismissed by back-press, which reports
        // onCancel even though activation succeeded.
        resultDialog.setCancelable(true);
        resultDialog.setShowCancel(false);
        resultDialog.setTitleText(activity.getString(R.string.ysai_tip));
        resultDialog.setContentText(activity.getString(R.string.ysai_auth_success));
        resultDialog.setOnDialogClickListener(new TipDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                // Confirm re-queries the auth state. Only an activated answer runs the success
                // action and listener; any other answer takes the same branches as the first
                // check.
                authenticateWithCallback(() -> {
                    if (successAction != null) {
                        successAction.run();
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                });
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        resultDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private void showLoadingDialog() {
        // Only one spinner is shown at a time. It cannot be cancelled by the user and is dismissed
        // only by hideLoadingDialog.
        if (loadingDialog.isAdded()) return;
        loadingDialog.setCancelable(false);
        // show can throw IllegalStateException, for example after the activity state is saved. The
        // exception is logged and the flow continues without a spinner.
        try {
            loadingDialog.show(activity.getSupportFragmentManager(), TAG);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "showLoadingDialog error");
        }
    }

    private void hideLoadingDialog() {
        try {
            // This is also called when the spinner never appeared; any IllegalStateException from
            // dismiss is logged instead of propagated.
            loadingDialog.dismiss();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "hideLoadingDialog error");
        }
    }

    private void showPermissionHint(String message) {
        if (permissionHintDialog.isAdded()) return;
        permissionHintDialog.setTitleText(activity.getString(R.string.ysai_permission_hint));
        permissionHintDialog.setContentText(message);
        permissionHintDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    private void hidePermissionHint() {
        // Dismissing only when added keeps permission-result callbacks from touching a dialog that
        // was never shown.
        if (!permissionHintDialog.isAdded()) return;
        permissionHintDialog.dismiss();
    }

    private void showPromptDialog(String message, TipDialog.OnDialogClickListener dialogListener) {
        // If a prompt is already showing, the new request is ignored and its listener is not
        // called.
        if (promptDialog.isAdded()) return;
        promptDialog.setType(0);
        promptDialog.setShowCancel(true);
        promptDialog.setTitleText(activity.getString(R.string.ysai_tip));
        promptDialog.setContentText(message);
        promptDialog.setOnDialogClickListener(dialogListener);
        promptDialog.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Maps server result codes to string resources. 103, 107 and any unlisted code share the
     * generic auth-failed text; 110 and 112 share one text; 0 maps to the success text. For
     * example, 112 selects the duplicate license-used message.
     */
    private String errorMessageFor(int errorCode) {
        int resId;
        switch (errorCode) {
            case 0:
                resId = R.string.ysai_auth_success;
                break;
            case 101:
                resId = R.string.ysai_activation_failed_license_invalid;
                break;
            case 107:
                resId = R.string.ysai_auth_fail;
                break;
            case 113:
                resId = R.string.ysai_activation_failed_header_data_error;
                break;
            case 102:
                resId = R.string.ysai_activation_failed_license_used;
                break;
            case 110:
            case 112:
                resId = R.string.ysai_activation_failed_license_used_duplicate;
                break;
            case 500:
                resId = R.string.ysai_activation_failed_network_error;
                break;
            case 501:
                resId = R.string.ysai_activation_failed_network_error_duplicate;
                break;
            case 502:
                resId = R.string.ysai_activation_failed_network_error_triple;
                break;
            case 105:
                resId = R.string.ysai_activation_failed_expired;
                break;
            case 114:
                resId = R.string.ysai_activation_failed_request_data_error;
                break;
            case 111:
                resId = R.string.ysai_unbind_failed_remote_server_error;
                break;
            case 108:
                resId = R.string.ysai_unbind_failed_already_bound;
                break;
            case 109:
                resId = R.string.ysai_unbind_failed_not_activated;
                break;
            case 103:
                resId = R.string.ysai_auth_fail;
                break;
            case 104:
                resId = R.string.ysai_activation_failed_param_incomplete;
                break;
            case 106:
                resId = R.string.ysai_activation_failed_license_format_error;
                break;
            default:
                resId = R.string.ysai_auth_fail;
                break;
        }
        return activity.getString(resId);
    }

    /**
     * Result callback for startWithCallback. It receives onSuccess at most through the activated
     * path, and onCancel for errors, refusals, the purchase page and dismissals.
     */
    public interface AuthListener {
        /**
         * 鉴权成功回调。
         */
        void onSuccess();

        /**
         * 鉴权取消或未完成时回调。
         */
        void onCancel();
    }

    /**
     * Two-way outcome used to chain the notification and voice permission steps.
     */
    public interface PermissionCallback {
        void onAllowed();

        void onDenied();
    }

    /**
     * Called from finishAuth's posted task once the server reports the device as activated.
     */
    public interface SuccessCallback {
        void onSuccess();
    }
}
