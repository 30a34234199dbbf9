/*
 * Home screen of the AI feature set. It sets which feature buttons show from AppSettings and sends
 * every feature click through one chain: requestNotificationPermission, then
 * requestVoicePermission after a 100 ms post, then the button's gate, shouldBlockStart,
 * activateDeviceCore (UserManager.checkAuth), checkLicenseAndRun (start task on TaskQueue), and finally
 * SyncCallback, which starts the feature. When auth fails, the flow moves to dialogs: the auth
 * prompt leads to a QR scan, then scanLauncher, then a device confirmation, then
 * UserManager.activate. The ConfirmDialog, loading and hint dialogs are single shared instances
 * guarded by isAdded, so a second request while one is showing is dropped, not queued. The device
 * listener and voice wake-up follow the fragment's lifecycle callbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.king.camera.scan.CameraScan;
import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;
import com.selviro.ai.data.DeviceListItem;
import com.selviro.ai.data.VoiceAssistantTask;
import com.selviro.ai.data.response.UserInfo;
import com.selviro.ai.ui.AIChatActivity;
import com.selviro.ai.ui.AIDrawActivity;
import com.selviro.ai.ui.AuthPayActivity;
import com.selviro.ai.ui.ConvTranslationActivity;
import com.selviro.ai.ui.FreeTalkActivity;
import com.selviro.ai.ui.LoginActivity;
import com.selviro.ai.ui.MachineTranslationActivity;
import com.selviro.ai.ui.QRCodeScanActivity;
import com.selviro.ai.ui.RecordListActivity;
import com.selviro.ai.ui.SettingsActivity;
import com.selviro.ai.ui.SimulInterpActivity;
import com.selviro.ai.ui.UserInfoActivity;
import com.selviro.ai.ui.VideoTranslationActivity;
import com.selviro.ai.ui.VoiceTranslationActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The binding field used throughout is the FragmentAiMainBinding returned by createBinding. Every
 * view reference below goes through it, so none of these methods may run before the base class has
 * inflated the view.
 */
public class AiMainFragment extends BaseBindingFragment<FragmentAiMainBinding> {

    /**
     * One dialog instance backs the auth prompt and the message, pay, success and connect dialogs.
     * Each show method resets gravity, cancelability, cancel button, title and message before
     * showing, because the instance keeps whatever the previous caller set. If it is already
     * added, the new request is silently skipped.
     */
    public final ConfirmDialog authDialog = new ConfirmDialog();
    /**
     * Shared by the camera, notification and voice permission prompts. While one prompt is
     * showing, showPermissionDialog ignores the others.
     */
    public final ConfirmDialog permissionDialog = new ConfirmDialog();
    /**
     * Asks the user to confirm which device an activation code is bound to. Its listener is the
     * ActivateConfirmListener built from the scan result.
     */
    public final ConfirmDialog deviceConfirmDialog = new ConfirmDialog();
    /**
     * Stays null until openVoiceAssistant first runs. SyncCallback's wake-up listener treats null
     * as "not open".
     */
    public VoiceAssistantDialog voiceAssistantDialog;
    /**
     * Created in initViews. handleVoiceTask uses it for the volume task codes, so those codes need
     * initViews to have run first.
     */
    public VolumeController connectionHelper;
    public final DeviceListDialog deviceListDialog = new DeviceListDialog();
    public final PermissionHintDialog permissionHintDialog = new PermissionHintDialog();
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    /**
     * True until the first ensureNotificationPermission call, which sets it to false for the rest
     * of this fragment instance.
     */
    public boolean notificationChecked = true;
    /**
     * Set by markNeedsRefresh and cleared by onResume after it calls refreshUi, so one mark causes
     * at most one refresh.
     */
    public boolean needsRefresh;

    /**
     * Created in a field initializer so the launcher is registered when the fragment is
     * constructed, as registerForActivityResult requires before the fragment starts. The contract
     * passes the caller's intent through unchanged and turns the result into the scanned text.
     */
    public final ActivityResultLauncher<Intent> scanLauncher =
            registerForActivityResult(new ActivityResultContract<Intent, String>() {
                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, Intent intent) {
                    return intent;
                }

                @Override
                public String parseResult(int resultCode, @Nullable Intent intent) {
                    // Any result other than RESULT_OK with data, such as the user backing out of
                    // the scanner, becomes null.
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        return intent.getStringExtra(CameraScan.SCAN_RESULT);
                    }
                    return null;
                }
            }, result -> {
                // A null or empty scan both count as a failed authorization. Scanned text is never
                // activated directly; the device confirmation dialog must be accepted first.
                if (StringUtils.isEmpty(result)) {
                    showAuthFailed();
                    return;
                }
                authorizeWithSelectedDevice(new ActivateConfirmListener(this, result));
            });

    /**
     * Keeps the header's device name and select button in step with DeviceManager. Both callbacks
     * call super first and do nothing else when automatic device-info updates are off.
     */
    public final DeviceManager.DeviceListener deviceListener = new DeviceManager.DeviceListener() {

        @Override
        public void onCurrentDeviceChanged(DeviceInfo currentDevice) {
            super.onCurrentDeviceChanged(currentDevice);
            if (!AppSettings.getInstance().isAutoUpdateDeviceInfo()) return;
            // A null current device leaves the last shown name in place rather than clearing it.
            if (currentDevice == null) {
                return;
            }
            binding.deviceNameText.setText(currentDevice.getDeviceName());
        }

        @Override
        public void onHaveDeviceConnected(boolean haveConnected) {
            super.onHaveDeviceConnected(haveConnected);
            if (!AppSettings.getInstance().isAutoUpdateDeviceInfo()) return;
            // While the device is locked, connect events never change the select button's
            // visibility, so it keeps whatever state it had.
            if (UserManager.getInstance().isDeviceLocked()) {
                return;
            }
            binding.deviceSelectButton.setVisibility(haveConnected ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public void initData() {
        // Counts an open on every initData call, and refreshUi calls initData again.
        Analytics.getInstance().trackOpen();
        // An already-authorized user gets a background sync on open. The callback is empty because
        // only the side effects matter: the wake-up listener set up in SyncCallback.
        if (UserManager.getInstance().isAuthorized()) {
            checkLicenseAndRun(new ResultCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail() {
                }
            });
        }
        // Paired with removeListener in onDestroy.
        DeviceManager.getInstance().addListener(deviceListener);
    }

    @Override
    public FragmentAiMainBinding createBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        return FragmentAiMainBinding.inflate(inflater, container, false);
    }

    @Override
    public void bindListeners() {
        binding.backButton.setOnClickListener(v -> requireActivity().finish());
        // The network check runs before the login check, so an offline user sees the connect
        // dialog even when already logged in.
        binding.avatarImage.setOnClickListener(v -> {
            if (!NetworkUtils.isConnected(requireActivity())) {
                showConnectDialog();
                return;
            }
            if (AccountManager.getInstance().isLoggedIn()) {
                Navigator.start(requireActivity(), UserInfoActivity.class);
            } else {
                Navigator.start(requireActivity(), LoginActivity.class);
            }
        });
        binding.deviceSelectButton.setOnClickListener(v -> showDeviceListDialog());
        // Each feature button wraps its gate in requestNotificationPermission, so the gate's
        // onGranted runs only after the notification step and a granted voice permission check.
        binding.machineTranslationButton.setOnClickListener(v -> requestNotificationPermission(new MachineTransClickGate(this)));
        binding.convTranslationButton.setOnClickListener(v -> requestNotificationPermission(new ConvTransClickGate(this)));
        binding.voiceTranslationButton.setOnClickListener(v -> requestNotificationPermission(new VoiceTransClickGate(this)));
        binding.simulInterpButton.setOnClickListener(v -> requestNotificationPermission(new SimulInterpClickGate(this)));
        binding.aiChatButton.setOnClickListener(v -> requestNotificationPermission(new AiChatClickGate(this)));
        binding.aiDrawButton.setOnClickListener(v -> requestNotificationPermission(new AiDrawClickGate(this)));
        binding.freeTalkButton.setOnClickListener(v -> requestNotificationPermission(new FreeTalkClickGate(this)));
        // The voice assistant button runs the same gate steps inline. On success it opens the
        // assistant and starts wake-up listening; failures and denials end silently because the
        // earlier steps already showed their own UI.
        binding.voiceAssistantButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                requestNotificationPermission(new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (shouldBlockStart()) return;
                        activateDeviceCore(new ResultCallback() {
                            @Override
                            public void onSuccess() {
                                onVoiceClick();
                                startBackgroundService();
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }
        });
        binding.settingsButton.setOnClickListener(v -> Navigator.start(requireActivity(), SettingsActivity.class));
        binding.languageSelectButton.setOnClickListener(v -> requestNotificationPermission(new ToolClickGate(this)));
        binding.chinaMobileButton.setOnClickListener(v -> requestNotificationPermission(new LicenseCheckClickGate(this)));
        binding.recordListButton.setOnClickListener(v -> requestNotificationPermission(new RecordListClickGate(this)));
        binding.videoTranslationButton.setOnClickListener(v -> requestNotificationPermission(new VideoTransClickGate(this)));
    }

    @Override
    public void initViews() {
        // The spacer is toggled with the back button so the header layout does not keep a gap when
        // the button is hidden.
        boolean showBack = AppSettings.getInstance().isShowHomeBack();
        binding.backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
        binding.backSpacer.setVisibility(showBack ? View.VISIBLE : View.GONE);
        connectionHelper = new VolumeController(requireActivity());
        binding.avatarImage.setVisibility(AppSettings.getInstance().isEnableUserModule() ? View.VISIBLE : View.GONE);
        // Shown only outside oversea mode and when the setting allows it. onResume applies a
        // stricter rule over this on every resume.
        binding.languageSelectButton.setVisibility(!AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowLanguageSelect() ? View.VISIBLE : View.GONE);
        binding.chinaMobileButton.setVisibility(!AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowChinaMobileAi() ? View.VISIBLE : View.GONE);
        binding.recordListButton.setVisibility(AppSettings.getInstance().isShowRecordSummary() ? View.VISIBLE : View.GONE);
        binding.videoTranslationButton.setVisibility(AppSettings.getInstance().isShowVideoTranslation() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before the visibility logic below lets onResume's rules override what
        // initViews just set.
        if (needsRefresh) {
            refreshUi();
            needsRefresh = false;
        }
        boolean oversea = AppSettings.getInstance().isOversea();
        boolean microTrans = AppSettings.getInstance().isUseMicrosoftTranslation();
        boolean iflyApi = AppSettings.getInstance().isUseIflyApi();
        // Unlike initViews, this also hides the button when the translation flag read into
        // microTrans is on. Example: oversea false, language select on, microTrans true gives
        // GONE.
        boolean showLanguage = !AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowLanguageSelect() && !AppSettings.getInstance().isUseMicrosoftTranslation();
        binding.languageSelectButton.setVisibility(showLanguage? View.VISIBLE:View.GONE);
        binding.chinaMobileButton.setVisibility(!AppSettings.getInstance().isOversea() && AppSettings.getInstance().isShowChinaMobileAi()? View.VISIBLE:View.GONE);
        // The draw button is hidden when microTrans is set or when oversea is set. Example:
        // oversea false, microTrans false, iflyApi true gives hideNBtn false, so the button is
        // VISIBLE.
        boolean hideNBtn = microTrans || (oversea && iflyApi);
        hideNBtn = hideNBtn || oversea;
        binding.aiDrawButton.setVisibility(hideNBtn ? View.GONE : View.VISIBLE);
        // Requires both the voice feature switch and the assistant-visibility switch.
        binding.voiceAssistantButton.setVisibility(AppSettings.getInstance().isEnableVoice() && AppSettings.getInstance().isVoiceAssistantShow() ? View.VISIBLE : View.GONE);
        if (AppSettings.getInstance().isEnableUserModule()) {
            // Login is forced but missing: skip the rest of the refresh
            if (!AccountManager.getInstance().isLoggedIn() && AppSettings.getInstance().isForceLogin()) {
                return;
            }
            // Reached only when the user module is on and the forced-login rule passes. When the
            // user module is off, the avatar is never loaded.
            loadAvatar();
        }
        // These three run on every resume that gets this far. Wake-up listening is restarted here
        // and stopped in onStop, so it follows the fragment's visible period.
        DeviceManager.getInstance().refreshConnectionState();
        WakeUpManager.getInstance().start();
        TalkCallback.getInstance().refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Counterpart of the start in onResume.
        WakeUpManager.getInstance().stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops DeviceManager from calling back into a fragment whose binding is gone.
        DeviceManager.getInstance().removeListener(deviceListener);
    }

    /**
     * Callers can flag a refresh while the fragment is not resumed; the work runs on the next
     * onResume.
     */
    public void markNeedsRefresh() {
        needsRefresh = true;
    }

    /**
     * initViews runs first because it recreates connectionHelper and sets base visibility.
     * initData then reruns trackOpen, the authorized sync and addListener. bindListeners replaces
     * every click listener with new gate instances.
     */
    public final void refreshUi() {
        initViews();
        initData();
        bindListeners();
    }

    public final void resetAuthState() {
    }

    /**
     * Shows the loading dialog and asks UserManager for the auth state. Each failure branch hides
     * loading, shows its own UI (login screen, auth dialog, pay screen or error message) and then
     * reports onFail. The verified branch leaves loading up; SyncCallback hides it when the sync
     * succeeds.
     */
    public final void activateDeviceCore(final ResultCallback callback) {
        showLoadingDialog();
        UserManager.getInstance().checkAuth(new UserManager.AuthCallback() {
            @Override
            public void onLoginRequired() {
                hideLoadingDialog();
                Navigator.startLogin(requireActivity());
                callback.onFail();
            }

            @Override
            public void onAuthRequired() {
                hideLoadingDialog();
                showAuthDialog();
                callback.onFail();
            }

            @Override
            public void onPayRequired() {
                hideLoadingDialog();
                openAuthPayActivity();
                callback.onFail();
            }

            @Override
            public void onError(int code, String message) {
                hideLoadingDialog();
                showAuthError(code, message);
                callback.onFail();
            }

            @Override
            public void onActivated() {
                // Loading is still showing at this point. The caller's callback is handed to the
                // sync, so feature code runs only after the sync succeeds.
                checkLicenseAndRun(callback);
            }
        });
    }

    /**
     * Builds the scanner intent once. If the camera permission is missing, the same intent goes to
     * CameraPermissionListener, which launches it only after the permission is granted.
     */
    private void startQrScan() {
        Intent intent = new Intent(requireActivity(), QRCodeScanActivity.class);
        if (!PermissionUtils.isGranted(requireActivity(), "android.permission.CAMERA")) {
            showPermissionDialog(getString(R.string.ysai_camera_permission_prompt), new CameraPermissionListener(this, intent));
            return;
        }
        scanLauncher.launch(intent);
    }

    // The notification permission is only offered once per fragment instance
    public final void ensureNotificationPermission(final PermissionCallback callback) {
        // Every call after the first goes straight to onDenied. DelayedRetryCallback treats that
        // like a grant, so later clicks still reach the voice permission check without a second
        // notification prompt.
        if (!notificationChecked) {
            callback.onDenied();
            return;
        }
        notificationChecked = false;
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, the code
        // reports denied without prompting, so callers cannot tell "not needed" from "refused".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionUtils.isGranted(requireActivity(), "android.permission.POST_NOTIFICATIONS")) {
                callback.onGranted();
            } else {
                showPermissionDialog(getString(R.string.ysai_ai_open_notification_tip2), new NotificationPermissionListener(this, callback));
            }
            return;
        }
        callback.onDenied();
    }

    public final void requestNotificationPermission(final PermissionCallback callback) {
        // Both outcomes of the notification step continue into requestVoicePermission after the
        // delay in DelayedRetryCallback.
        ensureNotificationPermission(new DelayedRetryCallback(this, callback));
    }

    /**
     * JUMP_ACTIVITY tasks open the class the task names. COMMON tasks are dispatched by task code.
     * Any other type, or a code not listed, does nothing.
     */
    private void handleVoiceTask(VoiceAssistantTask task) {
        if (task.getVoiceAssistantTaskType() == VoiceAssistantTaskType.JUMP_ACTIVITY) {
            Navigator.start(requireActivity(), task.getTargetActivityClass());
            return;
        }
        if (task.getVoiceAssistantTaskType() == VoiceAssistantTaskType.COMMON) {
            switch (task.getTaskCode()) {
                case 1:
                    Navigator.start(requireActivity(), AIChatActivity.class);
                    break;
                case 3:
                    Navigator.start(requireActivity(), AIDrawActivity.class);
                    break;
                case 21:
                    AudioFocusHelper.playMedia(requireActivity());
                    break;
                case 22:
                    AudioFocusHelper.pauseMedia(requireActivity());
                    break;
                case 23:
                    AudioFocusHelper.nextMedia(requireActivity());
                    break;
                case 24:
                    AudioFocusHelper.previousMedia(requireActivity());
                    break;
                case 25:
                    // Codes 25 and 26 differ only in the sign of the first argument to
                    // adjustVolume; the second argument is the same.
                    connectionHelper.adjust(1, 1);
                    break;
                case 26:
                    connectionHelper.adjust(-1, 1);
                    break;
                case 27:
                    // ACTION_DIAL only fills in the dialer and needs no call permission. The
                    // resolveActivity check avoids starting an intent that no installed app can
                    // handle.
                    String phoneNumber = StringUtils.extractNumber(task.getContent());
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phoneNumber));
                    if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Not cancelable by back or outside touch, but it has a cancel button. Confirm starts the QR
     * scan and activation flow; cancel ends it.
     */
    private void showAuthDialog() {
        if (authDialog.isAdded()) {
            return;
        }
        authDialog.setGravity(0);
        authDialog.setCancelable(false);
        authDialog.setShowCancel(true);
        authDialog.setTitle(getString(R.string.ysai_tip));
        authDialog.setMessage(getString(R.string.ysai_auth_tip));
        authDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                startQrScan();
            }

            @Override
            public void onCancel() {
            }
        });
        authDialog.show(getChildFragmentManager(), TAG);
    }

    private void authorizeWithSelectedDevice(ConfirmDialog.ConfirmCallback listener) {
        // Empty strings stand for "no current device". showDeviceConfirmDialog treats them as
        // missing and falls back.
        String macAddress = "";
        String deviceName = "";
        DeviceInfo currentDevice = DeviceManager.getInstance().getCurrentDevice();
        if (currentDevice != null) {
            macAddress = currentDevice.getMac();
            deviceName = currentDevice.getDeviceName();
        }
        showDeviceConfirmDialog(macAddress, deviceName, listener);
    }

    private void showDeviceConfirmDialog(String macAddress, String deviceName, ConfirmDialog.ConfirmCallback listener) {
        if (deviceConfirmDialog.isAdded()) {
            return;
        }
        deviceConfirmDialog.setTitle(getString(R.string.ysai_tip));
        String message;
        // If either value is empty, both shown values come from UserManager's stored mac. Example:
        // a current device with a name but an empty mac shows MacUtils.toDeviceName(stored mac)
        // and the stored mac, not the device's own name.
        if (StringUtils.isEmpty(macAddress) || StringUtils.isEmpty(deviceName)) {
            // Fall back to the mac of the authorized device
            String deviceMac = UserManager.getInstance().getDeviceMac();
            message = getString(R.string.ysai_auth_device_confirm_tip, MacUtils.toDeviceName(deviceMac), deviceMac);
        } else {
            message = getString(R.string.ysai_auth_device_confirm_tip, deviceName, macAddress);
        }
        deviceConfirmDialog.setMessage(message);
        deviceConfirmDialog.setListener(listener);
        deviceConfirmDialog.show(getChildFragmentManager(), TAG);
    }

    private void showAuthFailed() {
        showMessageDialog(getString(R.string.ysai_auth_fail));
    }

    private void showAuthError(int code, String message) {
        // Code 102 gets the dedicated license-used message. Any other code is appended with its
        // message, e.g. code 500 and "timeout" give the fail text followed by "-500-timeout".
        if (code == 102) {
            showMessageDialog(getString(R.string.ysai_license_used));
            return;
        }
        showMessageDialog(getString(R.string.ysai_auth_fail) + "-" + code + "-" + message);
    }

    /**
     * Informational only: no cancel button and a no-op confirm. Because it uses authDialog, it is
     * dropped while any other authDialog use is showing.
     */
    private void showMessageDialog(String message) {
        if (authDialog.isAdded()) {
            return;
        }
        authDialog.setGravity(0);
        authDialog.setCancelable(false);
        authDialog.setShowCancel(false);
        authDialog.setTitle(getString(R.string.ysai_tip));
        authDialog.setMessage(message);
        authDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        });
        authDialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * Same shared authDialog. Confirm leads to openAuthPayActivity, which still requires a login.
     */
    private void showAuthPayDialog() {
        if (authDialog.isAdded()) {
            return;
        }
        authDialog.setGravity(0);
        authDialog.setCancelable(false);
        authDialog.setShowCancel(true);
        authDialog.setTitle(getString(R.string.ysai_tip));
        authDialog.setMessage(getString(R.string.ysai_auth_pay_tip));
        authDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                openAuthPayActivity();
            }

            @Override
            public void onCancel() {
            }
        });
        authDialog.show(getChildFragmentManager(), TAG);
    }

    private void openAuthPayActivity() {
        // Without a login the pay screen is not opened; a toast is shown instead.
        if (!AccountManager.getInstance().isLoggedIn()) {
            ToastUtil.show(requireActivity(), getString(R.string.ysai_please_log_in));
            return;
        }
        Intent intent = new Intent(requireActivity(), AuthPayActivity.class);
        // The name, bid and pid come from AppSettings, while the mac comes from UserManager's
        // authorized device.
        intent.putExtra("device_name", AppSettings.getInstance().getDeviceName());
        intent.putExtra("device_mac", UserManager.getInstance().getDeviceMac());
        intent.putExtra("device_bid", AppSettings.getInstance().getDeviceBid());
        intent.putExtra("device_pid", AppSettings.getInstance().getDevicePid());
        startActivity(intent);
    }

    /**
     * Cancelable, unlike the other auth dialogs. Confirm reruns checkLicenseAndRun so the sync and
     * wake-up listener pick up the new authorization. Dismissing without confirming skips that
     * until the next feature click or open.
     */
    private void showAuthSuccessDialog() {
        if (authDialog.isAdded()) {
            return;
        }
        authDialog.setGravity(0);
        authDialog.setCancelable(true);
        authDialog.setShowCancel(false);
        authDialog.setTitle(getString(R.string.ysai_tip));
        authDialog.setMessage(getString(R.string.ysai_auth_success));
        authDialog.setListener(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                checkLicenseAndRun(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail() {
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
        authDialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * Shown by the avatar click and by shouldBlockStart when the network is unavailable. It has no
     * cancel button.
     */
    private void showConnectDialog() {
        if (authDialog.isAdded()) {
            return;
        }
        authDialog.setGravity(0);
        authDialog.setCancelable(false);
        authDialog.setShowCancel(false);
        authDialog.setTitle(getString(R.string.ysai_tip));
        authDialog.setMessage(getString(R.string.ysai_connect_tip));
        authDialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * Lists only devices DeviceManager reports as connected. Selecting one copies its mac, name
     * and connected flag into a new DeviceInfo for connectDevice. The header then updates through
     * deviceListener, not here.
     */
    private void showDeviceListDialog() {
        if (deviceListDialog.isAdded()) {
            return;
        }
        deviceListDialog.setListener(new DeviceListDialog.Listener() {
            @Override
            public void onDeviceSelected(DeviceListItem device) {
                DeviceInfo currentDevice = new DeviceInfo();
                currentDevice.setMac(device.getMac());
                currentDevice.setDeviceName(device.getDeviceName());
                currentDevice.setConnected(device.isConnected());
                DeviceManager.getInstance().connectDevice(currentDevice);
            }

            @Override
            public void onCancel() {
            }
        });
        List<DeviceInfo> devices = DeviceManager.getInstance().getConnectedDevices();
        List<DeviceListItem> itemList = new ArrayList<>();
        for (DeviceInfo deviceInfo : devices) {
            itemList.add(new DeviceListItem(deviceInfo));
        }
        deviceListDialog.setDevices(itemList);
        deviceListDialog.show(getChildFragmentManager(), TAG);
    }

    private void showLoadingDialog() {
        // The guard keeps nested callers, such as activateDeviceCore followed by queryDeviceInfo,
        // from stacking a second loading dialog.
        if (loadingDialog.isAdded()) {
            return;
        }
        loadingDialog.setCancelable(false);
        loadingDialog.show(getChildFragmentManager(), TAG);
    }

    private void hideLoadingDialog() {
        // dismiss commits a fragment transaction, which throws IllegalStateException once the host
        // has saved its state. The error is logged and dropped so every callback can hide loading
        // unconditionally.
        try {
            loadingDialog.dismiss();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "hideLoadingDialog error");
        }
    }

    /**
     * Shown while a system permission request is pending, then removed by dismissPermissionHint in
     * the request's result callback.
     */
    private void showPermissionHint(String permissionName) {
        if (permissionHintDialog.isAdded()) {
            return;
        }
        permissionHintDialog.setTitle(getString(R.string.ysai_permission_hint));
        permissionHintDialog.setMessage(permissionName);
        permissionHintDialog.show(getChildFragmentManager(), TAG);
    }

    private void dismissPermissionHint() {
        if (!permissionHintDialog.isAdded()) {
            return;
        }
        permissionHintDialog.dismiss();
    }

    /**
     * The title parameter is shown as the dialog's message; the visible title is always the fixed
     * tip string.
     */
    private void showPermissionDialog(String title, ConfirmDialog.ConfirmCallback listener) {
        if (permissionDialog.isAdded()) {
            return;
        }
        permissionDialog.setGravity(0);
        permissionDialog.setShowCancel(true);
        permissionDialog.setTitle(getString(R.string.ysai_tip));
        permissionDialog.setMessage(title);
        permissionDialog.setListener(listener);
        permissionDialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * Checks the network first, then the earphone rule. A true result means the user has already
     * been told why through a dialog or toast, so callers just return.
     */
    private boolean shouldBlockStart() {
        if (!NetworkUtils.isConnected(requireActivity())) {
            showConnectDialog();
            return true;
        }
        if (AppSettings.getInstance().isForceUseEarphone() && !EarphoneManager.getInstance().isConnected()) {
            ToastUtil.show(requireActivity(), getString(R.string.ysai_use_earphone_tip));
            return true;
        }
        return false;
    }

    private void onVoiceClick() {
        // Checked again here because this runs after the asynchronous auth and sync, so headset
        // state at that moment decides.
        if (AppSettings.getInstance().isForceUseEarphone() && !EarphoneManager.getInstance().isConnected()) {
            ToastUtil.show(requireActivity(), getString(R.string.ysai_use_earphone_tip));
            return;
        }
        // INVISIBLE keeps the button's layout space while the assistant is open. Both listener
        // callbacks set it back to VISIBLE.
        binding.voiceAssistantButton.setVisibility(View.INVISIBLE);
        showVoiceAssistant(false);
    }

    private void showVoiceAssistant(boolean playWelcome) {
        openVoiceAssistant(playWelcome);
    }

    /**
     * The dialog is created lazily and reused. Audio focus is requested before showing, and both a
     * finished task and a dismissal abandon it. An exception from show is logged rather than
     * thrown to the click or wake-up caller.
     */
    private void openVoiceAssistant(boolean playWelcome) {
        if (voiceAssistantDialog == null) {
            voiceAssistantDialog = new VoiceAssistantDialog();
        }
        if (voiceAssistantDialog.isAdded()) {
            return;
        }
        voiceAssistantDialog.setPlayWelcome(playWelcome);
        voiceAssistantDialog.setListener(new VoiceAssistantDialog.VoiceAssistantListener() {
            @Override
            public void onTask(VoiceAssistantTask task) {
                binding.voiceAssistantButton.setVisibility(View.VISIBLE);
                AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
                handleVoiceTask(task);
            }

            @Override
            public void onDismiss() {
                binding.voiceAssistantButton.setVisibility(View.VISIBLE);
                AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
            }
        });
        AudioFocusHelper.requestFocus(AppContextProvider.getContext());
        try {
            voiceAssistantDialog.show(getChildFragmentManager(), TAG);
        } catch (Exception e) {
            Logger.e(TAG, "show error");
            binding.voiceAssistantButton.setVisibility(View.VISIBLE);
            AudioFocusHelper.abandonFocus(AppContextProvider.getContext());
        }
    }

    public final void requestVoicePermission(final PermissionCallback callback) {
        List<String> permissions;
        boolean bluetoothPermission = false;
        // Above API R, BLUETOOTH_CONNECT is requested with RECORD_AUDIO. Example: on API 30 only
        // RECORD_AUDIO is checked and requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            permissions = List.of("android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_CONNECT");
            bluetoothPermission = true;
        } else {
            permissions = List.of("android.permission.RECORD_AUDIO");
        }
        // When everything is already granted, the chain continues at once with no dialog.
        if (PermissionUtils.isGranted(requireActivity(), "android.permission.RECORD_AUDIO")
                && (!bluetoothPermission || PermissionUtils.isGranted(requireActivity(), "android.permission.BLUETOOTH_CONNECT"))) {
            callback.onGranted();
            return;
        }
        showPermissionDialog(getString(R.string.ysai_voice_assistant_permission_prompt), new VoicePermissionListener(this, permissions, callback));
    }

    public final void startBackgroundService() {
        // Wake-up listening starts here only when the wake-up setting is on. onResume and
        // SyncCallback start it without this check.
        if (!AppSettings.getInstance().isVoiceWakeUp()) {
            return;
        }
        WakeUpManager.getInstance().start();
    }

    public final void checkLicenseAndRun(final ResultCallback callback) {
        // Login state is synced into AppSettings before the sync so the sync sees the current
        // login.
        AppSettings.getInstance().syncLoginState();
        TaskQueue.getInstance().post(new SyncCallback(this, callback));
    }

    private void loadAvatar() {
        // A logged-in user with no stored user info leaves the avatar unchanged. An empty icon URL
        // uses the default drawable. Glide.with(this) ties the image load to this fragment's
        // lifecycle.
        if (AccountManager.getInstance().isLoggedIn()) {
            UserInfo userData = AccountManager.getInstance().getUserInfo();
            if (userData == null) {
                return;
            }
            if (StringUtils.isEmpty(userData.getIconUrl())) {
                binding.avatarImage.setImageResource(R.drawable.ai_ic_avatar);
            } else {
                Glide.with(this).load(userData.getIconUrl()).into(binding.avatarImage);
            }
        } else {
            binding.avatarImage.setImageResource(R.drawable.ai_ic_avatar);
        }
    }

    private void queryDeviceInfo() {
        showLoadingDialog();
        // Loading is shown for the query and hidden first in the callback on every outcome. Only a
        // non-null result with no error counts as success.
        ChinaMobileAiManager.getInstance().queryDeviceInfo(ChinaMobileAiManager.getInstance().getAccessToken(), (result, error) -> {
            hideLoadingDialog();
            if (result != null && error == null) {
                ChinaMobileAiManager.getInstance().openDevicePage(requireActivity(), getString(R.string.ysai_china_mobile_title), result);
                return;
            }
            // When both result and error are null, a fixed text stands in for the error message.
            String message = error == null ? "Device info is null" : error.getMessage();
            showMessageDialog("Error\uff1a" + message);
        });
    }

    /**
     * Static nested class holding the fragment and the scanned text. On confirm it sends the text
     * to UserManager.activate with loading shown. Success opens the success dialog; failure goes
     * through showAuthError with the returned code and message.
     */
    private static class ActivateConfirmListener implements ConfirmDialog.ConfirmCallback {
        private final AiMainFragment fragment;
        private final String text;
        ActivateConfirmListener(final AiMainFragment fragment, final String text) {
            this.fragment = fragment;
            this.text = text;
        }

        @Override
        public void onConfirm() {
            fragment.showLoadingDialog();
            UserManager.getInstance().activate(text, new UserManager.ActivateCallback() {
                @Override
                public void onSuccess() {
                    fragment.hideLoadingDialog();
                    fragment.showAuthSuccessDialog();
                }

                @Override
                public void onFail(int code, String msg) {
                    fragment.hideLoadingDialog();
                    fragment.showAuthError(code, msg);
                }
            });
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Outcome of activateDeviceCore and checkLicenseAndRun. Most callers ignore onFail because the
     * failing step already showed its own UI.
     */
    public interface ResultCallback {
        void onSuccess();

        void onFail();
    }

    /**
     * Confirm shows the hint and requests POST_NOTIFICATIONS. Its result always calls onGranted,
     * whether or not the permission was given. Cancel calls onDenied. DelayedRetryCallback
     * continues the same way in both cases.
     */
    private static class NotificationPermissionListener implements ConfirmDialog.ConfirmCallback {
        private final AiMainFragment fragment;
        private final PermissionCallback callback;

        NotificationPermissionListener(final AiMainFragment fragment, final PermissionCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }

        @Override
        public void onConfirm() {
            fragment.showPermissionHint(fragment.getString(R.string.ysai_ai_open_notification_tip2));
            PermissionUtils.with(fragment.requireActivity()).permission("android.permission.POST_NOTIFICATIONS").request((allGranted, grantedList, deniedList) -> {
                fragment.dismissPermissionHint();
                callback.onGranted();
            });
        }

        @Override
        public void onCancel() {
            callback.onDenied();
        }
    }

    /**
     * Confirm requests every permission in the list. Only an all-granted result continues the
     * chain; a partial or full refusal ends it with no callback. Cancel reports onDenied, which
     * every gate ignores.
     */
    private static class VoicePermissionListener implements ConfirmDialog.ConfirmCallback {
        private final AiMainFragment fragment;
        private final List<String> permissions;
        private final PermissionCallback callback;

        VoicePermissionListener(final AiMainFragment fragment, final List<String> permissions, final PermissionCallback callback) {
            this.fragment = fragment;
            this.permissions = permissions;
            this.callback = callback;
        }

        @Override
        public void onConfirm() {
            fragment.showPermissionHint(fragment.getString(R.string.ysai_voice_assistant_permission_prompt));
            PermissionUtils.with(fragment.requireActivity()).permissions(permissions).request((allGranted, grantedList, deniedList) -> {
                fragment.dismissPermissionHint();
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

    /**
     * Every gate follows the same pattern: stop if shouldBlockStart fires, otherwise run
     * activateDeviceCore and open the feature only on success. A denied voice permission does
     * nothing.
     */
    private static class MachineTransClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        MachineTransClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), MachineTranslationActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens ConvTranslationActivity.
     */
    private static class ConvTransClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        ConvTransClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), ConvTranslationActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens VoiceTranslationActivity.
     */
    private static class VoiceTransClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        VoiceTransClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), VoiceTranslationActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens SimulInterpActivity.
     */
    private static class SimulInterpClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        SimulInterpClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), SimulInterpActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens AIChatActivity, the same screen voice task code 1 opens.
     */
    private static class AiChatClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        AiChatClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), AIChatActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens AIDrawActivity. onResume can hide its button.
     */
    private static class AiDrawClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        AiDrawClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), AIDrawActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens FreeTalkActivity.
     */
    private static class FreeTalkClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        FreeTalkClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), FreeTalkActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern, but success opens the settings screen, where the wake word is
     * switched.
     */
    private static class ToolClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        ToolClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    IntentHelper.openWakeWordSetting(fragment.requireActivity());
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern. After success, license support is checked before querying device info; an
     * unsupported license shows a message with UserManager's license info and makes no query.
     */
    private static class LicenseCheckClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        LicenseCheckClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    if (!UserManager.getInstance().isLicenseSupported()) {
                        fragment.showMessageDialog(fragment.getString(R.string.ysai_license_not_support) + "\n" + UserManager.getInstance().getLicenseInfo());
                        return;
                    }
                    fragment.queryDeviceInfo();
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens RecordListActivity.
     */
    private static class RecordListClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        RecordListClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), RecordListActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Same gate pattern; success opens VideoTranslationActivity.
     */
    private static class VideoTransClickGate implements PermissionCallback {
        private final AiMainFragment fragment;
        VideoTransClickGate(final AiMainFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            if (fragment.shouldBlockStart()) return;
            fragment.activateDeviceCore(new ResultCallback() {
                @Override
                public void onSuccess() {
                    Navigator.start(fragment.requireActivity(), VideoTranslationActivity.class);
                }

                @Override
                public void onFail() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    // Whatever the notification step gives, the voice permissions are checked shortly after
    private static class DelayedRetryCallback implements PermissionCallback {
        private final AiMainFragment fragment;
        private final PermissionCallback callback;

        DelayedRetryCallback(final AiMainFragment fragment, final PermissionCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }

        @Override
        public void onGranted() {
            // Posting lets the current dialog callback return first. showPermissionDialog ignores
            // requests while permissionDialog is still added, and the voice prompt uses that same
            // dialog.
            MainThreadHandler.getInstance().postDelayed(() -> fragment.requestVoicePermission(callback), 100L);
        }

        @Override
        public void onDenied() {
            MainThreadHandler.getInstance().postDelayed(() -> fragment.requestVoicePermission(callback), 100L);
        }
    }

    /**
     * Carries the scanner intent across the permission request. It launches scanLauncher only when
     * the camera permission is granted; refusal or cancel ends the auth flow silently.
     */
    private static class CameraPermissionListener implements ConfirmDialog.ConfirmCallback {
        private final AiMainFragment fragment;
        private final Intent intent;

        CameraPermissionListener(final AiMainFragment fragment, final Intent intent) {
            this.fragment = fragment;
            this.intent = intent;
        }

        @Override
        public void onConfirm() {
            fragment.showPermissionHint(fragment.getString(R.string.ysai_camera_permission_prompt));
            PermissionUtils.with(fragment.requireActivity()).permission("android.permission.CAMERA").request((allGranted, grantedList, deniedList) -> {
                fragment.dismissPermissionHint();
                if (allGranted) {
                    fragment.scanLauncher.launch(intent);
                }
            });
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Finishes checkLicenseAndRun. On success it sets the wake-up listener, starts wake-up
     * listening, hides the loading dialog shown by activateDeviceCore and then calls the caller's
     * callback.
     */
    private static class SyncCallback implements TaskQueue.Task {
        private final AiMainFragment fragment;
        private final ResultCallback callback;

        SyncCallback(final AiMainFragment fragment, final ResultCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A wake-up stops a running chat, otherwise opens the assistant with a welcome
            WakeUpManager.getInstance().setListener(keyword -> {
                // The dialog field can be non-null while dismissed, so isAdded decides whether a
                // chat is running.
                if (fragment.voiceAssistantDialog != null && fragment.voiceAssistantDialog.isAdded()) {
                    fragment.voiceAssistantDialog.stopChat();
                } else {
                    fragment.showVoiceAssistant(true);
                }
            });
            // Started after setting the listener so the first wake-up reaches the new listener.
            WakeUpManager.getInstance().start();
            fragment.hideLoadingDialog();
            callback.onSuccess();
        }
    }

    /**
     * Result of a permission step. Gates use onGranted to start and ignore onDenied.
     * DelayedRetryCallback treats both the same way.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
