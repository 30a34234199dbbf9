/*
 * Screen where the user picks an image and asks questions about it, by typing or by earphone
 * speech recognition, with answers shown in a chat list and optionally spoken. On start it runs a
 * chain: notification permission check, then voice permissions, then connection and earphone
 * checks, then an activation check. Only after activation succeeds does observeViewModel create
 * the view model and bind its live data to the adapter and input. Unactivated devices go through
 * QR scanning, and the scanned result is activated after a confirm dialog. One shared tipDialog
 * serves most prompts, so only one of them can be on screen at a time.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatImageUnderstandingListItem;
import com.selviro.ai.data.DeviceInfo;
import com.selviro.ai.ui.base.BaseActivity;

import java.io.File;
import java.util.List;

import unnamed.AccountManager;
import unnamed.Analytics;
import unnamed.AppSettings;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.NetworkUtils;
import unnamed.DeviceManager;
import unnamed.EarphoneManager;
import unnamed.FileUtils;
import unnamed.ImageChatAdapter;
import unnamed.ImageChatBinding;
import unnamed.ImageUnderstandingViewModel;
import unnamed.ListUtils;
import unnamed.LoadingDialogFragment;
import unnamed.Logger;
import unnamed.MacUtils;
import unnamed.Navigator;
import unnamed.PermissionUtils;
import unnamed.PermissionHintDialog;
import unnamed.SessionManager;
import unnamed.StringUtils;
import unnamed.MainThreadHandler;
import unnamed.TimeFormat;
import unnamed.ToastUtil;
import unnamed.UserManager;

/**
 * 发送图片和问题提问进行AI 图片内容问答处理
 */
public class AIImageUnderstandingActivity extends BaseActivity<ImageChatBinding>{

    /**
     * Created only in observeViewModel, which runs once activation has succeeded.
     */
    public ImageUnderstandingViewModel viewModel;
    /**
     * Created in initView; initListener and the observers use it, so initView must run before
     * either of them.
     */
    public ImageChatAdapter chatAdapter;

    /**
     * Intent boolean extra; when true, the bytes in pendingImageBytes are sent after the chat
     * loads, or when a new intent arrives.
     */
    public static final String EXTRA_IS_BY_CMD = "isByCmd";
    /**
     * Separate instance from tipDialog, so its isAdded guard does not depend on whatever tip is
     * already showing.
     */
    public final ConfirmDialog authDialog = new ConfirmDialog();

    /**
     * Starts the QR scan activity and delivers its string result to the authorization flow.
     */
    public final ActivityResultLauncher<Intent> activityLauncher;

    public AIImageUnderstandingActivity() {
        // Registered during construction, before the activity is started, as the Activity Result
        // API requires.
        activityLauncher = registerForActivityResult(new ActivityResultContract<Intent, String>() {
            @Override
            public @NonNull Intent createIntent(@NonNull Context context, Intent input) {
                // The input intent is launched unchanged, so callers pass the fully built scan
                // intent.
                return input;
            }

            @Override
            public String parseResult(int resultCode, @Nullable Intent intent) {
                // A string comes back only on RESULT_OK with data. A cancel or missing data gives
                // null, which the callback below treats as failure.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    return intent.getStringExtra(com.king.camera.scan.CameraScan.SCAN_RESULT);
                }
                return null;
            }
        }, result -> {
            // A null or empty scan result shows the generic authorization failure. Otherwise the
            // device confirm dialog is shown, and on confirm SendTextConfirmListener activates
            // with the scanned string.
            if (StringUtils.isEmpty(result)) {
                showAuthFailed();
            } else {
                showDeviceAuthConfirm(new SendTextConfirmListener(this, result));
            }
        });


    }

    /**
     * Static hand-off from startWithImage, because the bytes are not put in the intent. It stays
     * set until onDestroy clears it.
     */
    public static byte[] pendingImageBytes;

    /**
     * Request code that onActivityResult matches to recognise the file chooser result.
     */
    public static final int REQUEST_CODE_FILE = 1024;



    /**
     * Shared by the scanning, error, success, connect, delete and confirm prompts. Each of them
     * returns early while it is added, so a second prompt is dropped, not queued.
     */
    public final ConfirmDialog tipDialog = new ConfirmDialog();

    public final PermissionHintDialog permissionDialog = new PermissionHintDialog();
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();

    public long startTime;
    /**
     * Main-looper handler that drives both the recording timer and the delayed scroll.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable scrollRunnable = () -> scrollToBottom();

    /**
     * One-shot flag: the first checkNotificationPermission call clears it, and every later call
     * goes straight to onDenied.
     */
    public boolean notificationChecked = true;
    /**
     * Ticks once per second while recording. It stops by itself when startTime is 0 or the binding
     * is gone, and stopAsrUi removes it.
     */
    public final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (startTime == 0 || binding == null) return;

            // Elapsed time is read from the clock, not counted in ticks. Example: recording
            // started 65000 ms ago, so formatDuration receives 65000.
            long elapsed = System.currentTimeMillis() - startTime;
            binding.tvRecordTime.setText(TimeFormat.formatDuration(elapsed));
            handler.postDelayed(this, 1000);
        }
    };


    /**
     * Launches the scanner directly when CAMERA is granted. Otherwise it asks first, and
     * CameraPermissionListener launches the same intent through activityLauncher after a grant.
     */
    private void openCameraScanner() {
        Intent intent = new Intent(this, QRCodeScanActivity.class);
        if (!PermissionUtils.isGranted(this, Manifest.permission.CAMERA)) {
            showConfirmDialog(getString(R.string.ysai_camera_permission_prompt),
                    new CameraPermissionListener(this, intent));
            return;
        }
        activityLauncher.launch(intent);
    }

    /**
     * Used by the delete confirmation: clears the chat, closes the recording UI and recognition,
     * then interrupts the device.
     */
    private void stopSession() {
        viewModel.clearChat();
        stopAsrUi();
        viewModel.stopAsr();
        viewModel.interruptDevice();
    }

    /**
     * Maps an activation or unbind result code to a localised message. 0 gives the success text;
     * -1, 103, 107 and any unlisted code give the generic failure text; 110 and 112 share one
     * message.
     */
    private String getAuthMessage(int errorCode) {
        switch (errorCode) {
            case 0:
                return getString(R.string.ysai_auth_success);

            case -1:
                return getString(R.string.ysai_auth_fail);

            case 501:
                return getString(R.string.ysai_activation_failed_network_error_duplicate);

            case 502:
                return getString(R.string.ysai_activation_failed_network_error_triple);

            case 101:
                return getString(R.string.ysai_activation_failed_license_invalid);

            case 107:
                return getString(R.string.ysai_auth_fail);

            case 500:
                return getString(R.string.ysai_activation_failed_network_error);

            case 103:
                return getString(R.string.ysai_auth_fail);

            case 105:
                return getString(R.string.ysai_activation_failed_expired);

            case 104:
                return getString(R.string.ysai_activation_failed_param_incomplete);

            case 114:
                return getString(R.string.ysai_activation_failed_request_data_error);

            case 113:
                return getString(R.string.ysai_activation_failed_header_data_error);

            case 106:
                return getString(R.string.ysai_activation_failed_license_format_error);

            case 102:
                return getString(R.string.ysai_activation_failed_license_used);

            case 109:
                return getString(R.string.ysai_unbind_failed_not_activated);

            case 110:
                return getString(R.string.ysai_activation_failed_license_used_duplicate);

            case 112:
                return getString(R.string.ysai_activation_failed_license_used_duplicate);

            case 111:
                return getString(R.string.ysai_unbind_failed_remote_server_error);

            case 108:
                return getString(R.string.ysai_unbind_failed_already_bound);

            default:
                return getString(R.string.ysai_auth_fail);
        }
    }


    /**
     * An IllegalStateException from dismiss is logged and swallowed, so the activation callbacks
     * that call this keep going.
     */
    void hideLoadingDialog() {
        try {
            loadingDialog.dismiss();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "hideLoadingDialog error");
        }
    }

    /**
     * Skips dismiss when the hint was never shown or is already gone.
     */
    void hidePermissionDialog() {
        if (!permissionDialog.isAdded()) return;
        permissionDialog.dismiss();
    }


    /**
     * 校验方法 校验耳机 和设备状态 是否可以
     */
    private boolean checkPreconditions() {

        // Returns true when the flow must stop, not when the checks pass. No connection shows the
        // connect tip; with forced earphone use, a disconnected earphone shows a toast.
        if (!NetworkUtils.isConnected(this)) {
            showConnectTip();
            return true;
        }

        if (AppSettings.getInstance().isForceUseEarphone()) {  //当前设置为必须使用耳机
            if (!EarphoneManager.getInstance().isConnected()) {
                ToastUtil.show(this, getString(R.string.ysai_use_earphone_tip));
                return true;
            }
        }
        return false;
    }

    /**
     * Requires login. It then passes the device name, MAC, bid and pid to AuthPayActivity as
     * extras.
     */
    private void openAuthPay() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            ToastUtil.show(this, getString(R.string.ysai_please_log_in));
        } else {
            Intent intent = new Intent(this, AuthPayActivity.class);
            intent.putExtra("device_name", AppSettings.getInstance().getDeviceName());
            intent.putExtra("device_mac", UserManager.getInstance().getDeviceMac());
            intent.putExtra("device_bid", AppSettings.getInstance().getDeviceBid());
            intent.putExtra("device_pid", AppSettings.getInstance().getDevicePid());
            startActivity(intent);
        }
    }

    /**
     * Example: with 5 items the position is 4. The scroll itself is posted to the UI thread.
     */
    private void scrollToBottom() {
        int position = chatAdapter.getItemCount() - 1;
        runOnUiThread(() -> binding.rvChat.scrollToPosition(position));
    }



    /**
     * Outcome of activate; in the start flow, onSuccess is what leads to observeViewModel.
     */
    public interface ActivationCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Outcome of the permission chain; openAuthPayOrAuthFlow continues only on onGranted.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Non-cancellable prompt whose confirm button starts QR scanning. It is shown when the device
     * is not activated.
     */
    private void showScanningDialog() {
        if (tipDialog.isAdded()) return;

        tipDialog.setType(0);
        tipDialog.setCancelable(false);
        tipDialog.setShowCancel(true);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_auth_tip));
        tipDialog.setConfirmText(getString(R.string.ysai_scanning));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                openCameraScanner();
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Falls back to empty strings when no current device is known, which makes
     * showAuthConfirmDialog use the stored MAC instead.
     */
    private void showDeviceAuthConfirm(ConfirmDialog.ConfirmCallback onDialogClick) {
        DeviceInfo info = DeviceManager.getInstance().getCurrentDevice();
        String mac = "";
        String deviceName = "";
        if (info != null) {
            mac = info.getMac();
            deviceName = info.getDeviceName();
        }

        showAuthConfirmDialog(mac, deviceName, onDialogClick);
    }

    private void showAuthConfirmDialog(String mac, String name, ConfirmDialog.ConfirmCallback onDialogClick) {
        if (authDialog.isAdded()) return;
        authDialog.setTitle(getString(R.string.ysai_tip));
        String content;
        // If either value is empty, the content uses the MAC from UserManager and a name derived
        // from it by MacUtils.toDeviceName. Both placeholders therefore always come from one
        // source.
        if (StringUtils.isEmpty(mac) || StringUtils.isEmpty(name)) {
            String deviceMac = UserManager.getInstance().getDeviceMac();
            content = getString(R.string.ysai_auth_device_confirm_tip, MacUtils.toDeviceName(deviceMac), deviceMac);
        } else {
            content = getString(R.string.ysai_auth_device_confirm_tip, name, mac);
        }
        authDialog.setContent(content);
        authDialog.setCallback(onDialogClick);
        authDialog.show(getSupportFragmentManager(), TAG);
    }

    private void showAuthFailed() {
        showErrorDialog(getString(R.string.ysai_auth_fail));
    }

    void showErrorWithCode(int code, String msg) {
        // Example: code 105 with msg x gives the expired text, then (105) in full-width brackets,
        // a newline, and x.
        String message = getAuthMessage(code) + "（" + code + "）" + "\n" + msg;
        showErrorDialog(message);
    }

    /**
     * Non-cancellable, has no cancel button, and its callbacks do nothing; it only informs.
     */
    private void showErrorDialog(String message) {
        if (tipDialog.isAdded()) return;
        tipDialog.setType(0);
        tipDialog.setCancelable(false);
        tipDialog.setShowCancel(false);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(message);
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Cancellable. Confirming refreshes the auth state through finishActivation, and the callback
     * passed there has empty methods.
     */
    void showAuthSuccess() {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setType(0);
        tipDialog.setCancelable(true);
        tipDialog.setShowCancel(false);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_auth_success));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                finishActivation(new ActivationCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Sets no callback, so the callback left on tipDialog from its previous use stays attached.
     */
    private void showConnectTip() {
        if (tipDialog.isAdded()) return;
        tipDialog.setType(0);
        tipDialog.setCancelable(false);
        tipDialog.setShowCancel(false);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_connect_tip));
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Sets only the title, content and callback. Type, cancelability and the cancel button keep
     * the values from the last prompt that used tipDialog.
     */
    private void showDeleteConfirm() {
        if (tipDialog.isAdded() || viewModel == null) return;
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_delete_confirm_tip));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                stopSession();
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * An IllegalStateException while showing is logged and not thrown.
     */
    void showLoadingDialog() {
        try {
            loadingDialog.show(getSupportFragmentManager(), TAG);
        } catch (IllegalStateException e) {
            Logger.e(TAG, "showLoadingDialog error");
        }
    }

    /**
     * Accepts any openable content type; the picked item comes back to onActivityResult under
     * REQUEST_CODE_FILE.
     */
    public final void showFileChooser() {
        Log.d(TAG, "showFileChooser");

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        startActivityForResult(intent, REQUEST_CODE_FILE);
    }

    void showPermissionDialog(String message) {
        if (permissionDialog.isAdded()) return;
        permissionDialog.setTitle(getString(R.string.ysai_permission_hint));
        permissionDialog.setMessage(message);
        permissionDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Shows a prompt with a cancel button and the caller's listener. The permission flows rely on
     * its onConfirm and onCancel to either go on or stop.
     */
    private void showConfirmDialog(String message, ConfirmDialog.ConfirmCallback listener) {
        if (tipDialog.isAdded()) return;

        tipDialog.setType(0);
        tipDialog.setShowCancel(true);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(message);
        tipDialog.setCallback(listener);
        tipDialog.show(getSupportFragmentManager(), TAG);
    }


    /**
     * From a non-Activity context, Android requires FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    public static void start(Context context ,boolean isByCmd) {
        Intent intent = new Intent(context, AIImageUnderstandingActivity.class);
        intent.putExtra(EXTRA_IS_BY_CMD, isByCmd);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stores the image in the static field and sets isByCmd. The screen then sends it once its
     * view model is ready, or in onNewIntent when an existing instance receives the intent.
     */
    public static void startWithImage(Context context, byte[] imgBytes) {
        pendingImageBytes = imgBytes;
        Intent intent = new Intent(context, AIImageUnderstandingActivity.class);
        intent.putExtra(EXTRA_IS_BY_CMD, true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    /**
     * Locks the text box and marks the voice button selected; the voice button reads that selected
     * state to decide whether to toggle off. Pending ticks are removed first so only one timer
     * chain runs.
     */
    private void startRecordingUi() {
        binding.etInput.setEnabled(false);
        binding.ivVoice.setSelected(true);
        binding.layoutRecording.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        handler.removeCallbacks(timerRunnable);
        handler.post(timerRunnable);
    }

    /**
     * Checks run in order. A running session blocks with a toast. A last answer at the chat limit
     * blocks silently. A last answer that allows text gets a text follow-up. Otherwise the
     * question goes with the last chosen image file.
     */
    private void sendQuestion(String questionText) {
        if (viewModel.isSessionRunning()) {
            Logger.e(TAG, "session not finished");
            ToastUtil.show(this, getString(R.string.ysai_ai_running_tip));
            return;
        }

        //校验最大多轮对话次数
      AIChatImageUnderstandingListItem chatBotAnswerItem = chatAdapter.getLastAnswerItem();
      if (chatBotAnswerItem != null &&   chatBotAnswerItem.isMaxChatLimitError()){
          Logger.e(TAG,"已达最大对话轮数------>");
          return;
      }

        // Text-only follow-up. When sendMessage returns false, the typed text stays in the input.
        if (chatBotAnswerItem != null && chatBotAnswerItem.canSendText()){
            if (viewModel.sendMessage(false,questionText, null, false)) {
                binding.etInput.setText("");
                viewModel.interruptDevice();
            }
        }else {
            //发送文件
            AIChatImageUnderstandingListItem imageItem = chatAdapter  .getLastImageItem();
            // With no answer to follow up and no image chosen yet, the user is asked to pick an
            // image first.
            if (imageItem == null) {
                ToastUtil.show(this, getString(R.string.ysai_please_input_image_tip));
                return;
            }

            // The input is cleared and the device interrupted only when the view model accepts the
            // send.
            if (viewModel.sendFileMessage(true,questionText,imageItem.getFilePath())) {
                binding.etInput.setText("");
                viewModel.interruptDevice();
            }
        }
    }

    /**
     * Sends the stored bytes with a fixed question; nothing happens when none are stored, the
     * array is empty or activation has not yet created the view model (observeViewModel sends
     * them then). The bytes are not cleared here; onDestroy clears them.
     */
    public final void sendPendingImage() {
        byte[] imageBytes =  pendingImageBytes;
        if (imageBytes == null || imageBytes.length == 0 || viewModel == null) {
            return;
        }
        viewModel.sendMessage(true,"图片的内容是什么？", imageBytes,true);
    }

    /**
     * Recognition is stopped, in both the UI and the view model, before playback starts.
     */
    private void startPlayTts(String sid) {
        Logger.d(TAG, "startPlayTTS--->开始语音播报" + sid);
        stopAsrUi();
        viewModel.stopAsr();//停止耳机的语音识别
        viewModel.playTts(sid);
    }

    /**
     * Reverses startRecordingUi and removes pending timer ticks. It is also called from onStop and
     * other flows when nothing is recording; then it only resets views.
     */
    private void stopAsrUi() {
        Logger.d(TAG, "stopASRUI--->关闭语音识别UI");
        binding.etInput.setEnabled(true);
        binding.ivVoice.setSelected(false);
        binding.layoutRecording.setVisibility(View.GONE);
        handler.removeCallbacks(timerRunnable);
    }

    public final void showMoreOptUi() {
        Logger.d(TAG, "startMoreOptUI--->显示更多操作UI");
        binding.ivMore.setSelected(true);
        binding.layoutMoreOpt.setVisibility(View.VISIBLE);
    }

    public final void clearMoreOpt() {

    }

    public final void hideMoreOptUi() {
        Logger.d(TAG, "stopMoreOptUI--->关闭更多操作UI");
        binding.ivMore.setSelected(false);
        binding.layoutMoreOpt.setVisibility(View.GONE);
    }

    /**
     * Called only from the activation success path. It creates the view model, binds the chat
     * list, TTS sid, playing item and ASR live data, and loads the chat. A pending image is sent
     * only after loadChat, if the intent asked for it.
     */
    public final void observeViewModel() {
        Analytics.getInstance().start();
            viewModel = new ViewModelProvider(this).get(ImageUnderstandingViewModel.class);
        viewModel.getChatList().observe(this, new Observer<List<AIChatImageUnderstandingListItem>>() {
            @Override
            public void onChanged(List<AIChatImageUnderstandingListItem> AIChatImageUnderstandingListItems) {
                chatAdapter.setItems(AIChatImageUnderstandingListItems);
                // Each change posts another scroll 100 ms later, so the scroll reads the adapter's
                // updated item count.
                handler.postDelayed(scrollRunnable, 100);
            }
        });
        viewModel.getTtsSid().observe(this, sid -> {
            // Auto play follows the setting as it is when each sid arrives.
            if (AppSettings.getInstance().isAutoBroadcast()) startPlayTts(sid);
        });
        viewModel.getPlayingItem().observe(this, item -> chatAdapter.setPlayingSid(item == null ? null : item.getSid()));
        viewModel.getAsrData().observe(this, data -> {
            binding.etInput.setText(data.getText());
            // State 2 ends recognition and sends the recognised text as a question; any other
            // state only mirrors the text into the input.
            if (data.getType() == 2) {
                stopAsrUi();
                viewModel.stopAsr();
                sendQuestion(data.getText());
            }
        });
        viewModel.loadChat();
        Intent intent = getIntent();
        if (intent.getBooleanExtra(EXTRA_IS_BY_CMD, false)) sendPendingImage();
    }

    /**
     * Marks the device authorised, then hides loading and reports success inside MainThreadHandler.post. It
     * never calls onFailure.
     */
    public final void finishActivation(ActivationCallback a) {
        AppSettings.getInstance().markAuthorized();
        MainThreadHandler.getInstance().post(() -> {
            hideLoadingDialog();
            a.onSuccess();
        });
    }

    /**
     * Shows loading. Each failing outcome hides it, does its own action (error dialog,
     * Navigator.open, scanning prompt or pay screen), then calls onFailure. Only onActivated
     * leaves loading up until finishActivation hides it.
     */
    public final void activate(ActivationCallback activationCallback) {
        showLoadingDialog();
        UserManager.getInstance().checkAuth(new UserManager.AuthCallback() {

            @Override
            public void onError(int errorCode, String errMsg) {
                hideLoadingDialog();
                showErrorWithCode(errorCode, errMsg);
                activationCallback.onFailure();
            }

            @Override
            public void onLoginRequired() {
                hideLoadingDialog();
                Navigator.startLogin(AIImageUnderstandingActivity.this);

                activationCallback.onFailure();
            }

            @Override
            public void onAuthRequired() {
                hideLoadingDialog();
                showScanningDialog();

                activationCallback.onFailure();
            }

            @Override
            public void onActivated() {
                finishActivation(activationCallback);
            }

            @Override
            public void onPayRequired() {
                hideLoadingDialog();

                openAuthPay();

                activationCallback.onFailure();
            }
        });
    }

    /**
     * On API 33 and above, a granted POST_NOTIFICATIONS reports onGranted at once; otherwise a
     * prompt leads to NotificationPermissionListener. Below API 33 it reports onDenied.
     */
    public final void checkNotificationPermission(PermissionCallback permissionCallback) {
        if (!notificationChecked) {
            permissionCallback.onDenied();
            return;
        }
        notificationChecked = false;
        // 检查并申请通知权限
        if (Build.VERSION.SDK_INT >= 33) { //Android 13
            //已经获取权限
            if (PermissionUtils.isGranted(AIImageUnderstandingActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                permissionCallback.onGranted();
            } else {
                showConfirmDialog(
                        getString(R.string.ysai_ai_open_notification_tip2),
                        new NotificationPermissionListener(this, permissionCallback));
            }
        } else {
            permissionCallback.onDenied();
        }
    }

    /**
     * Wraps the caller so that either notification outcome continues to the voice permission
     * request.
     */
    public final void requestNotificationPermission(PermissionCallback callback){
        checkNotificationPermission(new DelayedPermissionCallback(this, callback));
    }

    /**
     * Above API 30, BLUETOOTH_CONNECT is needed along with RECORD_AUDIO, and apiB5 records whether
     * to check it. Example: on API 30, only RECORD_AUDIO is checked and requested.
     */
    public final void requestVoicePermission(PermissionCallback callback) {
        List<String> permission;
        boolean apiB5;
        if (Build.VERSION.SDK_INT > 30) { // > android 11
            permission = ListUtils.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
            apiB5 = true;
        } else {
            permission = ListUtils.of(Manifest.permission.RECORD_AUDIO);
            apiB5 = false;
        }
        //已经获取权限
        if (PermissionUtils.isGranted(AIImageUnderstandingActivity.this, Manifest.permission.RECORD_AUDIO) &&  (!apiB5 || PermissionUtils.isGranted(AIImageUnderstandingActivity.this, Manifest.permission.BLUETOOTH_CONNECT))) {
            callback.onGranted();

        } else {
            showConfirmDialog(
                    getString(R.string.ysai_voice_assistant_permission_prompt),
                    new VoicePermissionListener(this, permission, callback));
        }
    }

    @Override
    public ImageChatBinding createBinding() {
        return ImageChatBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initListener() {
        binding.ivBack.setOnClickListener(v -> finish());
        binding.ivDelete.setOnClickListener(v -> showDeleteConfirm());
        // Empty input shows a toast. Otherwise recognition stops, the recording UI closes, and the
        // text goes to sendQuestion.
        binding.btnSend.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Until activation has created the view model, the chat controls do nothing.
                if (viewModel == null) return;
                Editable editText = binding.etInput.getText();
                if (editText == null || StringUtils.isEmpty(editText.toString())) {
                    ToastUtil.show(AIImageUnderstandingActivity.this, getString(R.string.ysai_please_enter_question_tip));
                } else {
                    viewModel.stopAsr(); //停止耳机识别
                    stopAsrUi();
                    sendQuestion(editText.toString());
                }
            }
        });
        binding.ivVoice.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel == null) return;
                // The selected state doubles as the recording flag. When selected, a click stops
                // recognition. When not selected, a click starts the recording UI, hides more
                // options, starts recognition and interrupts the device.
                if (binding.ivVoice.isSelected()) {
                    stopAsrUi();
                    viewModel.stopAsr();
                } else {
                    startRecordingUi();
                    hideMoreOptUi();
                    viewModel.startAsr(); //开始耳机识别
                    viewModel.interruptDevice(); //打断设备
                }
            }
        });
        binding.btnStopVoice.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                viewModel.stopAsr();
                stopAsrUi();
            }
        });
        //更多操作按钮
        binding.ivMore.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel == null) return;
                // Showing the options panel also ends any recording.
                if(binding.ivMore.isSelected()){
                    hideMoreOptUi();
                }else {
                    showMoreOptUi();
                    stopAsrUi();
                    viewModel.stopAsr();
                }
            }
        });
        //从相册选择
        binding.btnAlbum.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                hideMoreOptUi();
                showFileChooser();
            }
        });
        binding.btnClear.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                hideMoreOptUi();
                clearMoreOpt();
            }
        });
        // Needs chatAdapter from initView. Play maps to TTS, item click to image preview, and
        // interrupt to a device interrupt.
        chatAdapter.setOnItemActionListener(new ImageChatAdapter.OnItemActionListener() {
            @Override
            public void onPlayClick(AIChatImageUnderstandingListItem item) {
                startPlayTts(item.getSid());
            }

            @Override
            public void onItemClick(AIChatImageUnderstandingListItem item) {
                //跳转到预览图片页面
                if (item.getType() == AIChatImageUnderstandingListItem.TYPE_IMAGE) {
                    // Only items of type 1 with a non-empty path open the preview, which receives
                    // a file Uri under the extra uri.
                    String filepath = item.getFilePath();
                    if (!StringUtils.isEmpty(filepath)){
                        File file = new File(filepath);
                        Uri uri = Uri.fromFile(file);
                        //前往预览图片
                        Intent intent = new Intent(AIImageUnderstandingActivity.this, ImageBrowseActivity.class);
                        intent.putExtra("uri", uri);
                        startActivity(intent);
                    }

                }
            }

            @Override
            public void onInterruptClick(AIChatImageUnderstandingListItem item) {
                viewModel.interruptDevice();
            }
        });
    }

    @Override
    public void initView() {
        chatAdapter = new ImageChatAdapter();
        binding.rvChat.setLayoutManager(new LinearLayoutManager(this));
        binding.rvChat.setAdapter(chatAdapter);
        binding.rvChat.setHasFixedSize(true);
        // Item animations are off, so list changes redraw without animation.
        binding.rvChat.setItemAnimator(null);
    }

    @Override
    public void initData() {
       // Starts the permission, precondition and activation chain; the view model exists only at
       // its end.
       openAuthPayOrAuthFlow();
    }

    /**
     * 打开支付页面或开始授权流程
     */
    public final void openAuthPayOrAuthFlow() {
        //1.判断是否开启通知栏权限
        requestNotificationPermission(new PermissionCallback() {
            // Runs only when voice permissions were granted. A failed precondition or a failed
            // activation ends the flow here.
            @Override
            public void onGranted() {
                //2.校验:耳机、设备状态
                if (checkPreconditions()) return;
                //3.判断设备是否激活
                activate(new ActivationCallback() {
                    @Override
                    public void onSuccess() {
                        observeViewModel();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }

            // Reached when the voice permission prompt is cancelled; nothing follows.
            @Override
            public void onDenied() {

            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A pick with data goes through FileUtils.getPath and then
        // addImage; null data is ignored.
        if (requestCode == REQUEST_CODE_FILE) {
            // A pick can arrive before activation has created the view model, when the screen was
            // recreated while the chooser was open; it is dropped then.
            if (data != null && viewModel != null) {
                Uri uri = data.getData();
                String imagePath = FileUtils.getPath(this, uri);
                Logger.d(TAG, "imagePath = " + imagePath);
                viewModel.addImage(imagePath);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate----->");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent----->" + intent);
        // Sends the bytes that startWithImage stored for this intent. Kept as the screen's intent so
        // that observeViewModel sends them if activation has not finished yet.
        if (intent != null && intent.getBooleanExtra(EXTRA_IS_BY_CMD, false)) {
            setIntent(intent);
            sendPendingImage();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // the view model only exists once the activation flow has succeeded
        if (viewModel != null) {
            viewModel.stopAll();
        }
        stopAsrUi();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static image so a later instance does not send it, then releases
        // SessionManager.
        pendingImageBytes = null;
        SessionManager.getInstance().release();
    }

}
