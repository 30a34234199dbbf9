/*
 * Drives a home screen whose tiles open feature screens, each behind a chain of checks: first
 * notification and then voice permissions, then network and earphone preconditions, then a check
 * for a recording in progress, then authorization, and only then the tile's own action.
 * Authorization asks UserManager for the device's state and branches into an error message, a
 * rejection notice, QR-code activation, payment or, when activated, voice assistant initialisation
 * that installs a wake-up listener. The dialogs are single instances held in fields, and
 * messageDialog is shared by many prompts. Device and license listeners are registered in initData
 * and removed in onDestroy.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.king.camera.scan.CameraScan;
import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;
import com.selviro.ai.data.DeviceListItem;
import com.selviro.ai.data.VoiceAssistantTask;
import com.selviro.ai.data.response.UserInfo;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AIHomeRecordCardBinding;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.AudioFocusHelper;
import unnamed.ConfirmDialog;
import unnamed.DeviceManager;
import unnamed.DeviceListDialog;
import unnamed.ClickAction;
import unnamed.LoadingDialogFragment;
import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.Navigator;
import unnamed.PermissionHintDialog;
import unnamed.PermissionUtils;
import unnamed.StringUtils;
import unnamed.ToastUtil;
import unnamed.VoiceAssistantDialog;
import unnamed.UserManager;
import unnamed.Analytics;
import unnamed.VolumeController;
import unnamed.WakeUpManager;
import unnamed.RecordManager;
import unnamed.TaskQueue;
import unnamed.MacUtils;
import unnamed.AccountManager;
import unnamed.NetworkUtils;
import unnamed.VoiceAssistantTaskType;
import unnamed.EarphoneManager;
import unnamed.ExtraFeatureLauncher;
import unnamed.DeviceAuthNotice;

/**
 * The binding field used throughout is the AIHomeRecordCardBinding returned by createBinding.
 */
public class AIHomeRecordCardActivity extends BaseActivity<AIHomeRecordCardBinding> {

    /**
     * Shared by the auth, payment, error, success, connection and record-save prompts. Each show
     * method returns early while the dialog is added, so a second prompt raised while one is
     * visible is dropped rather than queued.
     */
    public final ConfirmDialog messageDialog = new ConfirmDialog();
    /**
     * Asks the user to confirm which device a scanned activation code will be applied to, before
     * UserManager.activate is called.
     */
    public final ConfirmDialog authConfirmDialog = new ConfirmDialog();
    public final DeviceListDialog deviceListDialog = new DeviceListDialog();
    /**
     * Explains a permission before the system prompt appears. If it is already showing, a new
     * request is dropped together with its callbacks.
     */
    public final ConfirmDialog tipDialog = new ConfirmDialog();
    public final PermissionHintDialog permissionHintDialog = new PermissionHintDialog();
    /**
     * Stays up for the duration of runAuthFlow. Every checkAuth branch hides it except
     * onActivated, where createAuthCallback hides it once voice assistant init calls back.
     */
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    /**
     * Created in initView and used only by voice tasks 25 and 26 in dispatchVoiceTask.
     */
    public VolumeController statusHelper;
    /**
     * One-shot gate for the notification prompt. It starts true and is cleared on the first
     * requireNotificationPermission call, and every later call goes straight to onDenied, so the
     * notification permission is asked for at most once per activity instance.
     */
    public boolean permissionChecked = true;

    /**
     * Run after checkAuth reports activated and voice assistant init has completed; never run on
     * the error, rejected, unactivated or unpaid branches.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Outcome of a permission step. A step can also end without calling either method, for example
     * on a partial grant or when the tip dialog is already showing.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity is started; startQrScan only launches it later.
     */
    public final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContract<Intent, String>() {

                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, Intent input) {
                    // startQrScan builds the complete scanner intent, so it is passed through
                    // unchanged.
                    return input;
                }

                @Override
                public String parseResult(int resultCode, @Nullable Intent intent) {
                    // A cancelled scan or a missing result intent yields null, which the handler
                    // below treats the same as an empty code.
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        return intent.getStringExtra(CameraScan.SCAN_RESULT);
                    }
                    return null;
                }
            }, s -> {
                // A null or empty code shows the generic auth failure. Otherwise the user confirms
                // the target device before the code is sent for activation.
                if (StringUtils.isEmpty(s)) {
                    showAuthFailure();
                } else {
                    showDeviceConfirm(new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // The loading dialog covers the activate call, and both outcomes hide
                            // it before showing their result dialog.
                            showLoadingDialog();
                            UserManager.getInstance().activate(s, new UserManager.ActivateCallback() {
                                @Override
                                public void onSuccess() {
                                    hideLoadingDialog();
                                    // The success dialog's confirm button reruns runAuthFlow,
                                    // which carries the newly activated device on to voice
                                    // assistant init.
                                    showAuthSuccessDialog();
                                }

                                @Override
                                public void onFail(int errorCode, String errorMsg) {
                                    hideLoadingDialog();
                                    showAuthErrorCode(errorCode, errorMsg);
                                }
                            });
                        }

                        // Cancelling the device confirmation discards the scanned code; the user
                        // must scan again.
                        @Override
                        public void onCancel() {

                        }
                    });
                }
            });

    /**
     * Keeps the device label and the switch icon in step with DeviceManager. Both callbacks do
     * nothing unless device switching is enabled in AppSettings.
     */
    public final DeviceManager.DeviceListener deviceCallback = new DeviceManager.DeviceListener() {
        @Override
        public void onCurrentDeviceChanged(DeviceInfo deviceInfo) {
            super.onCurrentDeviceChanged(deviceInfo);
            boolean deviceSwitchEnabled = AppSettings.getInstance().isAutoUpdateDeviceInfo();
            if (deviceSwitchEnabled) {
                // A null device leaves the previously shown name in place.
                if (deviceInfo == null) {
                    return;
                }
                binding.tvDeviceName.setText(deviceInfo.getDeviceName());
            }
        }

        @Override
        public void onHaveDeviceConnected(boolean isHave) {
            super.onHaveDeviceConnected(isHave);
            boolean deviceSwitchEnabled = AppSettings.getInstance().isAutoUpdateDeviceInfo();
            if (deviceSwitchEnabled) {
                UserManager userManager = UserManager.getInstance();
                // With a fixed device, the switch icon keeps whatever visibility it already has,
                // whatever the list contents.
                if (userManager.isDeviceLocked()) {
                    return;
                }
                binding.ivSwitchDevice.setVisibility(isHave ? View.VISIBLE : View.GONE);
            }
        }
    };
    /**
     * Any license change recomputes tile visibility. refreshViewState posts its work with
     * runOnUiThread, so this listener can be called from any thread.
     */
    public final UserManager.LicenseListener loginCallback = new UserManager.LicenseListener() {
        @Override
        public void onLicenseChanged(String deviceId, String license, int licenseType) {
            refreshViewState();
        }
    };

    @Override
    public void initData() {
        Analytics analytics = Analytics.getInstance();
        analytics.init();
        // When this extra is true, the voice assistant opens with its welcome once permissions,
        // preconditions and authorization have passed.
        boolean autoWakeup = getIntent().getBooleanExtra("is_auto_wake_up", false);

        // Authorization is checked up front only for a host-given licence or when a valid MAC is
        // stored, and otherwise waits until the first tile tap. The empty success callbacks mean
        // only the side effects of the flow are wanted here: assistant init and the wake-up
        // listener.
        if (UserManager.getInstance().isAutoActivate()) {
            runAuthFlow(() -> {
            });
        } else if (MacUtils.isValid(UserManager.getInstance().getDeviceMac())) {
            runAuthFlow(() -> {
            });
        }

        if (autoWakeup) {
            // requirePermissionsThen runs its own auth flow before the action, separately from the
            // one started above.
            requirePermissionsThen(() -> startVoiceAssistantIfReady(true));
        }

        // Both listeners are removed in onDestroy. Without that removal the singletons would keep
        // referring to this activity after it is gone.
        DeviceManager.getInstance().addListener(deviceCallback);
        UserManager.getInstance().addLicenseListener(loginCallback);
    }

    @Override
    public void initListener() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.ivAvatar.setOnClickListener(v -> {
            // The avatar needs the network. A logged-in user goes to the profile screen and anyone
            // else goes to login.
            if (NetworkUtils.isConnected(this)) {
                if (AccountManager.getInstance().isLoggedIn()) {
                    Navigator.start(this, UserInfoActivity.class);
                } else {
                    Navigator.start(this, LoginActivity.class);
                }
            } else {
                showConnectTip();
            }
        });
        binding.ivSwitchDevice.setOnClickListener(v -> showDeviceList());
        // Most tiles go through requirePermissionsThen, so a tap opens nothing until permissions,
        // network and earphone checks, the recording check and authorization have all passed.
        binding.layoutMachineTranslation.setOnClickListener(v -> requirePermissionsThen(() -> Navigator.start(this, MachineTranslationActivity.class)));
        binding.layoutConvTranslation.setOnClickListener(v -> requirePermissionsThen(() -> Navigator.start(this, ConvTranslationActivity.class)));
        binding.layoutVoiceTranslation.setOnClickListener(v -> requirePermissionsThen(() -> Navigator.start(this, VoiceTranslationActivity.class)));
        binding.layoutSimulInterp.setOnClickListener(v -> requirePermissionsThen(() -> Navigator.start(this, SimulInterpActivity.class)));
        binding.layoutAiChat.setOnClickListener(v -> requirePermissionsThen(() -> Navigator.start(this, AIChatActivity.class)));
        binding.layoutAiDraw.setOnClickListener(v -> requirePermissionsThen(() -> {
            // In lite mode the AI draw tile passes every check and then opens nothing.
            if (!AppSettings.getInstance().isLiteMode()) {
                Navigator.start(this, AIDrawActivity.class);
            }
        }));
        binding.layoutFreeTalk.setOnClickListener(v -> requirePermissionsThen(() -> {
            // Screens that record or handle calls release RecordManager first. This point is
            // reached only when no recording is running, because requirePermissionsThen stops at
            // showRecordSaveTip otherwise.
            RecordManager.getInstance().release();
            Navigator.start(this, FreeTalkActivity.class);
        }));
        binding.layoutVoiceAssistant.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // WakeUpManager.start runs even when startVoiceAssistant returns early on the
                // earphone check.
                requirePermissionsThen(() -> {
                    startVoiceAssistant();
                    WakeUpManager.getInstance().start();
                });
            }
        });
        // Settings opens directly, with no permission or auth checks.
        binding.ivSettings.setOnClickListener(v -> Navigator.start(this, SettingsActivity.class));
        binding.layoutExtraFeature.setOnClickListener(v -> requirePermissionsThen(() -> {
            if (!AppSettings.getInstance().isLiteMode()) {
                ExtraFeatureLauncher.launch(this);
            }
        }));
        binding.layoutRecord.setOnClickListener(v -> requirePermissionsThen(() -> {
            RecordManager.getInstance().release();
            // The same record-list-style flag also decides whether layoutHongEnWeb is shown in
            // initView.
            Class<?> targetClass = AppSettings.getInstance().isHongEn() ? RecordListActivity.class : CardRecordListActivity.class;
            Navigator.start(this, targetClass);
        }));
        binding.layoutHongEnWeb.setOnClickListener(v -> requirePermissionsThen(() -> {
            RecordManager.getInstance().release();
            Navigator.start(this, HongEnWebActivity.class);
        }));
        binding.layoutCallTranslation.setOnClickListener(v -> requirePermissionsThen(() -> {
            RecordManager.getInstance().release();
            Navigator.start(this, CallTranslationActivity.class);
        }));
        binding.layoutCallRecord.setOnClickListener(v -> requirePermissionsThen(() -> {
            RecordManager.getInstance().release();
            // Starts the activity directly instead of going through Navigator like the other
            // tiles.
            startActivity(new Intent(this, CallRecordActivity.class));
        }));
    }

    @Override
    public void initView() {
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppSettings.getInstance().setBackgroundMode(false);
        boolean showBack = AppSettings.getInstance().isShowHomeBack();
        binding.ivBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
        binding.tvTitle.setVisibility(showBack ? View.VISIBLE : View.GONE);
        statusHelper = new VolumeController(this);
        binding.ivAvatar.setVisibility(AppSettings.getInstance().isEnableUserModule() ? View.VISIBLE : View.GONE);
        // refreshViewState, which runs in every onResume, sets this tile and the AI draw tile to
        // GONE, so the value set here lasts only until the first resume.
        binding.layoutExtraFeature.setVisibility(!AppSettings.getInstance().isLiteMode() && AppSettings.getInstance().isShowDiscover() ? View.VISIBLE : View.GONE);
        binding.layoutRecord.setVisibility(AppSettings.getInstance().isShowRecordSummary() ? View.VISIBLE : View.GONE);
        binding.layoutVoiceAssistant.setVisibility(AppSettings.getInstance().isEnableVoice() && AppSettings.getInstance().isVoiceAssistantShow() ? View.VISIBLE : View.GONE);
        binding.layoutFreeTalk.setVisibility(AppSettings.getInstance().isShowFreeTalk() ? View.VISIBLE : View.GONE);
        // The HongEnWeb tile is shown only in record-list style.
        binding.layoutHongEnWeb.setVisibility(!AppSettings.getInstance().isHongEn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the loading dialog and asks UserManager.checkAuth for the device state. Only
     * onActivated reaches successCallback, through startAuthFlow and voice assistant init. Every
     * other branch hides the loading dialog, shows a prompt and drops the callback, so the tile
     * action that started the flow does not run. Example: an unpaid device goes to openAuthPay,
     * which shows only a toast if the user is not logged in.
     */
    public final void runAuthFlow(SuccessCallback successCallback) {
        showLoadingDialog();
        UserManager.getInstance().checkAuth(new UserManager.AuthCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                hideLoadingDialog();
                showAuthErrorCode(errorCode, errorMsg);
            }

            @Override
            public void onLoginRequired() {
                hideLoadingDialog();
                DeviceAuthNotice.show(AIHomeRecordCardActivity.this);
            }

            @Override
            public void onAuthRequired() {
                hideLoadingDialog();
                showAuthDialog();
            }

            @Override
            public void onActivated() {
                // The loading dialog stays up on purpose here; createAuthCallback hides it when
                // init finishes.
                startAuthFlow(successCallback);
            }

            @Override
            public void onPayRequired() {
                hideLoadingDialog();
                openAuthPay();
            }
        });
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Confirming starts the QR scan,
     * which asks for the camera permission first if needed, and cancelling leaves the device
     * unactivated.
     */
    private void showAuthDialog() {
        if (messageDialog.isAdded()) {
            return;
        }
        // Because messageDialog is shared, type, cancelability, cancel button, text and listener
        // are all set again on each use so nothing is left over from the previous prompt.
        messageDialog.setType(0);
        messageDialog.setCancelable(false);
        messageDialog.setShowCancel(true);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_auth_tip));
        messageDialog.setConfirmText(getString(R.string.ysai_scanning));
        messageDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                startQrScan();
            }

            @Override
            public void onCancel() {
            }
        });
        messageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Takes the current device from DeviceManager. With no device both strings stay empty, which
     * makes showDeviceConfirmDialog fall back to the stored MAC.
     */
    private void showDeviceConfirm(ConfirmDialog.ConfirmCallback listener) {
        String deviceMac = "";
        String deviceName = "";
        DeviceInfo deviceInfo = DeviceManager.getInstance().getCurrentDevice();
        if (deviceInfo != null) {
            deviceMac = deviceInfo.getMac();
            deviceName = deviceInfo.getDeviceName();
        }
        showDeviceConfirmDialog(deviceMac, deviceName, listener);
    }

    private void showDeviceConfirmDialog(String mac, String deviceName, ConfirmDialog.ConfirmCallback listener) {
        if (authConfirmDialog.isAdded()) {
            return;
        }
        authConfirmDialog.setTitle(getString(R.string.ysai_tip));
        String content;
        // If either the MAC or the name is missing, both are replaced: the MAC comes from
        // UserManager and the name is derived from it by MacUtils.toDeviceName. A device with a
        // MAC but no name therefore shows the stored MAC, not its own.
        if (StringUtils.isEmpty(mac) || StringUtils.isEmpty(deviceName)) {
            mac = UserManager.getInstance().getDeviceMac();
            content = getString(R.string.ysai_auth_device_confirm_tip, MacUtils.toDeviceName(mac), mac);
        } else {
            content = getString(R.string.ysai_auth_device_confirm_tip, deviceName, mac);
        }
        authConfirmDialog.setContent(content);
        authConfirmDialog.setListener(listener);
        authConfirmDialog.show(getSupportFragmentManager(), TAG);
    }

    private void showAuthFailure() {
        showMessageDialog(getString(R.string.ysai_auth_fail));
    }

    /**
     * Format: the localized text, then the code in full-width parentheses, a newline and the
     * server message. For example, code 105 with message "x" becomes the expired-license text,
     * then （105）, then a line reading x.
     */
    private void showAuthErrorCode(int errorCode, String errorMsg) {
        showMessageDialog(getErrorMessage(errorCode) + "（"+errorCode+"）" +"\n" + errorMsg);
    }

    /**
     * Offers payment. Confirming goes to openAuthPay, which still requires a logged-in user.
     */
    public final void showAuthPayDialog() {
        if (messageDialog.isAdded()) {
            return;
        }
        messageDialog.setType(0);
        messageDialog.setCancelable(false);
        messageDialog.setShowCancel(true);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_auth_pay_tip));
        messageDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                openAuthPay();
            }

            @Override
            public void onCancel() {
            }
        });
        messageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * A purely informational prompt with no cancel button. The no-op listener replaces whatever
     * the shared dialog last held, so confirming cannot fire a stale action such as a QR scan.
     */
    private void showMessageDialog(String msg) {
        if (messageDialog.isAdded()) {
            return;
        }
        messageDialog.setType(0);
        messageDialog.setCancelable(false);
        messageDialog.setShowCancel(false);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(msg);
        messageDialog.setListener(new ConfirmDialog.ConfirmCallback() {
                             @Override
                             public void onConfirm() {
                             }

                             @Override
                             public void onCancel() {
                             }
                         }
        );
        messageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Unlike the other prompts this one can be dismissed. Only the confirm button reruns
     * runAuthFlow; dismissing it any other way skips the re-check.
     */
    private void showAuthSuccessDialog() {
        if (messageDialog.isAdded()) {
            return;
        }
        messageDialog.setType(0);
        messageDialog.setCancelable(true);
        messageDialog.setShowCancel(false);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_auth_success));
        messageDialog.setListener(new ConfirmDialog.ConfirmCallback() {
                             @Override
                             public void onConfirm() {
                                 runAuthFlow(() -> {
                                 });
                             }

                             @Override
                             public void onCancel() {
                             }
                         }
        );
        messageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Shown when the network is unavailable, either from the avatar tap or from
     * checkPreconditions.
     */
    private void showConnectTip() {
        if (messageDialog.isAdded()) {
            return;
        }
        messageDialog.setType(0);
        messageDialog.setCancelable(false);
        messageDialog.setShowCancel(false);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_connect_tip));
        messageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Shown instead of the requested action while a recording is running. Confirming saves the
     * recording through RecordManager but does not continue to the original action, so the user
     * has to tap the tile again.
     */
    public final void showRecordSaveTip() {
        if (messageDialog.isAdded()) {
            return;
        }
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_device_recording_save_tip));
        messageDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                RecordManager.getInstance().save();
            }

            @Override
            public void onCancel() {
            }
        });
        messageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * A selection builds a fresh DeviceInfo that copies the MAC, name and connected flag, and
     * hands it to DeviceManager.switchDevice. The label on screen is updated only by
     * deviceCallback, not here.
     */
    private void showDeviceList() {
        if (deviceListDialog.isAdded()) {
            return;
        }
        deviceListDialog.setListener(new DeviceListDialog.Listener() {
            @Override
            public void onDeviceSelected(DeviceListItem deviceListItem) {
                DeviceInfo deviceInfo = new DeviceInfo();
                deviceInfo.setMac(deviceListItem.getMac());
                deviceInfo.setDeviceName(deviceListItem.getDeviceName());
                deviceInfo.setConnected(deviceListItem.isConnected());
                DeviceManager.getInstance().connectDevice(deviceInfo);
            }

            @Override
            public void onCancel() {
            }
        });
        List<DeviceInfo> deviceInfoList = DeviceManager.getInstance().getConnectedDevices();
        List<DeviceListItem> items = new ArrayList<>();
        // Every known device is wrapped for display; an empty device list shows an empty dialog.
        for (DeviceInfo deviceInfo : deviceInfoList) {
            DeviceListItem item = new DeviceListItem(deviceInfo);
            items.add(item);
        }
        deviceListDialog.setDevices(items);
        deviceListDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * The isAdded guard prevents a second show when auth flows overlap. An IllegalStateException,
     * which FragmentManager throws for a commit after the state is saved, is logged instead of
     * crashing.
     */
    private void showLoadingDialog() {
        if (loadingDialog.isAdded()) {
            return;
        }
        loadingDialog.setCancelable(false);
        try {
            loadingDialog.show(getSupportFragmentManager(), TAG);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "showLoadingDialog error");
        }
    }

    /**
     * Called without an isAdded check, so it also runs when nothing is showing. Any
     * IllegalStateException from dismiss is logged.
     */
    private void hideLoadingDialog() {
        try {
            loadingDialog.dismiss();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "hideLoadingDialog error");
        }
    }

    /**
     * Stays above the system permission prompt while the request is pending. Each request callback
     * dismisses it through dismissPermissionDialog.
     */
    private void showPermissionHint(String message) {
        if (permissionHintDialog.isAdded()) {
            return;
        }
        permissionHintDialog.setTitle(getString(R.string.ysai_permission_hint));
        permissionHintDialog.setMessage(message);
        permissionHintDialog.show(getSupportFragmentManager(), TAG);
    }

    private void dismissPermissionDialog() {
        if (!permissionHintDialog.isAdded()) {
            return;
        }
        permissionHintDialog.dismiss();
    }

    /**
     * Order: permissions, then checkPreconditions, then the recording check, then runAuthFlow,
     * then the action. A denial, a blocked precondition, an active recording or a failed auth each
     * end the chain silently or with a prompt, and the action does not run.
     */
    private void requirePermissionsThen(Runnable action) {
        requirePermissions(new PermissionCallback() {
            @Override
            public void onGranted() {
                // checkPreconditions returns true when the action must stop; it has already shown
                // the reason to the user.
                if (checkPreconditions()) {
                    return;
                }
                boolean recording = RecordManager.getInstance().isRecording();
                if (recording) {
                    showRecordSaveTip();
                    return;
                }

                runAuthFlow(() -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }

            @Override
            public void onDenied() {

            }
        });
    }

    /**
     * Only API 33 and later treat POST_NOTIFICATIONS as a runtime permission, so earlier versions
     * report onDenied at once. requirePermissions treats both outcomes the same way.
     */
    public final void requireNotificationPermission(PermissionCallback callback) {
        if (!permissionChecked) {
            callback.onDenied();
            return;
        }
        permissionChecked = false;
        if (Build.VERSION.SDK_INT >= 33) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            boolean granted = PermissionUtils.isGranted(this, permission);
            if (granted) {
                callback.onGranted();
                return;
            }
            showTipDialog(getString(R.string.ysai_ai_open_notification_tip2), new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showPermissionHint(getString(R.string.ysai_ai_open_notification_tip2));
                    // The request callback reports onGranted whatever the user chose; the result
                    // lists are not inspected.
                    PermissionUtils.with(AIHomeRecordCardActivity.this).permission(permission).request((allGranted, grantedList, deniedList) -> {
                        dismissPermissionDialog();
                        callback.onGranted();
                    });
                }

                @Override
                public void onCancel() {
                    callback.onDenied();
                }
            });
        } else {
            callback.onDenied();
        }
    }

    public final void requirePermissions(PermissionCallback callback) {
        // After the notification step, whatever its outcome, check the voice permissions shortly afterwards
        requireNotificationPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                // The 100 ms delay gives the notification step's dialogs time to close first.
                // showTipDialog shows nothing while tipDialog is still added.
                MainThreadHandler.getInstance().postDelayed(() -> requireVoicePermissions(callback), 100L);
            }

            @Override
            public void onDenied() {
                MainThreadHandler.getInstance().postDelayed(() -> requireVoicePermissions(callback), 100L);
            }
        });
    }

    /**
     * Android 12 (API 31) and later also need BLUETOOTH_CONNECT. Example: on API 31, with the
     * microphone granted but Bluetooth not, the prompt requests both; on API 30 only RECORD_AUDIO
     * is checked or requested.
     */
    public final void requireVoicePermissions(PermissionCallback callback) {
        List<String> permissions;
        boolean has12;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            has12 = true;
            permissions = List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            has12 = false;
            permissions = List.of(Manifest.permission.RECORD_AUDIO);
        }

        boolean hasRecord = PermissionUtils.isGranted(this, Manifest.permission.RECORD_AUDIO);
        // Counts as granted automatically when Bluetooth connect is not a runtime permission on
        // this API level.
        boolean hasBt12 = !has12 || PermissionUtils.isGranted(this, Manifest.permission.BLUETOOTH_CONNECT);
        if (hasRecord && hasBt12) {
            callback.onGranted();
        } else {
            showTipDialog(getString(R.string.ysai_voice_assistant_permission_prompt), new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showPermissionHint(getString(R.string.ysai_voice_assistant_permission_prompt));
                    PermissionUtils.with(AIHomeRecordCardActivity.this).permissions(permissions).request((allGranted, grantedList, deniedList) -> {
                        dismissPermissionDialog();
                        // A partial grant calls neither onGranted nor onDenied, so the chain stops
                        // without a message.
                        if (allGranted) {
                            callback.onGranted();
                        }
                    });
                }

                @Override
                public void onCancel() {
                    callback.onDenied();
                }
            });
        }
    }

    /**
     * The scanner opens at once if the camera permission is already granted. Otherwise it opens
     * only after a full grant from the prompt; a refusal or a cancel ends silently.
     */
    private void startQrScan() {
        Intent intent = new Intent(this, QRCodeScanActivity.class);
        boolean granted = PermissionUtils.isGranted(this, Manifest.permission.CAMERA);
        if (!granted) {
            showTipDialog(getString(R.string.ysai_camera_permission_prompt), new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    showPermissionHint(getString(R.string.ysai_camera_permission_prompt));
                    PermissionUtils.with(AIHomeRecordCardActivity.this).permission(Manifest.permission.CAMERA).request((allGranted, grantedList, deniedList) -> {
                        dismissPermissionDialog();
                        if (allGranted) {
                            scanLauncher.launch(intent);
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
            return;
        }
        scanLauncher.launch(intent);
    }

    /**
     * If a tip is already visible, this request is dropped and its listener never runs, so the
     * caller's PermissionCallback receives neither outcome.
     */
    private void showTipDialog(String content, ConfirmDialog.ConfirmCallback listener) {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setType(0);
        tipDialog.setShowCancel(true);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(content);
        tipDialog.setListener(listener);
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Returns true when the caller must stop: with no network it shows the connection tip, and
     * when an earphone is required but not connected it shows a toast. Network is checked first,
     * so with both problems only the connection tip appears.
     */
    private boolean checkPreconditions() {
        if (!NetworkUtils.isConnected(this)) {
            showConnectTip();
            return true;
        }
        AppSettings appSettings = AppSettings.getInstance();
        boolean earphoneRequired = appSettings.isForceUseEarphone();
        boolean earphoneConnected = EarphoneManager.getInstance().isConnected();
        if (earphoneRequired && !earphoneConnected) {
            String content = getString(R.string.ysai_use_earphone_tip);
            ToastUtil.show(this, content);
            return true;
        }
        return false;
    }

    /**
     * The authorized mark is set before init starts, and the task posted to TaskQueue reports back
     * through the callback built by createAuthCallback.
     */
    public final void startAuthFlow(SuccessCallback callback) {
        AppSettings.getInstance().markAuthorized();
        TaskQueue.getInstance().post(createAuthCallback(callback));
    }

    /**
     * The callback installs the wake-up listener, then hides the loading dialog and runs the
     * caller's success callback. Since every successful runAuthFlow passes through here, the
     * wake-up listener is replaced on each pass.
     */
    public final TaskQueue.Task createAuthCallback(SuccessCallback callback) {
        return () -> {
            WakeUpManager.getInstance().setListener(event -> {
                // A wake-up while the dialog is showing is forwarded to it; otherwise the
                // assistant opens with its welcome, provided preconditions pass.
                Fragment dialog = voiceAssistantDialog;
                if (dialog != null && dialog.isAdded()) {
                    voiceAssistantDialog.stopChat();
                } else {
                    startVoiceAssistantIfReady(true);
                }
            });
            hideLoadingDialog();
            if (callback != null) {
                callback.onSuccess();
            }
        };
    }

    /**
     * Created lazily on first open and reused after that. It is null until then, which the wake-up
     * listener checks.
     */
    public VoiceAssistantDialog voiceAssistantDialog;

    /**
     * Hides the tile while the assistant is open; onTask and onDismiss make it visible again. The
     * earphone check comes before hiding, so a blocked start leaves the tile visible.
     */
    private void startVoiceAssistant() {
        AppSettings appSettings = AppSettings.getInstance();
        boolean earphoneRequired = appSettings.isForceUseEarphone();
        boolean earphoneConnected = EarphoneManager.getInstance().isConnected();
        if (earphoneRequired && !earphoneConnected) {
            String content = getString(R.string.ysai_use_earphone_tip);
            ToastUtil.show(this, content);
            return;
        }
        binding.layoutVoiceAssistant.setVisibility(View.INVISIBLE);
        startVoiceAssistantIfReady(false);
    }

    /**
     * showWelcome is true for wake-up and auto start, and false when the user taps the tile.
     */
    private void startVoiceAssistantIfReady(boolean showWelcome) {
        if (checkPreconditions()) {
            return;
        }
        showVoiceAssistantDialog(showWelcome);
    }

    /**
     * Audio focus is requested just before show and abandoned in both onTask and onDismiss. The
     * listener is set again on every open because the dialog instance is reused.
     */
    private void showVoiceAssistantDialog(boolean showWelcome) {
        if (voiceAssistantDialog == null) {
            voiceAssistantDialog = new VoiceAssistantDialog();
        }

        if (voiceAssistantDialog.isAdded()) {
            return;
        }

        voiceAssistantDialog.setPlayWelcome(showWelcome);
        voiceAssistantDialog.setListener(new VoiceAssistantDialog.VoiceAssistantListener() {
            @Override
            public void onTask(VoiceAssistantTask task) {
                binding.layoutVoiceAssistant.setVisibility(View.VISIBLE);
                AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
                // The tile is restored and focus released before dispatching, so a task that
                // leaves the screen does not hold audio focus.
                dispatchVoiceTask(task);
            }

            @Override
            public void onDismiss() {
                binding.layoutVoiceAssistant.setVisibility(View.VISIBLE);
                AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
            }
        });

        AudioFocusHelper.requestFocus(AppContextProvider.getContext());
        try {
            // A failed show is logged instead of crashing; the tile comes back and focus is released.
            voiceAssistantDialog.show(getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            Logger.e(TAG, "show error");
            binding.layoutVoiceAssistant.setVisibility(View.VISIBLE);
            AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
        }
    }

    /**
     * Recomputes the tiles whose visibility depends on settings or license state. It runs on every
     * resume and on every license change.
     */
    private void refreshViewState() {
        runOnUiThread(() -> {
            binding.layoutExtraFeature.setVisibility(View.GONE);
            binding.layoutAiDraw.setVisibility(View.GONE);

            binding.layoutVoiceAssistant.setVisibility(AppSettings.getInstance().isEnableVoice() && AppSettings.getInstance().isVoiceAssistantShow() ? View.VISIBLE : View.GONE);
            // Call translation and call record share the same condition and always appear or
            // disappear together.
            binding.layoutCallTranslation.setVisibility(AppSettings.getInstance().isEnableCallTranslation() && UserManager.getInstance().isCallSupported() ? View.VISIBLE : View.GONE);
            binding.layoutCallRecord.setVisibility(AppSettings.getInstance().isEnableCallTranslation() && UserManager.getInstance().isCallSupported() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Maps a numeric error code to a localized message. Codes 103, 107, -1 and any unlisted code
     * give the generic auth failure, and 110 and 112 share one text. For example, 112 returns the
     * same string as 110.
     */
    private String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return getString(R.string.ysai_auth_success);

            case 500:
                return getString(R.string.ysai_activation_failed_network_error);
            case 501:
                return getString(R.string.ysai_activation_failed_network_error_duplicate);
            case 502:
                return getString(R.string.ysai_activation_failed_network_error_triple);

            case 103:
            case 107:
            case -1:
                return getString(R.string.ysai_auth_fail);

            case 110:
            case 112:
                return getString(R.string.ysai_activation_failed_license_used_duplicate);

            case 113:
                return getString(R.string.ysai_activation_failed_header_data_error);
            case 114:
                return getString(R.string.ysai_activation_failed_request_data_error);

            case 101:
                return getString(R.string.ysai_activation_failed_license_invalid);
            case 106:
                return getString(R.string.ysai_activation_failed_license_format_error);

            case 108:
                return getString(R.string.ysai_unbind_failed_already_bound);
            case 109:
                return getString(R.string.ysai_unbind_failed_not_activated);
            case 105:
                return getString(R.string.ysai_activation_failed_expired);
            case 111:
                return getString(R.string.ysai_unbind_failed_remote_server_error);

            case 104:
                return getString(R.string.ysai_activation_failed_param_incomplete);

            case 102:
                return getString(R.string.ysai_activation_failed_license_used);

            default:
                return getString(R.string.ysai_auth_fail);
        }
    }

    /**
     * Requires a logged-in user, otherwise it shows only a toast. The device name, MAC, bid and
     * pid travel to AuthPayActivity as intent extras.
     */
    private void openAuthPay() {
        boolean loggedIn = AccountManager.getInstance().isLoggedIn();
        if (!loggedIn) {
            ToastUtil.show(this, getString(R.string.ysai_please_log_in));
            return;
        }
        Intent intent = new Intent(this, AuthPayActivity.class);
        intent.putExtra("device_name", AppSettings.getInstance().getDeviceName());
        intent.putExtra("device_mac", UserManager.getInstance().getDeviceMac());
        intent.putExtra("device_bid", AppSettings.getInstance().getDeviceBid());
        intent.putExtra("device_pid", AppSettings.getInstance().getDevicePid());
        startActivity(intent);
    }

    /**
     * A logged-in user with no stored user info keeps the current image. An empty icon URL shows
     * the default avatar; otherwise Glide loads the URL into the view.
     */
    private void loadUserAvatar() {
        boolean loggedIn = AccountManager.getInstance().isLoggedIn();
        if (loggedIn) {
            UserInfo userInfo = AccountManager.getInstance().getUserInfo();
            if (userInfo == null) {
                return;
            }
            if (StringUtils.isEmpty(userInfo.getIconUrl())) {
                binding.ivAvatar.setImageResource(R.drawable.ai_ic_avatar);
            } else {
                Glide.with(this)
                        .load(userInfo.getIconUrl())
                        .into(binding.ivAvatar);
            }
        } else {
            binding.ivAvatar.setImageResource(R.drawable.ai_ic_avatar);
        }
    }

    /**
     * JUMP_ACTIVITY opens the task's target class. COMMON dispatches on the task code: 1 chat, 3
     * draw, 21 to 24 media control, 25 and 26 status adjustment, 27 dial. Other types and unknown
     * codes are ignored.
     */
    private void dispatchVoiceTask(VoiceAssistantTask voiceTask) {
        if (voiceTask.getVoiceAssistantTaskType() == VoiceAssistantTaskType.JUMP_ACTIVITY) {
            Navigator.start(this, voiceTask.getTargetActivityClass());
            return;
        }
        if (voiceTask.getVoiceAssistantTaskType() == VoiceAssistantTaskType.COMMON) {
            int taskCode = voiceTask.getTaskCode();
            if (taskCode == 1) {
                Navigator.start(this, AIChatActivity.class);
            } else if (taskCode == 3) {
                Navigator.start(this, AIDrawActivity.class);
            } else if (taskCode == 21) {
                AudioFocusHelper.playMedia(this);
            } else if (taskCode == 22) {
                AudioFocusHelper.pauseMedia(this);
            } else if (taskCode == 23) {
                AudioFocusHelper.nextTrack(this);
            } else if (taskCode == 24) {
                AudioFocusHelper.stopMedia(this);
            } else if (taskCode == 25) {
                // The first argument is +1 here and -1 for code 26, and the second is 1 in both
                // cases.
                statusHelper.adjust(1, 1);
            } else if (taskCode == 26) {
                statusHelper.adjust(-1, 1);
            } else if (taskCode == 27) {
                // Only the digits extracted from the spoken content go into the tel: URI. The
                // dialer is started only if some app resolves the intent, which avoids
                // ActivityNotFoundException.
                String content = StringUtils.extractNumber(voiceTask.getContent());
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + content));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This refresh hides the extra-feature and AI draw tiles on every resume, overriding
        // initView.
        refreshViewState();

        // Any media playback is stopped each time the screen returns to the foreground.
        AudioFocusHelper.stopMedia(this);
        boolean homeShowLoginAvatar = AppSettings.getInstance().isEnableUserModule();
        if (homeShowLoginAvatar) {
            boolean loggedIn = AccountManager.getInstance().isLoggedIn();
            boolean needLogin = AppSettings.getInstance().isForceLogin();
            // When the avatar is shown, login is required and the user is not logged in, the
            // activity finishes before the device and record refreshes run.
            if (!loggedIn && needLogin) {
                finish();
                return;
            } else {
                loadUserAvatar();
            }
        }

        DeviceManager.getInstance().refreshConnectionState();

        RecordManager.getInstance().refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops speech recognition whenever the screen is hidden. Within this activity,
        // WakeUpManager.start is called only from the voice assistant tile.
        WakeUpManager.getInstance().stop();
    }

    @Override
    public AIHomeRecordCardBinding createBinding() {
        return AIHomeRecordCardBinding.inflate(getLayoutInflater());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registrations in initData, so the singletons stop calling back into this
        // destroyed activity.
        DeviceManager.getInstance().removeListener(deviceCallback);
        UserManager.getInstance().removeLicenseListener(loginCallback);
    }

}
