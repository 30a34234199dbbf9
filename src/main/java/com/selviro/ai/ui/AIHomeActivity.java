/*
 * Hosts the AI feature home screen: each feature button funnels through runAfterPermissions, which
 * asks for notification permission once, then record-audio (and Bluetooth connect on Android 12
 * and up), checks network and headset, and runs connectDevice before the feature activity opens.
 * connectDevice asks UserManager for the activation state and, when activated, queues a start task
 * on TaskQueue that installs the wake-word listener, refreshes the buttons and finally runs the
 * caller's action. When authorization is required, a QR scan feeds the scanned text into
 * UserManager.activate, and success leads back to connectDevice. mainDialog is shared by the tip,
 * error, network and success prompts, and each show method returns early while it is already
 * added, so only one of them appears at a time. Device and license listeners are registered in
 * initData and removed in onDestroy, and wake-up listening runs between onResume and onStop.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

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

import unnamed.ActivityAiHomeBinding;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.AudioFocusHelper;
import unnamed.Analytics;
import unnamed.ChinaMobileAiManager;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.DeviceManager;
import unnamed.DeviceListDialog;
import unnamed.EarphoneManager;
import unnamed.PermissionHintDialog;
import unnamed.IntentHelper;
import unnamed.ListUtils;
import unnamed.LoadingDialogFragment;
import unnamed.AccountManager;
import unnamed.Logger;
import unnamed.MacUtils;
import unnamed.MainThreadHandler;
import unnamed.NetworkUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.PermissionUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import unnamed.StringUtils;
import unnamed.TalkCallback;
import unnamed.TaskQueue;
import unnamed.ToastUtil;
import unnamed.UserManager;
import unnamed.VolumeController;
import unnamed.VoiceAssistantDialog;
import unnamed.VoiceAssistantTaskType;
import unnamed.WakeUpManager;
import unnamed.Navigator;

/**
 * Binds to ActivityAiHomeBinding through createBinding; the base class is expected to call
 * createBinding, initView, initData and initListener, and every method below reads views through
 * binding.
 */
public class AIHomeActivity extends BaseActivity<ActivityAiHomeBinding> {

    /**
     * Dialog instances are created once and reused for the activity's lifetime; the isAdded guards
     * in the show methods rely on reusing the same instance to tell whether a prompt is already on
     * screen.
     */
    public final ConfirmDialog mainDialog = new ConfirmDialog();
    public final ConfirmDialog authConfirmDialog = new ConfirmDialog();
    public final DeviceListDialog deviceListDialog = new DeviceListDialog();
    public final ConfirmDialog permissionDialog = new ConfirmDialog();
    public final PermissionHintDialog hintDialog = new PermissionHintDialog();
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    /**
     * Created lazily by displayVoiceAssistantDialog and kept afterwards, so the wake-word listener
     * in buildStartTask can test it for null and isAdded to choose between stopChat and opening a
     * new dialog.
     */
    public VoiceAssistantDialog voiceAssistantDialog;
    public VolumeController volumeController;

    /**
     * true means the notification permission has not been asked yet; checkNotificationPermission
     * clears it on the first call, so every later call goes straight to onDenied.
     */
    public boolean notificationChecked = true;

    @Override
    public ActivityAiHomeBinding createBinding() {
        return ActivityAiHomeBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
Analytics.getInstance().init();
        boolean isAutoWakeUp = getIntent().getBooleanExtra("is_auto_wake_up", false);
        // A startup connection is attempted when auto-activation is set or a stored device MAC
        // passes MacUtils.isValid; the empty callbacks mean nothing runs after the start task
        // beyond its own work.
        if (UserManager.getInstance().isAutoActivate()) {
            connectDevice(() -> {

            });
        } else if (MacUtils.isValid(UserManager.getInstance().getDeviceMac())) {
            connectDevice(() -> {

            });
        }
        // The is_auto_wake_up extra opens the voice assistant with its welcome played, but only
        // after the same permission, prerequisite and activation chain used by the buttons.
        if (isAutoWakeUp) {
            runAfterPermissions(() -> showVoiceAssistantDialog(true));
        }
        // 添加设备当前连接与断开的回调
        DeviceManager.getInstance().addListener(deviceListener);
        // Both listeners are held in final fields so onDestroy can remove the same instances that
        // were added here.
        UserManager.getInstance().addLicenseListener(licenseListener);
    }

    @Override
    public void initListener() {
        binding.ivBack.setOnClickListener(view -> finish());
        binding.ivAvatar.setOnClickListener(view -> {
            // The network is checked before the login state, so without a connection neither the
            // user info nor the login screen opens and the network prompt shows instead.
            if (!NetworkUtils.isConnected(this)) {
                showConnectDialog();
                return;
            }
            if (AccountManager.getInstance().isLoggedIn()) {
                Navigator.start(this, UserInfoActivity.class);
            } else {
                Navigator.start(this, LoginActivity.class);
            }
        });
        binding.ivDeviceList.setOnClickListener(view -> showDeviceListDialog());
        // Each feature button wraps its start in runAfterPermissions; a refused voice permission
        // or a failed activation means the target activity never opens.
        binding.btnMachineTranslation.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, MachineTranslationActivity.class)
            );
        });
        binding.btnConvTranslation.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, ConvTranslationActivity.class)
            );
        });
        binding.btnVoiceTranslation.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, VoiceTranslationActivity.class)
            );
        });
        binding.btnSimulInterp.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, SimulInterpActivity.class)
            );
        });
        binding.btnAiChat.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, AIChatActivity.class)
            );
        });
        binding.btnAiDraw.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, AIDrawActivity.class)
            );
        });
        binding.btnFreeTalk.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, FreeTalkActivity.class)
            );
        });
        binding.btnVideoTranslation.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> Navigator.start(this, VideoTranslationActivity.class)
            );
        });
        // 语音助手
        binding.btnVoiceAssistant.setOnClickListener(new VoiceAssistantClickListener(this));

        binding.ivSettings.setOnClickListener(view -> Navigator.start(this, SettingsActivity.class));

        binding.btnSetWakeWord.setOnClickListener(view -> {
            runAfterPermissions(
                    () -> {
                        // The license test repeats the rule that hides this button, so a stale
                        // visible button does nothing once a license exists.
                        if (!AppSettings.getInstance().isOversea()) {
                            IntentHelper.openWakeWordSetting(this);
                        }
                    }
            );
        });

        binding.btnChinaMobile.setOnClickListener(view -> {
            runAfterPermissions(() -> {
                // A device without license support gets an error that appends UserManager's
                // license info text, and the device-info request is skipped.
                if (!UserManager.getInstance().isLicenseSupported()) {
                    showErrorDialog(getString(R.string.ysai_license_not_support) + "\n" + UserManager.getInstance().getLicenseInfo());
                    return;
                }
                if (!AppSettings.getInstance().isOversea()) {
                    fetchChinaMobileDeviceInfo();
                }
            });
        });

        binding.btnRecordList.setOnClickListener(view -> {
            runAfterPermissions(() -> Navigator.start(this, RecordListActivity.class));
        });

        binding.btnCallTranslation.setOnClickListener(view -> {
            runAfterPermissions(() -> Navigator.start(this, CallTranslationActivity.class));
        });

        binding.btnSpeechRecognition.setOnClickListener(view -> {
            runAfterPermissions(() -> QhPsActivity.start(this, 1));
        });

        binding.btnMtas.setOnClickListener(view -> {
            runAfterPermissions(() -> QhPsActivity.start(this, 0));
        });

        // Sleep music is the one button that skips runAfterPermissions and activation and opens
        // the page straight away.
        binding.btnSleepMusic.setOnClickListener(view -> {
            Navigator.openWebPage(this, getString(R.string.ysai_sleep_music), IntentHelper.getSleepMusicUrl(this), true);
        });
    }

    @Override
    public void initView() {
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The back arrow and its spacer view share one flag so the header layout keeps its spacing
        // either way.
        boolean isShowBack = AppSettings.getInstance().isShowHomeBack();
        binding.ivBack.setVisibility(isShowBack ? View.VISIBLE : View.GONE);
        binding.vBackSpace.setVisibility(isShowBack ? View.VISIBLE : View.GONE);

        // 音量控制对象
        volumeController = new VolumeController(this);

        binding.ivAvatar.setVisibility(AppSettings.getInstance().isEnableUserModule() ? View.VISIBLE : View.GONE);
        // Initial visibility only; refreshFeatureButtons recomputes several of these later, with
        // an added isChinaMobile condition on the wake-word button.
        binding.btnSetWakeWord.setVisibility(!AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowLanguageSelect() ? View.VISIBLE : View.GONE);
        binding.btnChinaMobile.setVisibility(!AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowChinaMobileAi() ? View.VISIBLE : View.GONE);
        binding.btnRecordList.setVisibility(AppSettings.getInstance().isShowRecordSummary() ? View.VISIBLE : View.GONE);
        binding.btnVoiceAssistant.setVisibility(AppSettings.getInstance().isEnableVoice() && AppSettings.getInstance().isVoiceAssistantShow() ? View.VISIBLE : View.GONE);
        binding.btnFreeTalk.setVisibility(AppSettings.getInstance().isShowFreeTalk() ? View.VISIBLE : View.GONE);
        binding.layoutExtraFeature.setVisibility(AppSettings.getInstance().isShowDiscover() ? View.VISIBLE : View.GONE);
        binding.btnVideoTranslation.setVisibility(AppSettings.getInstance().isShowVideoTranslation() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listeners from the DeviceManager and UserManager singletons, which would
        // otherwise keep referring to this destroyed activity.
        DeviceManager.getInstance().removeListener(deviceListener);
        UserManager.getInstance().removeLicenseListener(licenseListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so license changes made in other screens show up on return.
        refreshFeatureButtons();
        AudioFocusHelper.pause(this);

        if (AppSettings.getInstance().isEnableUserModule()) {
            // With login enabled and required, a logged-out user closes this screen on resume, so
            // returning from a cancelled login leaves the activity.
            if (!AccountManager.getInstance().isLoggedIn() && AppSettings.getInstance().isForceLogin()) {
                finish();
                return;
            }
            loadUserAvatar();
        }
        DeviceManager.getInstance().refreshConnectionState();
        // Wake-up listening runs only while the screen is resumed; onStop stops it, and
        // buildStartTask installs the listener that reacts to a detected word.
        WakeUpManager.getInstance().start();
        TalkCallback.getInstance().reset();
    }

    @Override
    public void onStop() {
        super.onStop();
        WakeUpManager.getInstance().stop();
    }

    // 添加设备连接与断开状态的监听
    public final DeviceManager.DeviceListener deviceListener = new DeviceManager.DeviceListener() {
        @Override
        public void onCurrentDeviceChanged(DeviceInfo deviceInfo) {
            super.onCurrentDeviceChanged(deviceInfo);
            // Device name and device-list updates apply only in multi-device mode; a null device
            // leaves the last shown name in place.
            if (!AppSettings.getInstance().isAutoUpdateDeviceInfo()) {
                return;
            }
            if (deviceInfo == null) {
                return;
            }
            binding.tvDeviceName.setText(deviceInfo.getDeviceName());
        }

        @Override
        public void onHaveDeviceConnected(boolean isHave) {
            super.onHaveDeviceConnected(isHave);
            if (!AppSettings.getInstance().isAutoUpdateDeviceInfo()) {
                return;
            }
            // With a fixed device the device-list icon keeps whatever visibility it had, since the
            // user cannot switch devices.
            if (UserManager.getInstance().isDeviceLocked()) {
                return;
            }
            binding.ivDeviceList.setVisibility(isHave ? View.VISIBLE : View.GONE);
        }
    };

    // 授权变更监听
    public final UserManager.LicenseListener licenseListener = new UserManager.LicenseListener() {
        // License changes may arrive from outside this screen, and refreshFeatureButtons posts its
        // work to the UI thread.
        @Override
        public void onLicenseChanged(String deviceId, String license, int licenseType) {
            // 授权变更，刷新功能区域按钮
            refreshFeatureButtons();
        }
    };

    /**
     * The loading dialog is shown before the query and hidden first thing in the callback, so it
     * closes on both the success and the error path.
     */
    public final void fetchChinaMobileDeviceInfo() {
        showLoadingDialog();
        String access_token = ChinaMobileAiManager.getInstance().getAccessToken();
        ChinaMobileAiManager.getInstance().queryDeviceInfo(access_token, (deviceInfo, e) -> {
            hideLoadingDialog();
            if (deviceInfo != null && e == null) {
                ChinaMobileAiManager.getInstance().openDevicePage(this, getString(R.string.ysai_china_mobile_title), deviceInfo);
            } else {
                // The error text falls back to a fixed message when the query returned neither an
                // exception nor device info, e.g. "Error：Device info is null".
                String msg = e == null ? "Device info is null" : e.getMessage();
                showErrorDialog("Error：" + msg);
            }
        });
    }

    /**
     * Succeeds at once when every needed permission is held; otherwise a tip dialog explains why,
     * and the system request runs only after the user confirms it.
     */
    public final void checkVoicePermission(PermissionCallback callback) {
        String recordAudio = Manifest.permission.RECORD_AUDIO;
        String bluetoothConnect = Manifest.permission.BLUETOOTH_CONNECT;

        List<String> permissions;
        boolean needBluetooth;

        // SDK_INT greater than R means API 31 or later, e.g. API 31 needs RECORD_AUDIO plus
        // BLUETOOTH_CONNECT while API 30 needs only RECORD_AUDIO.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Android 12 (API 31) 及以上需要动态申请 BLUETOOTH_CONNECT
            permissions = ListUtils.of(recordAudio, bluetoothConnect);
            needBluetooth = true;
        } else {
            // Android 11 及以下只申请录音权限
            permissions = ListUtils.of(recordAudio);
            needBluetooth = false;
        }

        boolean recordGranted = PermissionUtils.isGranted(this, recordAudio);
        // bluetoothOk is forced true below API 31, so only the record permission decides there.
        boolean bluetoothOk = !needBluetooth || PermissionUtils.isGranted(this, bluetoothConnect);

        if (recordGranted && bluetoothOk) {
            callback.onGranted();
            return;
        }

        // 权限未授予，统一显示权限说明
        showTipDialog(
                getString(R.string.ysai_voice_assistant_permission_prompt),
                new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        showPermissionHint(getString(R.string.ysai_voice_assistant_permission_prompt));
                        // The hint dialog stays up while the system prompt is open and is
                        // dismissed in the result callback.
                        PermissionUtils.with(AIHomeActivity.this)
                                .permissions(permissions)
                                .request((allGranted, grantedList, deniedList) -> {
                                    dismissHintDialog();
                                    // If any permission comes back denied, neither onGranted nor
                                    // onDenied runs, so the action passed into runAfterPermissions
                                    // is dropped silently.
                                    if (allGranted) {
                                        callback.onGranted();
                                    }
                                });
                    }

                    @Override
                    public void onCancel() {
                        callback.onDenied();
                    }
                }
        );
    }

    /**
     * Both outcomes of the notification check continue to the voice permission check after 100 ms,
     * so a notification refusal never blocks a feature; the post also moves the voice check off
     * the callback of the notification prompt.
     */
    public final void ensureNotificationPermission(PermissionCallback callback) {
        checkNotificationPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                MainThreadHandler.getInstance().postDelayed(() -> checkVoicePermission(callback), 100L);
            }

            @Override
            public void onDenied() {
                MainThreadHandler.getInstance().postDelayed(() -> checkVoicePermission(callback), 100L);
            }
        });
    }

    // 通知权限 (Android 13+)，只检查一次
    public final void checkNotificationPermission(PermissionCallback callback) {
        // After the first call this returns onDenied without any prompt, which
        // ensureNotificationPermission treats the same as granted.
        if (!notificationChecked) {
            callback.onDenied();
            return;
        }
        notificationChecked = false;

        // API 33 is the first level where POST_NOTIFICATIONS is a runtime permission; older levels
        // report onDenied and the chain continues.
        if (Build.VERSION.SDK_INT >= 33) {  // TIRAMISU
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            if (PermissionUtils.isGranted(this, permission)) {
                callback.onGranted();
                return;
            }

            showTipDialog(
                    getString(R.string.ysai_ai_open_notification_tip2),
                    new ConfirmDialog.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            showPermissionHint(getString(R.string.ysai_ai_open_notification_tip2));
                            PermissionUtils.with(AIHomeActivity.this)
                                    .permission(permission)
                                    .request((allGranted, grantedList, deniedList) -> {
                                        // The result is ignored and onGranted is reported even
                                        // when the user refuses, because notifications are
                                        // optional for the features.
                                        dismissHintDialog();
                                        callback.onGranted();  // 无论是否授予都继续
                                    });
                        }

                        @Override
                        public void onCancel() {
                            callback.onDenied();
                        }
                    }
            );
        } else {
            // Below API 33 there is nothing to request, and onDenied is simply the continue signal
            // here.
            callback.onDenied();
        }
    }

    /**
     * Shows the Glide-loaded icon when logged in with a non-empty icon URL, and the bundled
     * placeholder when logged out or the URL is empty; a logged-in state with null user info
     * leaves the current image unchanged.
     */
    public final void loadUserAvatar() {
        if (AccountManager.getInstance().isLoggedIn()) {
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

    public final void connectDevice(SuccessCallback successCallback) {
        showLoadingDialog();
        // Every branch except onActivated hides the loading dialog itself; on activation it stays
        // up until the queued start task hides it.
        UserManager.getInstance().checkAuth(new UserManager.AuthCallback() {
            @Override
            public void onError(int code, String msg) {
                hideLoadingDialog();
                showErrorCode(code, msg);
            }

            @Override
            public void onLoginRequired() {
                hideLoadingDialog();
                Navigator.startLogin(AIHomeActivity.this);
            }

            @Override
            public void onAuthRequired() {
                hideLoadingDialog();
                showAuthDialog();
            }

            @Override
            public void onActivated() {
                // The success callback is not run here but passed on to startService, so it fires
                // only after the start task has completed its setup.
                startService(successCallback);
            }

            @Override
            public void onPayRequired() {
                hideLoadingDialog();
                openAuthPay();
            }
        });
    }

    public final void showAuthDialog() {
        // Dropped while mainDialog already shows another prompt, so a pending error or network tip
        // is not replaced.
        if (mainDialog.isAdded()) return;

        mainDialog.setStyle(0);
        mainDialog.setCancelable(false);

        // 扫码提示框
        mainDialog.setShowCancel(true);
        mainDialog.setTitle(getString(R.string.ysai_tip));
        mainDialog.setContent(getString(R.string.ysai_auth_tip));
        mainDialog.setConfirmText(getString(R.string.ysai_scanning));
        mainDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // 扫码
                openQrScanner();
            }

            @Override
            public void onCancel() {
            }
        });
        mainDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 打开扫码
     */
    public final void openQrScanner() {
        // The intent is built before the permission check so the same instance can be launched
        // later by CameraPermissionListener after a grant.
        Intent cameraIntent = new Intent(this, QRCodeScanActivity.class);
        if (!PermissionUtils.isGranted(this, Manifest.permission.CAMERA)) {
            showTipDialog(
                    getString(R.string.ysai_camera_permission_prompt),
                    new CameraPermissionListener(this, cameraIntent)
            );
            return;
        }
        // Camera permission is already held, so the scanner starts without any prompt.
        scanLauncher.launch(cameraIntent);
    }

    // 注册扫码结果回调
    public final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(
            new ActivityResultContract<Intent, String>() {
                // Registered as a field initializer so the launcher exists before the activity
                // starts, which registerForActivityResult requires; the contract passes the
                // prepared intent through unchanged.
                @Override
                @NonNull
                public Intent createIntent(@NonNull Context context, Intent input) {
                    return input;
                }

                @Override
                public String parseResult(int resultCode, @Nullable Intent data) {
                    // Anything other than RESULT_OK with data, such as the user backing out of the
                    // scanner, yields null.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        return data.getStringExtra(CameraScan.SCAN_RESULT);
                    }
                    return null;
                }
            },
            result -> {
                // A null or empty scan result is reported as an authorization failure instead of
                // being sent to activation.
                if (StringUtils.isEmpty(result)) {
                    showAuthFailed();
                    return;
                }
                // The scanned text is kept in AuthConfirmListener and sent to UserManager.activate
                // only after the user confirms which device is being authorized.
                showCurrentDeviceConfirm(new AuthConfirmListener(this, result));
            }
    );

    /**
     * The dialog listener is reset on every show, and a selected row becomes a new DeviceInfo
     * holding only mac, name and connected flag before being handed to DeviceManager.connect.
     */
    public final void showDeviceListDialog() {
        if (deviceListDialog.isAdded()) return;
        deviceListDialog.setListener(new DeviceListDialog.Listener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDeviceSelected(DeviceListItem deviceListItem) {
                DeviceInfo info = new DeviceInfo();
                info.setMac(deviceListItem.getMac());
                info.setDeviceName(deviceListItem.getDeviceName());
                info.setConnected(deviceListItem.isConnected());

                DeviceManager.getInstance().connectDevice(info);
            }
        });
        // The list is rebuilt from DeviceManager each time, so the dialog reflects the device set
        // at the moment of opening.
        List<DeviceInfo> deviceInfoList = DeviceManager.getInstance().getConnectedDevices();
        List<DeviceListItem> items = new ArrayList<>();
        for (DeviceInfo deviceInfo : deviceInfoList) {
            items.add(new DeviceListItem(deviceInfo));
        }
        deviceListDialog.setDevices(items);
        deviceListDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Without a current device both values stay empty strings, which sends showDeviceConfirmDialog
     * down its fallback branch.
     */
    public final void showCurrentDeviceConfirm(ConfirmDialog.ConfirmCallback confirmCallback) {
        DeviceInfo deviceInfo = DeviceManager.getInstance().getCurrentDevice();
        String mac = "";
        String deviceName = "";
        if (deviceInfo != null) {
            mac = deviceInfo.getMac();
            deviceName = deviceInfo.getDeviceName();
        }
        showDeviceConfirmDialog(mac, deviceName, confirmCallback);
    }

    public final void showDeviceConfirmDialog(String mac, String deviceName, ConfirmDialog.ConfirmCallback confirmCallback) {
        if (authConfirmDialog.isAdded()) return;
        // 设备确认提示框
        authConfirmDialog.setTitle(getString(R.string.ysai_tip));
        String tips;
        // If either value is empty, the authorized MAC from UserManager and a name derived from it
        // by MacUtils.toDeviceName are used instead, e.g. a device with a MAC but no name still
        // shows the stored MAC.
        if (StringUtils.isEmpty(mac) || StringUtils.isEmpty(deviceName)) {
            // 没有当前设备时使用授权设备的 MAC
            String curMac = UserManager.getInstance().getDeviceMac();
            tips = getString(R.string.ysai_auth_device_confirm_tip, MacUtils.toDeviceName(curMac), curMac);
        } else {
            tips = getString(R.string.ysai_auth_device_confirm_tip, deviceName, mac);
        }
        authConfirmDialog.setContent(tips);
        authConfirmDialog.setCallback(confirmCallback);
        authConfirmDialog.show(getSupportFragmentManager(), TAG);
    }

    public final void showAuthFailed() {
        String errorMessage = getString(R.string.ysai_auth_fail);
        showErrorDialog(errorMessage);
    }

    public final void showErrorCode(int errorCode, String errorMessage) {
        // Builds "<text for code>（code）" then a new line and the server message, e.g. code 105
        // with message "x" gives the expired-activation text, "（105）", a line break and "x".
        errorMessage = getErrorMessage(errorCode) + "（" + errorCode + "）" + "\n" + errorMessage;
        showErrorDialog(errorMessage);
    }

    /**
     * Maps activation and unbind result codes to string resources; 103, 107, -1 and any unlisted
     * code share the generic auth-failure text, and 110 and 112 share one text.
     */
    public final String getErrorMessage(int errorCode) {
        String errorMessage;
        switch (errorCode) {
            case 0:
                errorMessage = getString(R.string.ysai_auth_success);
                break;
            case 101:
                errorMessage = getString(R.string.ysai_activation_failed_license_invalid);
                break;
            case 102:
                errorMessage = getString(R.string.ysai_activation_failed_license_used);
                break;
            case 103:
                errorMessage = getString(R.string.ysai_auth_fail);
                break;
            case 104:
                errorMessage = getString(R.string.ysai_activation_failed_param_incomplete);
                break;
            case 105:
                errorMessage = getString(R.string.ysai_activation_failed_expired);
                break;
            case 106:
                errorMessage = getString(R.string.ysai_activation_failed_license_format_error);
                break;
            case 107:
                errorMessage = getString(R.string.ysai_auth_fail);
                break;
            case 108:
                errorMessage = getString(R.string.ysai_unbind_failed_already_bound);
                break;
            case 109:
                errorMessage = getString(R.string.ysai_unbind_failed_not_activated);
                break;
            case 110:
                errorMessage = getString(R.string.ysai_activation_failed_license_used_duplicate);
                break;
            case 111:
                errorMessage = getString(R.string.ysai_unbind_failed_remote_server_error);
                break;
            case 112:
                errorMessage = getString(R.string.ysai_activation_failed_license_used_duplicate);
                break;
            case 113:
                errorMessage = getString(R.string.ysai_activation_failed_header_data_error);
                break;
            case 114:
                errorMessage = getString(R.string.ysai_activation_failed_request_data_error);
                break;
            case 500:
                errorMessage = getString(R.string.ysai_activation_failed_network_error);
                break;
            case 501:
                errorMessage = getString(R.string.ysai_activation_failed_network_error_duplicate);
                break;
            case 502:
                errorMessage = getString(R.string.ysai_activation_failed_network_error_triple);
                break;
            case -1:
                errorMessage = getString(R.string.ysai_auth_fail);
                break;
            default: {
                errorMessage = getString(R.string.ysai_auth_fail);
                break;
            }
        }
        return errorMessage;
    }

    public final void showErrorDialog(String errorMessage) {
        // 错误弹框
        if (mainDialog.isAdded()) return;

        // Not cancelable and with no cancel button, so the only way out is the confirm button,
        // whose callback does nothing.
        mainDialog.setStyle(0);
        mainDialog.setCancelable(false);

        mainDialog.setShowCancel(false);
        mainDialog.setTitle(getString(R.string.ysai_tip));
        mainDialog.setContent(errorMessage);
        mainDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        });
        mainDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Unlike the error prompt this one can be cancelled; only pressing confirm reconnects, which
     * starts the service with the new activation.
     */
    public final void showAuthSuccess() {
        if (mainDialog.isAdded()) return;
        mainDialog.setStyle(0);
        mainDialog.setCancelable(true);

        mainDialog.setShowCancel(false);
        mainDialog.setTitle(getString(R.string.ysai_tip));
        mainDialog.setContent(getString(R.string.ysai_auth_success));
        mainDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Runs the full activation check again, so the start task with the wake-word
                // listener is installed after a successful scan.
                connectDevice(() -> {

                });
            }

            @Override
            public void onCancel() {
            }
        });
        mainDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Hiding the button with INVISIBLE keeps its layout space, and the dialog's onTask and
     * onDismiss listeners make it visible again.
     */
    public final void startVoiceAssistant() {
        if (AppSettings.getInstance().isForceUseEarphone() && !EarphoneManager.getInstance().isConnected()) {
            // 仅支持耳机开启时使用
            ToastUtil.show(this, getString(R.string.ysai_use_earphone_tip));
            return;
        }

        // 将语音助手按钮隐藏后显示语音助手对话框
        binding.btnVoiceAssistant.setVisibility(View.INVISIBLE);
        showVoiceAssistantDialog(true);
    }

    /**
     * checkPrerequisites returns true when it has already shown a network dialog or a headset
     * toast, in which case nothing more is shown.
     */
    public final void showVoiceAssistantDialog(boolean isPlayWelcome) {
        if (checkPrerequisites()) return;
        Logger.i(TAG, "showVoiceAssistantDialog isPlayWelcome: " + isPlayWelcome);
        displayVoiceAssistantDialog(isPlayWelcome);
    }

    /**
     * 开启语音助手服务
     */
    public final void startService(SuccessCallback callback) {
        // The device is marked authorised synchronously, and the rest of the start runs as a task on
        // TaskQueue built by buildStartTask.
        AppSettings.getInstance().markAuthorized();
        TaskQueue.getInstance().post(buildStartTask(callback));
    }

    /**
     * Action to run once the start task has finished; every caller in this class passes an empty
     * lambda except runAfterPermissions.
     */
    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * 处理语音助手任务
     * */
    public final void handleVoiceTask(VoiceAssistantTask task) {
        // 解析任务类型
        if (task.getVoiceAssistantTaskType() == VoiceAssistantTaskType.JUMP_ACTIVITY) {
            // 跳转指定Activity
            Navigator.start(this, task.getTargetActivityClass());
        } else if (task.getVoiceAssistantTaskType() == VoiceAssistantTaskType.COMMON) {
            // 下发的是普通任务
            switch (task.getTaskCode()) {
                // COMMON task codes: 1 and 3 open chat and drawing, 21 to 24 drive media playback
                // through AudioFocusHelper, 25 and 26 call volumeController.adjust with +1 and -1
                // as first argument, and 27 dials; any other code is ignored.
                case 1:
                    // 开启AI聊天
                    Navigator.start(this, AIChatActivity.class);
                    break;
                case 3:
                    Navigator.start(this, AIDrawActivity.class);
                    break;
                case 21:
                    AudioFocusHelper.play(this);
                    break;
                case 22:
                    AudioFocusHelper.next(this);
                    break;
                case 23:
                    AudioFocusHelper.previous(this);
                    break;
                case 24:
                    AudioFocusHelper.pause(this);
                    break;
                case 25:
                    volumeController.adjust(1, 1);
                    break;
                case 26:
                    volumeController.adjust(-1, 1);
                    break;
                // The number is pulled from the task text and passed to ACTION_DIAL, which opens
                // the dialer with it filled in rather than placing the call.
                case 27: {
                    String phoneNumber = StringUtils.extractNumber(task.getContent());
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    try {
                        // A device with no dialer throws ActivityNotFoundException, which is
                        // logged so the voice task ends without crashing.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.e(TAG, "No dial activity found: " + e.getMessage());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * One dialog instance is reused, and a second request while it is added is ignored, which also
     * keeps the listener and focus request from being set twice.
     */
    public final void displayVoiceAssistantDialog(boolean isPlayWelcome) {
        if (voiceAssistantDialog == null) {
            voiceAssistantDialog = new VoiceAssistantDialog();
        }
        if (voiceAssistantDialog.isAdded()) {
            return;
        }
        // The welcome flag and listener are set on every show, since the instance may have been
        // shown earlier with different values.
        voiceAssistantDialog.setPlayWelcome(isPlayWelcome);
        // 设置语音任务监听器
        voiceAssistantDialog.setListener(new VoiceAssistantDialog.VoiceAssistantListener() {
            /**
             * 收到的任务
             */
            @Override
            public void onTask(VoiceAssistantTask task) {
                // 1.将语音助手按钮显示
                binding.btnVoiceAssistant.setVisibility(View.VISIBLE);
                // 2.释放音频焦点
                AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
                // 3.处理语音助手任务
                handleVoiceTask(task);
            }

            /**
             * 关闭语音助手
             */
            @Override
            public void onDismiss() {
                // 1.将语音助手按钮显示
                binding.btnVoiceAssistant.setVisibility(View.VISIBLE);
                // 2.释放音频焦点
                AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
            }
        });
        // 请求音频焦点
        AudioFocusHelper.requestFocus(AppContextProvider.getContext());
        // Audio focus is requested before showing; if show throws, the focus is released and the
        // button shown again.
        try {
            voiceAssistantDialog.show(getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            Logger.e(TAG, "show error");
            binding.btnVoiceAssistant.setVisibility(View.VISIBLE);
            AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
        }
    }

    /**
     * The isAdded guard makes nested callers such as connectDevice and AuthConfirmListener share
     * one spinner instead of stacking several.
     */
    public final void showLoadingDialog() {
        if (loadingDialog.isAdded()) return;
        loadingDialog.setCancelable(false);
        try {
            loadingDialog.show(getSupportFragmentManager(), TAG);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "showLoadingDialog error");
        }
    }

    /**
     * Called from async callbacks that may arrive after the activity state is saved, where dismiss
     * can throw IllegalStateException, which is caught and logged.
     */
    public final void hideLoadingDialog() {
        try {
            loadingDialog.dismiss();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "hideLoadingDialog error");
        }
    }

    // 返回 true 表示条件不满足，已提示用户
    public final boolean checkPrerequisites() {
        // The network is checked first, then the headset only when the settings require one; each
        // failure gives the user feedback before true is returned.
        if (!NetworkUtils.isConnected(this)) {
            showConnectDialog();
            return true;
        }
        if (AppSettings.getInstance().isForceUseEarphone() && !EarphoneManager.getInstance().isConnected()) {
            // 仅支持耳机开启时使用
            ToastUtil.show(this, getString(R.string.ysai_use_earphone_tip));
            return true;
        }
        return false;
    }

    /**
     * Used for both the permission explanations and the camera prompt; while permissionDialog is
     * added, a new request is ignored and its callback never runs.
     */
    private void showTipDialog(String text, ConfirmDialog.ConfirmCallback listener) {
        if (permissionDialog.isAdded()) return;
        permissionDialog.setStyle(0);
        permissionDialog.setShowCancel(true);
        permissionDialog.setTitle(getString(R.string.ysai_tip));
        permissionDialog.setContent(text);
        permissionDialog.setCallback(listener);
        permissionDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Shown next to the system permission prompt and removed by dismissHintDialog, which does
     * nothing when the hint is not added.
     */
    private void showPermissionHint(String message) {
        if (hintDialog.isAdded()) return;
        hintDialog.setTitle(getString(R.string.ysai_permission_hint));
        hintDialog.setContent(message);
        hintDialog.show(getSupportFragmentManager(), TAG);
    }

    private void dismissHintDialog() {
        if (!hintDialog.isAdded()) return;
        hintDialog.dismiss();
    }

    /**
     * Network tip sharing mainDialog; with the cancel button hidden and cancel disabled, confirm
     * is the only way to close it.
     */
    public final void showConnectDialog() {
        if (mainDialog.isAdded()) return;
        mainDialog.setStyle(0);
        mainDialog.setCancelable(false);

        // 网络提示框
        mainDialog.setShowCancel(false);
        mainDialog.setTitle(getString(R.string.ysai_tip));
        mainDialog.setContent(getString(R.string.ysai_connect_tip));
        mainDialog.show(getSupportFragmentManager(), TAG);
    }

    // 依次检查通知权限、录音权限及激活状态后再执行操作
    public final void runAfterPermissions(Runnable action) {
        // Order of the chain: notification once, voice permissions, network and headset,
        // activation and service start, then the action; refusing the voice explanation ends in
        // the empty onDenied and the action is dropped.
        ensureNotificationPermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                if (checkPrerequisites()) {
                    return;
                }
                connectDevice(() -> {
                    // A null action is allowed and only performs the activation and service start.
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
     * Requires a logged-in user, then passes the device name, MAC, bid and pid to AuthPayActivity
     * for the purchase.
     */
    public final void openAuthPay() {
        if (!AccountManager.getInstance().isLoggedIn()) {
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
     * The returned task replaces the wake-word listener on each start, so repeated connects leave
     * only one listener in place.
     */
    public final TaskQueue.Task buildStartTask(SuccessCallback callback) {
        return () -> {
            // 监听唤醒词
            WakeUpManager.getInstance().setListener((wordContent) -> {
                // A wake word heard while the assistant dialog is open stops the current chat
                // instead of opening a second dialog.
                if (voiceAssistantDialog != null && voiceAssistantDialog.isAdded()) {
                    voiceAssistantDialog.stopChat();
                    return;
                }
                showVoiceAssistantDialog(true);
            });
            WakeUpManager.getInstance().start();
            refreshFeatureButtons();
            // Hides the spinner left up by connectDevice, then resets TalkCallback before the
            // caller's success action runs.
            hideLoadingDialog();
            TalkCallback.getInstance().reset();
            if (callback != null) callback.onSuccess();
        };
    }

    public final void refreshFeatureButtons() {
        // Wrapped in runOnUiThread because it is reached from the license listener and the queued
        // start task as well as from onResume.
        runOnUiThread(() -> {
            boolean hasLicense = AppSettings.getInstance().isOversea();
            boolean isChinaMobile = AppSettings.getInstance().isUseMicrosoftTranslation();
            boolean hasBattery = AppSettings.getInstance().isUseIflyApi();

            // The wake-word button needs no license, the wake-word feature enabled and a
            // non-ChinaMobile setup.
            boolean showSetWakeWord = !hasLicense && AppSettings.getInstance().isShowLanguageSelect() && !AppSettings.getInstance().isUseMicrosoftTranslation();
            binding.btnSetWakeWord.setVisibility(showSetWakeWord ? View.VISIBLE : View.GONE);
            binding.btnChinaMobile.setVisibility(!AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowChinaMobileAi() ? View.VISIBLE : View.GONE);
            // Although the flag is named for machine translation, it controls btnAiDraw; it is
            // true only when neither isChinaMobile nor hasLicense holds, so hasBattery never
            // changes the result.
            boolean showMachineTrans = !(isChinaMobile || (hasLicense && hasBattery) || hasLicense);
            binding.btnAiDraw.setVisibility(showMachineTrans ? View.VISIBLE : View.GONE);
            binding.btnVoiceAssistant.setVisibility(AppSettings.getInstance().isEnableVoice() && AppSettings.getInstance().isVoiceAssistantShow() ? View.VISIBLE : View.GONE);
            // Call translation needs both the app setting and device support reported by
            // UserManager.
            binding.btnCallTranslation.setVisibility(AppSettings.getInstance().isEnableCallTranslation() && UserManager.getInstance().isCallSupported() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Continuation used through the permission chain; both methods can run on the UI thread from
     * dialog callbacks or a delayed post.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Holds the activity and the scanned text; confirming starts activation with the text, and
     * cancelling does nothing.
     */
    public static class AuthConfirmListener implements ConfirmDialog.ConfirmCallback {
        final AIHomeActivity activity;
        final String text;

        public AuthConfirmListener(AIHomeActivity activity, String text) {
            this.activity = activity;
            this.text = text;
        }

        @Override
        public void onConfirm() {
            activity.showLoadingDialog();
            // Success leads to showAuthSuccess, whose confirm reconnects; a failure shows the code
            // through the same mapping used by connectDevice errors.
            UserManager.getInstance().activate(text, new UserManager.ActivateCallback() {
                @Override
                public void onSuccess() {
                    activity.hideLoadingDialog();
                    activity.showAuthSuccess();
                }

                @Override
                public void onFail(int code, String msg) {
                    activity.hideLoadingDialog();
                    activity.showErrorCode(code, msg);
                }
            });
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Voice assistant button handler; it runs the permission and activation chain, then opens the
     * assistant and restarts wake-up listening.
     */
    public static class VoiceAssistantClickListener extends ClickAction {
        final AIHomeActivity activity;

        public VoiceAssistantClickListener(AIHomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick() {
            // startVoiceAssistant may refuse for lack of a headset, but WakeUpManager.start still
            // runs afterwards.
            activity.runAfterPermissions(() -> {
                activity.startVoiceAssistant();
                WakeUpManager.getInstance().start();
            });
        }
    }

    /**
     * Confirm callback for the camera explanation, carrying the scanner intent built by
     * openQrScanner.
     */
    public static class CameraPermissionListener implements ConfirmDialog.ConfirmCallback {
        final AIHomeActivity activity;
        final Intent intent;

        public CameraPermissionListener(AIHomeActivity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void onConfirm() {
            activity.showPermissionHint(activity.getString(R.string.ysai_camera_permission_prompt));
            PermissionUtils.with(activity)
                    .permission(Manifest.permission.CAMERA)
                    .request((allGranted, grantedList, deniedList) -> {
                        activity.dismissHintDialog();
                        // The scanner opens only when the camera was granted; a refusal just
                        // closes the hint and leaves the auth dialog flow finished.
                        if (allGranted) {
                            activity.scanLauncher.launch(intent);
                        }
                    });
        }

        @Override
        public void onCancel() {
        }
    }
}
