/*
 * Settings screen that reads every option from the AppSettings and UserManager singletons, shows
 * it in the bound views and writes the user's choices straight back. initData builds the localized
 * option lists once, bindListeners wires each row, and refreshViews recomputes texts and
 * visibility from the stored settings. All choices go through one reused OptionPickerDialog, and
 * prompts and results share one ConfirmDialog, so only one of each can be open at a time. License
 * work runs as a chain: permission check, connection and earphone check, then an online call or a
 * QR scan, device confirmation, and finally a UserManager switch or activation. operationMode
 * decides which of those calls and which result wording apply.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;
import java.util.Locale;

import unnamed.ActivitySettingsBinding;
import unnamed.ActivityStackManager;
import unnamed.Navigator;
import unnamed.AppServiceManager;
import unnamed.AppSettings;
import unnamed.AppInfoUtils;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.NetworkUtils;
import unnamed.Constants;
import unnamed.DebugInfo;
import unnamed.DeviceManager;
import unnamed.EarphoneManager;
import unnamed.LanguageHelper;
import unnamed.LoadingDialogFragment;
import unnamed.LocaleUtils;
import unnamed.Logger;
import unnamed.MacUtils;
import unnamed.OptionPickerDialog;
import unnamed.PermissionUtils;
import unnamed.PermissionHintDialog;
import unnamed.RegionManager;
import unnamed.StringUtils;
import unnamed.ThemeUtils;
import unnamed.ToastUtil;
import unnamed.UserManager;

/**
 * binding, tag and resumed are used throughout but not declared here, so they come from
 * BaseActivity. The static nested callback classes at the end keep a reference to this activity
 * and call its private helpers directly.
 */
public class SettingsActivity extends BaseActivity<ActivitySettingsBinding> {
    /**
     * One picker serves speed, server type, Microsoft node, theme and language. Each show method
     * replaces the options, the listener and the selected position, and its isAdded guard drops a
     * second request while the picker is open.
     */
    public final OptionPickerDialog optionPicker = new OptionPickerDialog();
    /**
     * Shown before license and service calls and dismissed from their callbacks. showLoading and
     * dismissLoading post to the UI thread, so they can also be called from a worker thread.
     */
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    /**
     * Shared by the scan prompt, the license-switch prompt, the server-switch prompt, the connect
     * tip, result messages and the success text. The same instance is reused, so any property a
     * caller does not set keeps the value the previous caller gave it.
     */
    public final ConfirmDialog messageDialog = new ConfirmDialog();
    /**
     * Explains why a permission is needed before the system request starts; its confirm callback
     * is what actually runs the request.
     */
    public final ConfirmDialog permissionDialog = new ConfirmDialog();
    /**
     * Stays on screen while a system permission request is pending and is removed from that
     * request's result callback.
     */
    public final PermissionHintDialog hintDialog = new PermissionHintDialog();
    /**
     * Asks the user to confirm which device a scanned license will bind to, before any license
     * call is made.
     */
    public final ConfirmDialog deviceConfirmDialog = new ConfirmDialog();
    /**
     * Order slow, normal, fast matches the positions 0, 1 and 2 that showSpeedPicker picks for the
     * stored speeds 30, 50 and 70.
     */
    public List<String> speedOptions;
    /**
     * Contents and order depend on isUseIflyApi at initData time, so the same position can name a
     * different region in the two variants.
     */
    public List<String> serverTypeOptions;
    /**
     * Position i equals the stored node value i (0 is auto, 1 is East US and so on up to 7), so
     * the stored value can be used directly as the selected position.
     */
    public List<String> msServerNodeOptions;
    /**
     * Order must match the positions computed in showLanguagePicker: 0 for follow-system, 1
     * English, 2 Simplified and 3 Traditional Chinese, and so on through 31 for Khmer.
     */
    public List<String> languageOptions;
    /**
     * Order follow-system, light, dark matches the stored theme modes 0, 1 and 2.
     */
    public List<String> themeOptions;

    /**
     * These values choose the wording of result messages and, after a scan, whether the license is
     * switched or activated.
     */
    public static final int MODE_ACTIVATE = 0;
    public static final int MODE_UNBIND = 1;
    /**
     * Starts as MODE_UNBIND. Only OnlineActivationCallback sets MODE_ACTIVATE, and only confirming
     * the license-switch prompt sets it back. A scan reached from the online flow therefore keeps
     * activate mode and ends in activateLicense.
     */
    public int operationMode = MODE_UNBIND;

    /**
     * Result of checkPermissionsThen. onGranted runs at once when everything is already held, or
     * else after the prompt and the system request. onDenied runs when the user cancels the prompt
     * or refuses in the system request.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    @Override
    public void initData() {
        // Read once here, so the server-type list matches the flag as it was when the screen was
        // built.
        boolean useIflyApi = AppSettings.getInstance().isUseIflyApi();

        // The options are localized strings fetched once. The selection handlers compare the
        // chosen text against getString again, so choices are matched by text, not by position.
        speedOptions = List.of(
                getString(R.string.ysai_slow),
                getString(R.string.ysai_normal),
                getString(R.string.ysai_fast));

        // This variant adds North America and puts Europe last. onServerTypeSelected matches by
        // text, so the order difference does not change which constant gets stored.
        if (useIflyApi) {
            serverTypeOptions = List.of(
                    getString(R.string.ysai_auto),
                    getString(R.string.ysai_server_type_china),
                    getString(R.string.ysai_server_type_east_asia),
                    getString(R.string.ysai_server_type_north_america),
                    getString(R.string.ysai_server_type_europe)
            );
        } else {
            serverTypeOptions = List.of(
                    getString(R.string.ysai_auto),
                    getString(R.string.ysai_server_type_china),
                    getString(R.string.ysai_server_type_europe),
                    getString(R.string.ysai_server_type_east_asia));
        }

        // Eight entries, auto first, in the same order as the numeric node values that
        // onMsServerNodeSelected stores and getMsServerNodeRes reads.
        msServerNodeOptions = List.of(
                getString(R.string.ysai_auto),
                getString(R.string.ysai_ms_server_node_east_us),
                getString(R.string.ysai_ms_server_node_west_eu),
                getString(R.string.ysai_ms_server_node_east_asia),
                getString(R.string.ysai_ms_server_node_southeast_asia),
                getString(R.string.ysai_ms_server_node_brazil_south),
                getString(R.string.ysai_ms_server_node_uk_south),
                getString(R.string.ysai_ms_server_node_uae_north)
        );

        // Thirty-two entries. onLanguageSelected matches them by text, and the position chain in
        // showLanguagePicker must follow this order.
        languageOptions = List.of(
                getString(R.string.ysai_follow_system),
                getString(R.string.ysai_language_select_english),
                getString(R.string.ysai_language_select_chinese_simplified),
                getString(R.string.ysai_language_select_chinese_traditional),
                getString(R.string.ysai_language_select_french),
                getString(R.string.ysai_language_select_german),
                getString(R.string.ysai_language_select_russian),
                getString(R.string.ysai_language_select_vietnamese),
                getString(R.string.ysai_language_select_japanese),
                getString(R.string.ysai_language_select_italian),
                getString(R.string.ysai_language_select_spanish),
                getString(R.string.ysai_language_select_ukrainian),
                getString(R.string.ysai_language_select_thai),
                getString(R.string.ysai_language_select_korean),
                getString(R.string.ysai_language_select_indonesian),
                getString(R.string.ysai_language_select_czech),
                getString(R.string.ysai_language_select_arabic),
                getString(R.string.ysai_language_select_polish),
                getString(R.string.ysai_language_select_persian),
                getString(R.string.ysai_language_select_turkish),
                getString(R.string.ysai_language_select_dutch),
                getString(R.string.ysai_language_select_bengali),
                getString(R.string.ysai_language_select_greek),
                getString(R.string.ysai_language_select_hindi),
                getString(R.string.ysai_language_select_romanian),
                getString(R.string.ysai_language_select_swedish),
                getString(R.string.ysai_language_select_swahili),
                getString(R.string.ysai_language_select_tamil),
                getString(R.string.ysai_language_select_malay),
                getString(R.string.ysai_language_select_urdu),
                getString(R.string.ysai_language_select_bulgarian),
                getString(R.string.ysai_language_select_khmer));

        // Three entries in the order of the stored theme modes.
        themeOptions = List.of(
                getString(R.string.ysai_theme_mode_follow_system),
                getString(R.string.ysai_theme_mode_light),
                getString(R.string.ysai_theme_mode_dark));
    }

    @Override
    public void bindListeners() {
        // Hidden entry: a long press opens the log file screen, and returning true consumes the
        // press so no click follows.
        binding.logEntryView.setOnLongClickListener(view -> {
            Navigator.start(this, LogFileActivity.class);
            return true;
        });

        binding.backButton.setOnClickListener(view -> finish());

        binding.speedItem.setOnClickListener(view -> showSpeedPicker());

        binding.voiceAssistantSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed is false when refreshViews or a callback calls setChecked. Programmatic
            // changes therefore return here and never write settings or start a permission
            // request.
            if (!buttonView.isPressed()) {
                return;
            }

            if (isChecked) {
                // Turning the assistant on is stored only after the needed permissions are held.
                // VoiceEnableCallback unchecks the switch again if they are refused.
                checkPermissionsThen(new VoiceEnableCallback(SettingsActivity.this));
            } else {
                // Turning it off stores the flag, hides the wake-up row and unchecks its switch in
                // the view.
                AppSettings.getInstance().setVoiceAssistantShow(false);
                binding.wakeUpItem.setVisibility(View.GONE);
                binding.wakeUpSwitch.setChecked(false);
            }
        });

        binding.wakeUpSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed()) {
                return;
            }

            if (isChecked) {
                // Wake-up goes through the same permission check. SwitchEnableCallback stores it
                // on grant and unchecks the switch on refusal.
                checkPermissionsThen(new SwitchEnableCallback(SettingsActivity.this));
            } else {
                AppSettings.getInstance().setVoiceWakeUp(false);
            }
        });

        binding.autoBroadcastSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!buttonView.isPressed()) {
                return;
            }

            // Auto broadcast needs no permission, so a user toggle is written straight to
            // settings.
            AppSettings.getInstance().setAutoBroadcast(isChecked);
        });

        binding.privacyPolicyItem.setOnClickListener(view -> AppInfoUtils.openPrivacyPolicy(this));

        binding.userAgreementItem.setOnClickListener(view -> AppInfoUtils.openUserAgreement(this));

        binding.contactUsItem.setOnClickListener(view -> sendFeedbackEmail());

        binding.feedbackItem.setOnClickListener(view -> Navigator.start(this, FeedbackActivity.class));

        binding.appStoreItem.setOnClickListener(view -> openAppStore());

        binding.serverSwitchItem.setOnClickListener(view -> showServerSwitchDialog());

        binding.languageItem.setOnClickListener(view -> showLanguagePicker());

        binding.themeItem.setOnClickListener(view -> showThemePicker());

        // Online activation and license scan both start with the voice permission check. Their
        // callbacks then run checkEarphoneRequired before any license work.
        binding.onlineActivationItem.setOnClickListener(v -> checkPermissionsThen(new OnlineActivationCallback(this)));

        binding.scanLicenseItem.setOnClickListener(v -> checkPermissionsThen(new ScanLicenseCallback(this)));

        binding.aboutItem.setOnClickListener(v -> Navigator.start(this, AboutActivity.class));

        // 长按显示 License 等信息
        binding.licenseInfoTrigger.setOnLongClickListener(v -> {
            binding.licenseText.setText("License：" + UserManager.getInstance().getLicense());
            binding.licenseText.setVisibility(View.VISIBLE);

            // The license text always appears on long press; the MAC and the DebugInfo summary
            // appear only when the debug-info setting is on.
            if (AppSettings.getInstance().isShowDebugInfo()) {
                binding.macText.setText("Mac：" + UserManager.getInstance().getMac());
                binding.macText.setVisibility(View.VISIBLE);

                binding.debugInfoText.setText(DebugInfo.getInstance().getSummary());
                binding.debugInfoText.setVisibility(View.VISIBLE);
            }

            return true;
        });

        // The Microsoft node row only opens its picker; the selection is handled in
        // onMsServerNodeSelected.
        binding.msServerNodeItem.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showMsServerNodePicker();
            }
        });
    }


    @Override
    public ActivitySettingsBinding inflateBinding() {
        return ActivitySettingsBinding.inflate(getLayoutInflater());
    }

    @Override
    public void refreshViews() {
        // Stored speeds are 30, 50 and 70, as written by onSpeedSelected, and any other value is
        // labelled normal.
        int currentSpeed = AppSettings.getInstance().getTtsSpeed();
        if (currentSpeed == 50) {
            binding.speedText.setText(getString(R.string.ysai_normal));
        } else if (currentSpeed == 30) {
            binding.speedText.setText(getString(R.string.ysai_slow));
        } else if (currentSpeed == 70) {
            binding.speedText.setText(getString(R.string.ysai_fast));
        } else {
            binding.speedText.setText(getString(R.string.ysai_normal));
        }

        // The server-type and node labels are first drawn from the cached values.
        // refreshServerStatus at the end asks for fresh status and redraws both when the answer
        // comes back.
        refreshServerTypeView();
        // The node row is only shown when Microsoft translation is in use.
        binding.msServerNodeItem.setVisibility(AppSettings.getInstance().isUseMicrosoftTranslation() ? View.VISIBLE : View.GONE);
        refreshMsServerNodeView();

        // These setChecked calls come from code, so the switch listeners skip them through their
        // isPressed check and nothing is re-saved.
        binding.autoBroadcastSwitch.setChecked(AppSettings.getInstance().isAutoBroadcast());
        binding.voiceAssistantSwitch.setChecked(AppSettings.getInstance().isVoiceAssistantShow());
        binding.wakeUpSwitch.setChecked(AppSettings.getInstance().isVoiceWakeUp());

        // A Chinese locale uses the stored wake-up keyword and every other locale uses the local
        // variant; the keyword is inserted into the tip's format string.
        String wakeUpKeyword = LocaleUtils.isChinese(this) ? AppSettings.getInstance().getWakeUpKeyWord() : AppSettings.getInstance().getWakeUpKeyWordLocal();
        binding.wakeUpTipText.setText(getString(R.string.ysai_voice_wake_up_tip, wakeUpKeyword));

        // Policy and agreement rows need their flag and also need the About row to be hidden. When
        // About is shown it takes their place.
        boolean isShowPolicyAndAgreement = AppSettings.getInstance().isShowPolicyAndAgreement() && !AppSettings.getInstance().isShowAbout();
        binding.privacyPolicyItem.setVisibility(isShowPolicyAndAgreement ? View.VISIBLE : View.GONE);
        binding.userAgreementItem.setVisibility(isShowPolicyAndAgreement ? View.VISIBLE : View.GONE);
        binding.aboutItem.setVisibility(AppSettings.getInstance().isShowAbout() ? View.VISIBLE : View.GONE);
        binding.contactUsItem.setVisibility(AppSettings.getInstance().isShowContactUs() ? View.VISIBLE : View.GONE);
        binding.feedbackItem.setVisibility(AppSettings.getInstance().isShowFeedback() ? View.VISIBLE : View.GONE);
        binding.appStoreItem.setVisibility(AppSettings.getInstance().isShowVersion() ? View.VISIBLE : View.GONE);

        binding.voiceSection.setVisibility(AppSettings.getInstance().isEnableVoice() ? View.VISIBLE : View.GONE);
        // The wake-up row needs voice to be enabled and the assistant switched on; voiceSection
        // alone only depends on the enable flag.
        binding.wakeUpItem.setVisibility((AppSettings.getInstance().isEnableVoice() && AppSettings.getInstance().isVoiceAssistantShow()) ? View.VISIBLE : View.GONE);

        int loginType = UserManager.getInstance().getLoginType();

        // The re-scan row needs its flag plus login type 0, 1 or 4. The online activation row
        // below uses the same login types but shows only while the user is not yet activated.
        boolean isShowReScan = AppSettings.getInstance().isShowReScan()
                && (loginType == 0 || loginType == 4 || loginType == 1);
        binding.scanLicenseItem.setVisibility(isShowReScan ? View.VISIBLE : View.GONE);

        boolean isShowOnline = !UserManager.getInstance().isActivated() && (loginType == 0 || loginType == 4 || loginType == 1);
        binding.onlineActivationItem.setVisibility(isShowOnline ? View.VISIBLE : View.GONE);

        // Server-switch visibility is only changed when oversea mode is on, and otherwise keeps
        // its layout value. It shows for an activated user with license auth who is not using
        // Microsoft translation.
        if (AppSettings.getInstance().isEnableOversea()) {
            boolean isShowUnbind = UserManager.getInstance().isActivated() && (UserManager.getInstance().getAuthType() == Constants.AUTH_TYPE_LICENSE) && !AppSettings.getInstance().isUseMicrosoftTranslation();
            binding.serverSwitchItem.setVisibility(isShowUnbind ? View.VISIBLE : View.GONE);
        }

        binding.languageItem.setVisibility(AppSettings.getInstance().isShowLanguageSelect() ? View.VISIBLE : View.GONE);

        binding.themeItem.setVisibility(AppSettings.getInstance().isShowThemeSelect() ? View.VISIBLE : View.GONE);

        refreshVersionText();

        refreshLanguageView();

        refreshThemeView();

        // Runs last, so the cached labels set above stay visible until the status request answers.
        refreshServerStatus();
    }

    public final void refreshThemeView() {
        // Modes 0, 1 and 2 map to follow-system, light and dark; any other stored value reads as
        // follow-system.
        int mode = AppSettings.getInstance().getThemeMode();
        if (mode == 0) {
            binding.themeText.setText(R.string.ysai_theme_mode_follow_system);
        } else if (mode == 1) {
            binding.themeText.setText(R.string.ysai_theme_mode_light);
        } else if (mode == 2) {
            binding.themeText.setText(R.string.ysai_theme_mode_dark);
        } else {
            binding.themeText.setText(R.string.ysai_theme_mode_follow_system);
        }
    }

    public final void openAppStore() {
        // Tries the store app first through a market-scheme intent for this package. When no
        // activity handles it, the ActivityNotFoundException branch opens the store's web page for
        // the same package name.
        String packageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NO_HISTORY keeps the store off this task's back stack, and NEW_DOCUMENT with
        // MULTIPLE_TASK opens it as a separate document task.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        );
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            ));
        }
    }

    public final void refreshServerStatus() {
        // The result value is ignored; both redraw methods reread settings and RegionManager
        // instead. runOnUiThread moves the redraw to the main thread, and the finishing or
        // destroyed check avoids touching views after the activity is closing.
        RegionManager.getInstance().requestServerStatus(result -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            refreshServerTypeView();
            refreshMsServerNodeView();
        }));
    }

    public final void refreshServerTypeView() {
        // With AUTO stored, the label is the auto-with-node format filled with the name of the
        // resolved region. For example, a resolved EUROPE shows the auto text around Europe's
        // label, while a fixed type shows only its own name.
        int serverType = AppSettings.getInstance().getServerType();
        if (serverType == Constants.SERVER_TYPE_AUTO) {
            int autoServerType = AppSettings.getInstance().getResolvedServerType();
            binding.serverTypeText.setText(getString(R.string.ysai_auto_with_node, getString(getServerTypeRes(autoServerType))));
            return;
        }

        binding.serverTypeText.setText(getServerTypeRes(serverType));
    }

    public final void refreshMsServerNodeView() {
        // Stored 0 means auto. If RegionManager picked node 3, getMsServerNodeRes gives East
        // Asia and the label becomes the auto-with-node text around East Asia.
        int serverNode = AppSettings.getInstance().getMsServerNode();
        if (serverNode == 0) {
            int autoNode = RegionManager.getInstance().getServerNode();
            binding.msServerNodeText.setText(getString(R.string.ysai_auto_with_node, getString(getMsServerNodeRes(autoNode))));
            return;
        }

        binding.msServerNodeText.setText(getMsServerNodeRes(serverNode));
    }

    /**
     * CHINA, NORTH_AMERICA and EUROPE have their own labels. Every other value, AUTO included,
     * falls through to the East Asia label.
     */
    public final int getServerTypeRes(int serverType) {
        if (serverType == Constants.SERVER_TYPE_CHINA) {
            return R.string.ysai_server_type_china;
        }
        if (serverType == Constants.SERVER_TYPE_NORTH_AMERICA) {
            return R.string.ysai_server_type_north_america;
        }
        if (serverType == Constants.SERVER_TYPE_EUROPE) {
            boolean useIflyApi = AppSettings.getInstance().isUseIflyApi();
            return useIflyApi ? R.string.ysai_server_type_europe : R.string.ysai_server_type_europe;
        }
        return R.string.ysai_server_type_east_asia;
    }

    /**
     * Values 2 to 7 map to their nodes in the order of msServerNodeOptions. Value 1 and every
     * unlisted value, 0 included, return East US.
     */
    public final int getMsServerNodeRes(int serverNode) {
        if (serverNode == 2) {
            return R.string.ysai_ms_server_node_west_eu;
        }
        if (serverNode == 3) {
            return R.string.ysai_ms_server_node_east_asia;
        }
        if (serverNode == 4) {
            return R.string.ysai_ms_server_node_southeast_asia;
        }
        if (serverNode == 5) {
            return R.string.ysai_ms_server_node_brazil_south;
        }
        if (serverNode == 6) {
            return R.string.ysai_ms_server_node_uk_south;
        }
        if (serverNode == 7) {
            return R.string.ysai_ms_server_node_uae_north;
        }
        return R.string.ysai_ms_server_node_east_us;
    }

    public final void sendFeedbackEmail() {
        // Fixed support address placed in a mailto URI.
        String email = "support@mail.example";
        Uri mailto = Uri.parse("mailto:" + email);

        // ACTION_SENDTO with a mailto URI is only answered by email apps. When none is installed,
        // the failure is logged and the user sees nothing.
        Intent intent = new Intent(Intent.ACTION_SENDTO, mailto);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.e(tag, "No email client installed.");
        }
    }

    private void openQrScanner() {
        // The scan intent is built first so the camera-permission path can launch this same intent
        // later. Without camera permission, the flow continues only through
        // CameraPermissionListener's confirm.
        Intent intent = new Intent(this, QRCodeScanActivity.class);
        if (!PermissionUtils.isGranted(this, Manifest.permission.CAMERA)) {
            showPermissionPrompt(getString(R.string.ysai_camera_permission_prompt),
                    new CameraPermissionListener(this, intent));
            return;
        }
        scanLauncher.launch(intent);
    }

    // 扫码结果即 License 字符串
    public final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(new ActivityResultContract<Intent, String>() {
        @NonNull
        @Override
        public Intent createIntent(@NonNull Context context, Intent input) {
            return input;
        }

        @Override
        public String parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode == RESULT_OK && intent != null) {
                return intent.getStringExtra(com.king.camera.scan.CameraScan.SCAN_RESULT);
            }
            return null;
        }
    }, result -> {
        // A null or empty result, a cancelled scan included, ends the flow with a failure message
        // worded by operationMode.
        if (StringUtils.isEmpty(result)) {
            if (operationMode == MODE_UNBIND) {
                showMessage(getString(R.string.ysai_unbind_failed));
            } else {
                showMessage(getString(R.string.ysai_auth_fail));
            }
            return;
        }

        // A scanned license is not used until the user confirms the device it will bind to.
        // LicenseConfirmListener then switches or activates it.
        confirmDevice(new LicenseConfirmListener(this, result));
    });

    private void showPermissionPrompt(String message,
                                      ConfirmDialog.ConfirmCallback listener) {
        // If the permission dialog is already showing, the new message and listener are dropped,
        // so the earlier listener still receives the answer.
        if (permissionDialog.isAdded()) {
            return;
        }

        permissionDialog.setType(0);
        permissionDialog.setShowCancel(true);
        permissionDialog.setTitle(getString(R.string.ysai_tip));
        permissionDialog.setContent(message);
        permissionDialog.setCallback(listener);
        permissionDialog.show(getSupportFragmentManager(), tag);
    }

    private void showScanDialog() {
        // Offered when online activation reports that a scan is needed. It is not cancelable by
        // back press, and confirm opens the scanner without touching operationMode.
        if (messageDialog.isAdded()) {
            return;
        }

        messageDialog.setType(0);
        messageDialog.setCancelable(false);
        messageDialog.setShowCancel(true);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_auth_tip));
        messageDialog.setConfirmText(getString(R.string.ysai_scanning));
        messageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                openQrScanner();
            }

            @Override
            public void onCancel() {
            }
        });
        messageDialog.show(getSupportFragmentManager(), tag);
    }

    private void confirmDevice(ConfirmDialog.ConfirmCallback callback) {
        // Starts from empty strings so that a missing current device drops into the fallback
        // branch of showDeviceConfirmDialog.
        String mac = "";
        String deviceName = "";

        DeviceInfo device = DeviceManager.getInstance().getCurrentDevice();
        if (device != null) {
            mac = device.getMac();
            deviceName = device.getDeviceName();
        }

        showDeviceConfirmDialog(mac, deviceName, callback);
    }

    private void showDeviceConfirmDialog(String connectedMac, String connectedName,
                                         ConfirmDialog.ConfirmCallback callback) {
        if (deviceConfirmDialog.isAdded()) {
            return;
        }

        deviceConfirmDialog.setTitle(getString(R.string.ysai_tip));
        String content;
        // If either the connected MAC or the name is missing, the text uses the MAC stored for the
        // user and a name MacUtils derives from it. Otherwise it names the connected device and
        // its MAC.
        if (StringUtils.isEmpty(connectedMac) || StringUtils.isEmpty(connectedName)) {
            String codeMac = UserManager.getInstance().getMac();
            content = getString(R.string.ysai_auth_device_confirm_tip, MacUtils.toDeviceName(codeMac), codeMac);
        } else {
            content = getString(R.string.ysai_auth_device_confirm_tip,
                    connectedName, connectedMac);
        }
        deviceConfirmDialog.setContent(content);
        // The callback decides what happens on confirm; in the scan flow it is
        // LicenseConfirmListener carrying the scanned license.
        deviceConfirmDialog.setCallback(callback);
        deviceConfirmDialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Type, cancelable state and the cancel button are not set here, so they carry over from
     * messageDialog's previous use.
     */
    public final void showSwitchLicenseDialog() {
        if (messageDialog.isAdded()) {
            return;
        }

        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_switch_license_tip));
        messageDialog.setConfirmText(getString(R.string.ysai_scanning));
        messageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Reset to MODE_UNBIND before scanning, so the scanned license goes to
                // switchLicense and failures use unbind wording.
                operationMode = MODE_UNBIND;
                openQrScanner();
            }

            @Override
            public void onCancel() {
            }
        });

        messageDialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * The server picker opens only after this confirmation, because a server-type choice clears
     * language settings and reinitializes services.
     */
    public final void showServerSwitchDialog() {
        if (messageDialog.isAdded()) {
            return;
        }

        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(getString(R.string.ysai_server_switch_tip));
        messageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                showServerTypePicker();
            }

            @Override
            public void onCancel() {
            }
        });

        messageDialog.show(getSupportFragmentManager(), tag);
    }

    private void showActivationError(int code, String message) {
        // Example: code 105 with message m shows the expired text, then a full-width (105), a line
        // break and m.
        showMessage(resolveErrorMessage(code) + "（" + code + "）\n" + message);
    }

    private String resolveErrorMessage(int errorCode) {
        // Several codes share a text: 103, 107 and -1 all give the general failure text, and 110
        // and 112 give the same duplicate-use text. Unlisted codes fall back by operationMode to
        // unbind-failed or auth-failed.
        return switch (errorCode) {
            case 0 -> getString(R.string.ysai_auth_success);
            case 101 -> getString(R.string.ysai_activation_failed_license_invalid);
            case 102 -> getString(R.string.ysai_activation_failed_license_used);
            case 103 -> getString(R.string.ysai_auth_fail);
            case 104 -> getString(R.string.ysai_activation_failed_param_incomplete);
            case 105 -> getString(R.string.ysai_activation_failed_expired);
            case 106 -> getString(R.string.ysai_activation_failed_license_format_error);
            case 107 -> getString(R.string.ysai_auth_fail);
            case 108 -> getString(R.string.ysai_unbind_failed_already_bound);
            case 109 -> getString(R.string.ysai_unbind_failed_not_activated);
            case 110 -> getString(R.string.ysai_activation_failed_license_used_duplicate);
            case 111 -> getString(R.string.ysai_unbind_failed_remote_server_error);
            case 112 -> getString(R.string.ysai_activation_failed_license_used_duplicate);
            case 113 -> getString(R.string.ysai_activation_failed_header_data_error);
            case 114 -> getString(R.string.ysai_activation_failed_request_data_error);
            case 500 -> getString(R.string.ysai_activation_failed_network_error);
            case 501 -> getString(R.string.ysai_activation_failed_network_error_duplicate);
            case 502 -> getString(R.string.ysai_activation_failed_network_error_triple);
            case -1 -> getString(R.string.ysai_auth_fail);
            default -> operationMode == MODE_UNBIND ?
                    getString(R.string.ysai_unbind_failed) : getString(R.string.ysai_auth_fail);
        };
    }

    private void showMessage(String message) {
        // Dropped while messageDialog is showing anything else, so a result that arrives during
        // another prompt is not shown.
        if (messageDialog.isAdded()) {
            return;
        }

        // Confirm-only and not cancelable. The empty callbacks replace whatever callback
        // messageDialog held, so closing it starts nothing further.
        messageDialog.setType(0);
        messageDialog.setCancelable(false);
        messageDialog.setShowCancel(false);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        messageDialog.setContent(message);
        messageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        });
        messageDialog.show(getSupportFragmentManager(), tag);
    }

    private void showAuthSuccess() {
        if (messageDialog.isAdded()) {
            return;
        }

        messageDialog.setType(0);
        // Unlike error messages this one is cancelable. The text depends on operationMode: unbind
        // success for switching, auth success for activation.
        messageDialog.setCancelable(true);
        messageDialog.setShowCancel(false);
        messageDialog.setTitle(getString(R.string.ysai_tip));
        String successText = operationMode == MODE_UNBIND ?
                getString(R.string.ysai_unbind_suceess) : getString(R.string.ysai_auth_success);
        messageDialog.setContent(successText);
        messageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        });
        messageDialog.show(getSupportFragmentManager(), tag);
    }

    public final void checkPermissionsThen(PermissionCallback callback) {
        List<String> permissions;
        // Above API level 30, i.e. Android 12 and later, BLUETOOTH_CONNECT is a runtime
        // permission, so it is requested together with RECORD_AUDIO; earlier levels only need
        // audio.
        boolean requireBluetooth = Build.VERSION.SDK_INT > 30;

        if (requireBluetooth) {
            permissions = List.of(
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT
            );
        } else {
            permissions = List.of(
                    Manifest.permission.RECORD_AUDIO
            );
        }

        boolean hasAudio = PermissionUtils.isGranted(this, Manifest.permission.RECORD_AUDIO);

        boolean hasAll;
        if (requireBluetooth) {
            hasAll = hasAudio && PermissionUtils.isGranted(this, Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            hasAll = hasAudio;
        }

        // When everything is already granted, the callback runs synchronously and no dialog
        // appears.
        if (hasAll) {
            callback.onGranted();
            return;
        }

        // Otherwise the prompt explains the need first. The system request starts only on confirm,
        // and cancel reports denial to the callback.
        showPermissionPrompt(
                getString(R.string.ysai_voice_assistant_permission_prompt),
                new VoicePermissionListener(this, permissions, callback));
    }

    /**
     * Returns true when the caller must stop. When NetworkUtils reports no connection, the
     * connect tip is shown.
     */
    private boolean checkEarphoneRequired() {
        boolean isConnected = NetworkUtils.isConnected(this);
        if (!isConnected) {
            showConnectTip();
            return true;
        }

        String currentMac = UserManager.getInstance().getMac();
        // Example: forced earphone on, no earphone connected and an unknown MAC makes the
        // condition true, so the toast is shown and true returned. If any one of the three is
        // false, the method returns false and the flow goes on.
        if (!(AppSettings.getInstance().isForceUseEarphone()
                && !EarphoneManager.getInstance().isConnected() && !MacUtils.isValid(currentMac))) {
            return false;
        }

        ToastUtil.show(this, getString(R.string.ysai_use_earphone_tip));
        return true;
    }

    /**
     * No callback is set; messageDialog drops its last one on every dismiss, so closing the tip
     * starts nothing further.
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
        messageDialog.show(getSupportFragmentManager(), tag);
    }

    public final void showSpeedPicker() {
        if (optionPicker.isAdded()) {
            return;
        }

        // The listener is replaced on every show, so a choice always goes to the handler of the
        // picker that opened it.
        optionPicker.setOptions(speedOptions);
        optionPicker.setOnItemSelectedListener((position, item) -> onSpeedSelected(position, item));
        // Position 1 for 50, 0 for 30 and 2 for 70; any other stored speed leaves position 0.
        int selectedPosition = 0;
        int currentSpeed = AppSettings.getInstance().getTtsSpeed();
        if (currentSpeed == 50) {
            selectedPosition = 1;
        } else if (currentSpeed == 30) {
            selectedPosition = 0;
        } else if (currentSpeed == 70) {
            selectedPosition = 2;
        }
        optionPicker.setSelectedPosition(selectedPosition);
        optionPicker.show(getSupportFragmentManager(), tag);
    }

    public final void showServerTypePicker() {
        if (optionPicker.isAdded()) {
            return;
        }

        optionPicker.setOptions(serverTypeOptions);
        optionPicker.setOnItemSelectedListener((position, item) -> onServerTypeSelected(position, item));
        int serverType = AppSettings.getInstance().getServerType();
        // The stored server-type value is mapped to its label's position in this variant's list.
        int selectedPosition = serverType == Constants.SERVER_TYPE_AUTO ? 0
                : serverTypeOptions.indexOf(getString(getServerTypeRes(serverType)));
        optionPicker.setSelectedPosition(Math.max(selectedPosition, 0));
        optionPicker.show(getSupportFragmentManager(), tag);
    }

    public final void showMsServerNodePicker() {
        if (optionPicker.isAdded()) {
            return;
        }

        optionPicker.setOptions(msServerNodeOptions);
        optionPicker.setOnItemSelectedListener((position, item) -> onMsServerNodeSelected(position, item));
        int serverNode = AppSettings.getInstance().getMsServerNode();
        // Stored node values equal list positions, so no mapping is needed here.
        optionPicker.setSelectedPosition(serverNode);
        optionPicker.show(getSupportFragmentManager(), tag);
    }

    public final void showThemePicker() {
        if (optionPicker.isAdded()) {
            return;
        }

        // Not shown unless the activity is resumed, because showing a dialog fragment after state
        // has been saved throws IllegalStateException.
        if (!resumed) {
            return;
        }

        optionPicker.setOptions(themeOptions);
        optionPicker.setOnItemSelectedListener((position, item) -> onThemeSelected(position, item));
        int selectedPosition = 0;
        int mode = AppSettings.getInstance().getThemeMode();
        if (mode == 0) {
            selectedPosition = 0;
        } else if (mode == 1) {
            selectedPosition = 1;
        } else if (mode == 2) {
            selectedPosition = 2;
        }
        optionPicker.setSelectedPosition(selectedPosition);
        optionPicker.show(getSupportFragmentManager(), tag);
    }

    private void showLanguagePicker() {
        if (optionPicker.isAdded()) {
            return;
        }

        if (!resumed) {
            return;
        }

        optionPicker.setOptions(languageOptions);
        optionPicker.setOnItemSelectedListener((position, item) -> onLanguageSelected(position, item));
        int selectedPosition = 0;
        // Most entries are decided by the language code alone. Chinese also needs the country: zh
        // with CN gives 2, zh with TW gives 3, and any other Chinese region or unmatched language
        // stays at 0 (follow-system).
        java.util.Locale currentLocale = LocaleUtils.getCurrentLocale();
        if (currentLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            selectedPosition = 1;
        } else if (currentLocale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                && currentLocale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            selectedPosition = 2;
        } else if (currentLocale.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                && currentLocale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            selectedPosition = 3;
        } else if (currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            selectedPosition = 4;
        } else if (currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            selectedPosition = 5;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("ru").getLanguage())) {
            selectedPosition = 6;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("vi").getLanguage())) {
            selectedPosition = 7;
        } else if (currentLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            selectedPosition = 8;
        } else if (currentLocale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            selectedPosition = 9;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("es").getLanguage())) {
            selectedPosition = 10;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("uk").getLanguage())) {
            selectedPosition = 11;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("th").getLanguage())) {
            selectedPosition = 12;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("ko").getLanguage())) {
            selectedPosition = 13;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("id").getLanguage())) {
            selectedPosition = 14;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("cs").getLanguage())) {
            selectedPosition = 15;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("ar").getLanguage())) {
            selectedPosition = 16;
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("pl").getLanguage())) {
            selectedPosition = 17;
        } else if (currentLocale.getLanguage().equals("fa")) {
            selectedPosition = 18;
        } else if (currentLocale.getLanguage().equals("tr")) {
            selectedPosition = 19;
        } else if (currentLocale.getLanguage().equals("nl")) {
            selectedPosition = 20;
        } else if (currentLocale.getLanguage().equals("bn")) {
            selectedPosition = 21;
        } else if (currentLocale.getLanguage().equals("el")) {
            selectedPosition = 22;
        } else if (currentLocale.getLanguage().equals("hi")) {
            selectedPosition = 23;
        } else if (currentLocale.getLanguage().equals("ro")) {
            selectedPosition = 24;
        } else if (currentLocale.getLanguage().equals("sv")) {
            selectedPosition = 25;
        } else if (currentLocale.getLanguage().equals("sw")) {
            selectedPosition = 26;
        } else if (currentLocale.getLanguage().equals("ta")) {
            selectedPosition = 27;
        } else if (currentLocale.getLanguage().equals("ms")) {
            selectedPosition = 28;
        } else if (currentLocale.getLanguage().equals("ur")) {
            selectedPosition = 29;
        } else if (currentLocale.getLanguage().equals("bg")) {
            selectedPosition = 30;
        } else if (currentLocale.getLanguage().equals("km")) {
            selectedPosition = 31;
        }
        optionPicker.setSelectedPosition(selectedPosition);
        optionPicker.show(getSupportFragmentManager(), tag);
    }

    public final void onSpeedSelected(int position, String item) {
        // Matched by text. It stores 30, 50 or 70, the values refreshViews and showSpeedPicker
        // decode, and updates the label at once.
        if (item.equals(getString(R.string.ysai_slow))) {
            AppSettings.getInstance().setTtsSpeed(30);
            binding.speedText.setText(getString(R.string.ysai_slow));
        } else if (item.equals(getString(R.string.ysai_normal))) {
            AppSettings.getInstance().setTtsSpeed(50);
            binding.speedText.setText(getString(R.string.ysai_normal));
        } else if (item.equals(getString(R.string.ysai_fast))) {
            AppSettings.getInstance().setTtsSpeed(70);
            binding.speedText.setText(getString(R.string.ysai_fast));
        }
    }

    public final void onServerTypeSelected(int position, String item) {
        // Auto stores AUTO and redraws through refreshServerTypeView so the resolved region
        // appears. Fixed choices set their label directly and store their constant.
        if (item.equals(getString(R.string.ysai_auto))) {
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_AUTO);
            refreshServerTypeView();
        } else if (item.equals(getString(R.string.ysai_server_type_china))) {
            binding.serverTypeText.setText(R.string.ysai_server_type_china);
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_CHINA);
        } else if (item.equals(getString(R.string.ysai_server_type_east_asia))) {
            binding.serverTypeText.setText(R.string.ysai_server_type_east_asia);
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_EAST_ASIA);
        } else if (item.equals(getString(R.string.ysai_server_type_north_america))) {
            binding.serverTypeText.setText(R.string.ysai_server_type_north_america);
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_NORTH_AMERICA);
        } else if (item.equals(getString(R.string.ysai_server_type_europe))) {
            binding.serverTypeText.setText(R.string.ysai_server_type_europe);
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_EUROPE);
        } else if (item.equals(getString(R.string.ysai_server_type_europe))) {
            binding.serverTypeText.setText(R.string.ysai_server_type_europe);
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_EUROPE);
        } else if (item.equals(getString(R.string.ysai_server_type_other))) {
            binding.serverTypeText.setText(R.string.ysai_server_type_other);
            AppSettings.getInstance().setServerType(Constants.SERVER_TYPE_EAST_ASIA);
        }

        // Language settings are cleared after any server-type choice, including auto.
        LanguageHelper.clearLanguageSettings();

        // Runs on a worker thread. showLoading posts the dialog to the UI thread, reinitialize is
        // called here with an empty callback, and dismissLoading posts the dismissal once
        // reinitialize returns.
        new Thread(() -> {
            showLoading();
            AppServiceManager.getInstance().reinitialize(() -> {
            });
            dismissLoading();
        }).start();
    }

    public final void onMsServerNodeSelected(int position, String item) {
        // Stores values 0 to 7 in the order of msServerNodeOptions. It clears language settings
        // like the server-type handler but does not reinitialize services.
        if (item.equals(getString(R.string.ysai_auto))) {
            AppSettings.getInstance().setMsServerNode(0);
            refreshMsServerNodeView();
        } else if (item.equals(getString(R.string.ysai_ms_server_node_east_us))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_east_us);
            AppSettings.getInstance().setMsServerNode(1);
        } else if (item.equals(getString(R.string.ysai_ms_server_node_west_eu))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_west_eu);
            AppSettings.getInstance().setMsServerNode(2);
        } else if (item.equals(getString(R.string.ysai_ms_server_node_east_asia))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_east_asia);
            AppSettings.getInstance().setMsServerNode(3);
        } else if (item.equals(getString(R.string.ysai_ms_server_node_southeast_asia))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_southeast_asia);
            AppSettings.getInstance().setMsServerNode(4);
        } else if (item.equals(getString(R.string.ysai_ms_server_node_brazil_south))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_brazil_south);
            AppSettings.getInstance().setMsServerNode(5);
        } else if (item.equals(getString(R.string.ysai_ms_server_node_uk_south))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_uk_south);
            AppSettings.getInstance().setMsServerNode(6);
        } else if (item.equals(getString(R.string.ysai_ms_server_node_uae_north))) {
            binding.msServerNodeText.setText(R.string.ysai_ms_server_node_uae_north);
            AppSettings.getInstance().setMsServerNode(7);
        }

        LanguageHelper.clearLanguageSettings();
    }

    public final void onThemeSelected(int position, String item) {
        // Stores mode 0, 1 or 2 and passes -1, 1 or 2 to ThemeUtils.setNightMode. These match
        // AppCompatDelegate's follow-system, no-night and night values.
        if (item.equals(getString(R.string.ysai_theme_mode_follow_system))) {
            AppSettings.getInstance().setThemeMode(0);
            binding.themeText.setText(R.string.ysai_theme_mode_follow_system);
            ThemeUtils.setNightMode(-1);
        } else if (item.equals(getString(R.string.ysai_theme_mode_light))) {
            AppSettings.getInstance().setThemeMode(1);
            binding.themeText.setText(R.string.ysai_theme_mode_light);
            ThemeUtils.setNightMode(1);
        } else if (item.equals(getString(R.string.ysai_theme_mode_dark))) {
            AppSettings.getInstance().setThemeMode(2);
            binding.themeText.setText(R.string.ysai_theme_mode_dark);
            ThemeUtils.setNightMode(2);
        }
        // Recreates every activity that ActivityStackManager tracks, so screens that are already open
        // pick up the new theme.
        ActivityStackManager.getInstance().recreateAll();
    }

    public final void onLanguageSelected(int position, String item) {
        // Each choice is tested in its own if; at most one matches because the option texts
        // differ. The first group gets its codes from Locale constants and forLanguageTag, and
        // from Persian on, explicit language and region pairs are passed, e.g. fa with IR.
        if (item.equals(getString(R.string.ysai_language_select_english))) {
            LocaleUtils.setLocale(this, Locale.ENGLISH.getLanguage(), Locale.ENGLISH.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_chinese_simplified))) {
            LocaleUtils.setLocale(this, Locale.SIMPLIFIED_CHINESE.getLanguage(), Locale.SIMPLIFIED_CHINESE.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_chinese_traditional))) {
            LocaleUtils.setLocale(this, Locale.TRADITIONAL_CHINESE.getLanguage(), Locale.TRADITIONAL_CHINESE.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_french))) {
            LocaleUtils.setLocale(this, Locale.FRENCH.getLanguage(), Locale.FRENCH.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_german))) {
            LocaleUtils.setLocale(this, Locale.GERMAN.getLanguage(), Locale.GERMAN.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_russian))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("ru").getLanguage(), java.util.Locale.forLanguageTag("ru").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_vietnamese))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("vi").getLanguage(), java.util.Locale.forLanguageTag("vi").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_japanese))) {
            LocaleUtils.setLocale(this, Locale.JAPANESE.getLanguage(), Locale.JAPANESE.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_italian))) {
            LocaleUtils.setLocale(this, Locale.ITALIAN.getLanguage(), Locale.ITALIAN.getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_spanish))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("es").getLanguage(), java.util.Locale.forLanguageTag("es").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_ukrainian))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("uk").getLanguage(), java.util.Locale.forLanguageTag("uk").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_thai))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("th").getLanguage(), java.util.Locale.forLanguageTag("th").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_korean))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("ko").getLanguage(), java.util.Locale.forLanguageTag("ko").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_indonesian))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("id").getLanguage(), java.util.Locale.forLanguageTag("id").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_czech))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("cs").getLanguage(), java.util.Locale.forLanguageTag("cs").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_arabic))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("ar").getLanguage(), java.util.Locale.forLanguageTag("ar").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_polish))) {
            LocaleUtils.setLocale(this, java.util.Locale.forLanguageTag("pl").getLanguage(), java.util.Locale.forLanguageTag("pl").getCountry());
        }
        if (item.equals(getString(R.string.ysai_language_select_persian))) {
            LocaleUtils.setLocale(this, "fa", "IR");
        }
        if (item.equals(getString(R.string.ysai_language_select_turkish))) {
            LocaleUtils.setLocale(this, "tr", "TR");
        }
        if (item.equals(getString(R.string.ysai_language_select_dutch))) {
            LocaleUtils.setLocale(this, "nl", "NL");
        }
        if (item.equals(getString(R.string.ysai_language_select_bengali))) {
            LocaleUtils.setLocale(this, "bn", "BD");
        }
        if (item.equals(getString(R.string.ysai_language_select_greek))) {
            LocaleUtils.setLocale(this, "el", "GR");
        }
        if (item.equals(getString(R.string.ysai_language_select_hindi))) {
            LocaleUtils.setLocale(this, "hi", "IN");
        }
        if (item.equals(getString(R.string.ysai_language_select_romanian))) {
            LocaleUtils.setLocale(this, "ro", "RO");
        }
        if (item.equals(getString(R.string.ysai_language_select_swedish))) {
            LocaleUtils.setLocale(this, "sv", "SE");
        }
        if (item.equals(getString(R.string.ysai_language_select_swahili))) {
            LocaleUtils.setLocale(this, "sw", "KE");
        }
        if (item.equals(getString(R.string.ysai_language_select_tamil))) {
            LocaleUtils.setLocale(this, "ta", "IN");
        }
        if (item.equals(getString(R.string.ysai_language_select_malay))) {
            LocaleUtils.setLocale(this, "ms", "MY");
        }
        if (item.equals(getString(R.string.ysai_language_select_urdu))) {
            LocaleUtils.setLocale(this, "ur", "PK");
        }
        if (item.equals(getString(R.string.ysai_language_select_bulgarian))) {
            LocaleUtils.setLocale(this, "bg", "BG");
        }
        if (item.equals(getString(R.string.ysai_language_select_khmer))) {
            LocaleUtils.setLocale(this, "km", "KH");
        }

        // Follow-system passes empty language and country to LocaleUtils.
        if (item.equals(getString(R.string.ysai_follow_system))) {
            LocaleUtils.setLocale(this, "", "");
        }

        // Recreates all tracked activities so that resources load in the new locale.
        ActivityStackManager.getInstance().recreateAll();
    }

    public final void refreshLanguageView() {
        // Uses the same matching rules as showLanguagePicker but in its own chain. Any locale not
        // listed there shows the follow-system label.
        java.util.Locale currentLocale = LocaleUtils.getCurrentLocale();
        Logger.d("initLanguageView ", currentLocale.getLanguage() + " " + currentLocale.getCountry());
        if (currentLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_english);
        } else if (currentLocale.getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                && currentLocale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            binding.languageText.setText(R.string.ysai_language_select_chinese_simplified);
        } else if (currentLocale.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())
                && currentLocale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            binding.languageText.setText(R.string.ysai_language_select_chinese_traditional);
        } else if (currentLocale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_french);
        } else if (currentLocale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_german);
        } else if (currentLocale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_italian);
        } else if (currentLocale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_japanese);
        } else if (currentLocale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_korean);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("es").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_spanish);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("ru").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_russian);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("vi").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_vietnamese);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("uk").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_ukrainian);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("th").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_thai);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("id").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_indonesian);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("cs").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_czech);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("ar").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_arabic);
        } else if (currentLocale.getLanguage().equals(java.util.Locale.forLanguageTag("pl").getLanguage())) {
            binding.languageText.setText(R.string.ysai_language_select_polish);
        } else if (currentLocale.getLanguage().equals("fa")) {
            binding.languageText.setText(R.string.ysai_language_select_persian);
        } else if (currentLocale.getLanguage().equals("tr")) {
            binding.languageText.setText(R.string.ysai_language_select_turkish);
        } else if (currentLocale.getLanguage().equals("nl")) {
            binding.languageText.setText(R.string.ysai_language_select_dutch);
        } else if (currentLocale.getLanguage().equals("bn")) {
            binding.languageText.setText(R.string.ysai_language_select_bengali);
        } else if (currentLocale.getLanguage().equals("el")) {
            binding.languageText.setText(R.string.ysai_language_select_greek);
        } else if (currentLocale.getLanguage().equals("hi")) {
            binding.languageText.setText(R.string.ysai_language_select_hindi);
        } else if (currentLocale.getLanguage().equals("ro")) {
            binding.languageText.setText(R.string.ysai_language_select_romanian);
        } else if (currentLocale.getLanguage().equals("sv")) {
            binding.languageText.setText(R.string.ysai_language_select_swedish);
        } else if (currentLocale.getLanguage().equals("sw")) {
            binding.languageText.setText(R.string.ysai_language_select_swahili);
        } else if (currentLocale.getLanguage().equals("ta")) {
            binding.languageText.setText(R.string.ysai_language_select_tamil);
        } else if (currentLocale.getLanguage().equals("ms")) {
            binding.languageText.setText(R.string.ysai_language_select_malay);
        } else if (currentLocale.getLanguage().equals("ur")) {
            binding.languageText.setText(R.string.ysai_language_select_urdu);
        } else if (currentLocale.getLanguage().equals("bg")) {
            binding.languageText.setText(R.string.ysai_language_select_bulgarian);
        } else if (currentLocale.getLanguage().equals("km")) {
            binding.languageText.setText(R.string.ysai_language_select_khmer);
        } else {
            binding.languageText.setText(R.string.ysai_follow_system);
        }
    }

    public final void refreshVersionText() {
        // The label is the version name from AppInfoUtils with a V prefix.
        binding.versionText.setText("V" + AppInfoUtils.getVersionName(this));
    }

    private void showLoading() {
        // Can be called off the main thread; only showNow is posted. showNow commits at once, so
        // after it has run, isAdded is true for the next caller.
        if (loadingDialog.isAdded()) {
            return;
        }

        loadingDialog.setCancelable(false);
        runOnUiThread(() -> loadingDialog.showNow(getSupportFragmentManager(), tag));
    }

    private void dismissLoading() {
        // Always posted to the UI thread. Any exception from dismiss is logged instead of thrown,
        // so a dismiss with no visible dialog does not crash the callback chain.
        runOnUiThread(() -> {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                Logger.e(tag, e.getMessage());
            }
        });
    }

    private void showPermissionHint(String text) {
        // At most one hint at a time; a second request while one is shown is dropped.
        if (hintDialog.isAdded()) {
            return;
        }

        hintDialog.setTitle(getString(R.string.ysai_permission_hint));
        hintDialog.setContent(text);
        hintDialog.show(getSupportFragmentManager(), tag);
    }

    private void dismissHint() {
        // Safe to call when no hint is showing, because it returns early.
        if (!hintDialog.isAdded()) {
            return;
        }

        hintDialog.dismiss();
    }

    /**
     * Used in activate mode and as the fallback when a switch reports code 109.
     * LicenseRebindCallback dismisses the loading dialog on either outcome.
     */
    public final void activateLicense(String license) {
        UserManager.getInstance().activate(license, new LicenseRebindCallback(this));
    }

    /**
     * Confirm shows the hint and runs the system request for the given list. The hint is closed on
     * any outcome, and permanent denial is handled like plain denial. Cancel reports denial
     * without asking the system.
     */
    private static class VoicePermissionListener implements ConfirmDialog.ConfirmCallback {
        private final SettingsActivity activity;
        private final List<String> permissions;
        private final PermissionCallback callback;

        private VoicePermissionListener(SettingsActivity activity,
                                        List<String> permissions,
                                        PermissionCallback callback) {
            this.activity = activity;
            this.permissions = permissions;
            this.callback = callback;
        }

        @Override
        public void onConfirm() {
            activity.showPermissionHint(activity.getString(R.string.ysai_voice_assistant_permission_prompt));
            PermissionUtils.with(activity)
                    .permissions(permissions)
                    .request((granted, denied, permanentlyDenied) -> {
                        activity.dismissHint();
                        if (granted) {
                            callback.onGranted();
                        } else {
                            callback.onDenied();
                        }
                    });
        }

        @Override
        public void onCancel() {
            callback.onDenied();
        }
    }

    /**
     * Enables the voice assistant after permission. onDenied unchecks the switch from code; the
     * isPressed guard ignores that change, so the stored flag is not rewritten.
     */
    private static class VoiceEnableCallback implements PermissionCallback {
        private final SettingsActivity activity;

        private VoiceEnableCallback(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            AppSettings.getInstance().setVoiceAssistantShow(true);
            // The wake-up row is shown here because refreshViews is not called again after the
            // switch changes.
            activity.binding.wakeUpItem.setVisibility(View.VISIBLE);
        }

        @Override
        public void onDenied() {
            activity.binding.voiceAssistantSwitch.setChecked(false);
        }
    }

    /**
     * Enables wake-up after permission. On refusal the switch is unchecked from code and nothing
     * is stored.
     */
    private static class SwitchEnableCallback implements PermissionCallback {
        private final SettingsActivity activity;

        private SwitchEnableCallback(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            AppSettings.getInstance().setVoiceWakeUp(true);
        }

        @Override
        public void onDenied() {
            activity.binding.wakeUpSwitch.setChecked(false);
        }
    }

    /**
     * After permission, runs the connection and earphone check before the license-switch prompt.
     * Denial ends the flow silently.
     */
    private static class ScanLicenseCallback implements PermissionCallback {
        private final SettingsActivity activity;

        private ScanLicenseCallback(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (activity.checkEarphoneRequired()) {
                return;
            }
            activity.showSwitchLicenseDialog();
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * After permission and the connection check, starts online activation with the loading dialog
     * up. Denial ends the flow silently.
     */
    private static class OnlineActivationCallback implements PermissionCallback {
        private final SettingsActivity activity;

        private OnlineActivationCallback(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGranted() {
            if (activity.checkEarphoneRequired()) {
                return;
            }

            activity.showLoading();
            // Set before the call so that error texts, the success text and any later scan all use
            // the activation path.
            activity.operationMode = MODE_ACTIVATE;
            UserManager.getInstance().activateOnline(new UserManager.OnlineActivateCallback() {
                @Override
                public void onFail(int errorCode, String message) {
                    activity.dismissLoading();
                    activity.showActivationError(errorCode, message);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onNeedScan() {
                    // The server asks for a scan instead. The loading dialog closes before the
                    // scan prompt, and operationMode stays MODE_ACTIVATE for the scanned license.
                    activity.dismissLoading();
                    activity.showScanDialog();
                }

                @Override
                public void onSuccess() {
                    // The user is now activated, so the row is hidden at once, which matches the
                    // rule refreshViews applies.
                    activity.binding.onlineActivationItem.setVisibility(View.GONE);
                    activity.dismissLoading();
                    activity.showAuthSuccess();
                }

                @Override
                public void onFinish() {
                }
            });
        }

        @Override
        public void onDenied() {
        }
    }

    /**
     * Runs the camera request after the explanation. On grant it launches the same scan intent; on
     * refusal or cancel the flow ends silently.
     */
    private static class CameraPermissionListener implements ConfirmDialog.ConfirmCallback {
        private final SettingsActivity activity;
        private final Intent intent;

        private CameraPermissionListener(SettingsActivity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void onConfirm() {
            activity.showPermissionHint(activity.getString(R.string.ysai_camera_permission_prompt));
            PermissionUtils.with(activity).permission(Manifest.permission.CAMERA).request((allGranted, grantedList, deniedList) -> {
                activity.dismissHint();
                if (allGranted) {
                    activity.scanLauncher.launch(intent);
                }
            });
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Carries the scanned license until the user confirms the device.
     */
    private static class LicenseConfirmListener implements ConfirmDialog.ConfirmCallback {
        private final SettingsActivity activity;
        private final String license;

        private LicenseConfirmListener(SettingsActivity activity, String license) {
            this.activity = activity;
            this.license = license;
        }

        @Override
        public void onConfirm() {
            // The loading dialog stays up through the whole switch or activation and is dismissed
            // by the result callbacks.
            activity.showLoading();
            if (activity.operationMode == MODE_UNBIND) {
                UserManager.getInstance().switchLicense(license, new LicenseActivationCallback(this));
            } else {
                activity.activateLicense(license);
            }
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Handles switchLicense results. It holds the listener to reach both the activity and the
     * license for the 109 fallback.
     */
    private static class LicenseActivationCallback implements UserManager.ActivateCallback {
        private final LicenseConfirmListener listener;

        private LicenseActivationCallback(LicenseConfirmListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess() {
            // In oversea mode, the server-switch row follows the auth type only. Services are then
            // reinitialized, and the loading dialog stays until reinitialize's callback shows the
            // success message.
            if (AppSettings.getInstance().isEnableOversea()) {
                boolean isShowUnbind = UserManager.getInstance().getAuthType() == Constants.AUTH_TYPE_LICENSE;
                listener.activity.binding.serverSwitchItem.setVisibility(isShowUnbind ? View.VISIBLE : View.GONE);
            }
            AppServiceManager.getInstance().reinitialize(() -> {
                listener.activity.dismissLoading();
                listener.activity.showAuthSuccess();
            });
        }

        @Override
        public void onFail(int errorCode, String message) {
            // 109 is the code whose text reads not-activated. Instead of showing it, the same
            // license is activated directly, and the loading dialog stays open for
            // LicenseRebindCallback to close.
            if (errorCode == 109) {
                listener.activity.activateLicense(listener.license);
            } else {
                listener.activity.dismissLoading();
                listener.activity.showActivationError(errorCode, message);
            }
        }
    }

    /**
     * Handles activation results from activateLicense. On success it also hides the online
     * activation row, and on failure it closes the loading dialog and shows the coded error.
     */
    private static class LicenseRebindCallback implements UserManager.ActivateCallback {
        private final SettingsActivity activity;

        private LicenseRebindCallback(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess() {
            if (AppSettings.getInstance().isEnableOversea()) {
                boolean isShowUnbind = UserManager.getInstance().getAuthType() == Constants.AUTH_TYPE_LICENSE;
                activity.binding.serverSwitchItem.setVisibility(isShowUnbind ? View.VISIBLE : View.GONE);
            }
            // Hidden because the user is now activated, matching the online-activation success
            // path.
            activity.binding.onlineActivationItem.setVisibility(View.GONE);
            AppServiceManager.getInstance().reinitialize(() -> {
                activity.dismissLoading();
                activity.showAuthSuccess();
            });
        }

        @Override
        public void onFail(int errorCode, String message) {
            activity.dismissLoading();
            activity.showActivationError(errorCode, message);
        }
    }
}
