/*
 * Runs a chat-style image drawing screen. A prompt, either typed or produced by speech
 * recognition, is checked against usage, recorded as a pair of chat messages through the view
 * model, and shown in a RecyclerView that scrolls to its newest item. The view model owns the
 * data: the activity observes its chat list and recognized text, and calls back into it to start
 * or stop listening, check usage and insert or save messages. A main-thread Handler drives both
 * the one-second recording timer and the delayed scroll. Static nested listeners hold the activity
 * and route clicks back into its methods.
 */
package com.selviro.ai.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.ui.base.BaseActivity;

import java.io.File;

import unnamed.ActivityAiDrawBinding;
import unnamed.AIDrawViewModel;
import unnamed.Analytics;
import unnamed.AppContextProvider;
import unnamed.DrawChatAdapter;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.ImageSaver;
import unnamed.Logger;
import unnamed.RechargeNavigator;
import unnamed.PermissionUtils;
import unnamed.StringUtils;
import unnamed.UsageChecker;
import unnamed.TimeFormat;
import unnamed.TipDialog;
import unnamed.ToastUtil;

/**
 * AIGC 绘制页面
 * 功能：
 * - 文字输入发送绘制请求
 * - 语音触发绘制
 * - 展示绘制结果
 */
public class AIDrawActivity extends BaseActivity<ActivityAiDrawBinding> {

    /**
     * Created in initData; every click handler and onStop use it, so it must exist before any of
     * them runs.
     */
    public AIDrawViewModel viewModel;
    /**
     * Created in setupWindow; initData's list observer and bindListeners both use it, so
     * setupWindow has to have run before either of them.
     */
    public DrawChatAdapter adapter;
    /**
     * One instance is shared by the delete, storage-permission and usage-limit prompts; the
     * isAdded checks mean only one of them can be open at a time, and each caller sets the fields
     * it needs before showing it.
     */
    public final ConfirmDialog tipDialog = new ConfirmDialog();
    /**
     * Separate from tipDialog so the permission hint can stay up while the system permission
     * request runs, after the shared confirm dialog has been confirmed.
     */
    public final TipDialog permissionDialog = new TipDialog();

    /**
     * Wall-clock milliseconds at the moment listening started; timerRunnable subtracts it to get
     * the elapsed time and stops rescheduling while it is 0.
     */
    public long startTime;
    /**
     * Bound to the main looper, so timer ticks and the delayed scroll run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public ActivityAiDrawBinding inflateBinding() {
        return ActivityAiDrawBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        Analytics.getInstance().trackPageView();
        viewModel = new ViewModelProvider(this).get(AIDrawViewModel.class);
        // Each new list goes to the adapter, and a scroll to the last item is queued 100 ms later,
        // giving the adapter time to take the new list before its item count is read.
        viewModel.getChatList().observe(this, aiChatListItems -> {
            adapter.submitList(aiChatListItems);
            handler.postDelayed(scrollRunnable, 100);
        });
        // Recognized speech is mirrored into the input box as it arrives; when the item's state is
        // 2, listening and the timer are stopped and the text goes through sendDrawRequest, the
        // same path a send click takes.
        viewModel.getDrawText().observe(this, recognizeBean -> {
            binding.inputEdit.setText(recognizeBean.getText());
            if (recognizeBean.getType() == 2) {
                stopTimer();
                viewModel.stopListening();
                sendDrawRequest(recognizeBean.getText());
            }
        });
        // 加载最近记录
        viewModel.loadHistory();
    }

    @Override
    public void bindListeners() {
        binding.backButton.setOnClickListener(v -> {
            finish();
        });
        binding.clearButton.setOnClickListener(v -> {
            showDeleteConfirmDialog();
        });
        binding.sendButton.setOnClickListener(new SendClickListener(this));
        adapter.setItemListener(new ChatItemListener(this));

        // The button's selected flag records whether listening is on: selected means stop,
        // otherwise start. startTimer and stopTimer are what set that flag, so it stays in step
        // with the timer.
        binding.toggleButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (binding.toggleButton.isSelected()) {
                    stopTimer();
                    viewModel.stopListening();
                } else {
                    startTimer();
                    viewModel.startListening();
                }
                hideKeyboard();
            }
        });
        // Stops listening without going through the toggle; stopTimer still clears the toggle's
        // selected state, so the next toggle click starts again.
        binding.stopButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                viewModel.stopListening();
                stopTimer();
            }
        });
    }

    @Override
    public void setupWindow() {
        adapter = new DrawChatAdapter();
        binding.chatRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.chatRecyclerView.setAdapter(adapter);
        binding.chatRecyclerView.setHasFixedSize(true);
        binding.chatRecyclerView.setItemAnimator(null);
    }

    private void startTimer() {
        binding.toggleButton.setSelected(true);
        binding.timerLayout.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        // Removing pending callbacks before posting keeps a single tick chain, so pressing start
        // twice does not make the timer tick twice per second.
        handler.removeCallbacks(timerRunnable);
        handler.post(timerRunnable);
    }

    /**
     * Updates the elapsed-time text and reschedules itself every 1000 ms; for example, 65000 ms
     * since startTime is passed to TimeFormat.formatDuration. It stops rescheduling when startTime is 0 or
     * the binding is null; otherwise only removeCallbacks in stopTimer ends the chain.
     */
    public final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (startTime != 0 && binding != null) {
                long time = System.currentTimeMillis() - startTime;
                binding.timerText.setText(TimeFormat.formatDuration(time));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void stopTimer() {
        binding.toggleButton.setSelected(false);
        binding.timerLayout.setVisibility(View.GONE);
        // Removing the pending tick ends the chain; startTime is left as is and the next
        // startTimer overwrites it.
        handler.removeCallbacks(timerRunnable);
    }

    private void sendDrawRequest(String text) {
        // Usage is checked with the value 7 before anything else is done; onAllowed records and
        // sends the request, while onExceeded offers the recharge dialog instead.
        viewModel.checkUsage(7, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                Analytics.getInstance().trackDrawRequest();
                // A request is refused with a toast while the view model reports a previous
                // session still running, so only one drawing is in progress at a time.
                if (viewModel.isRunning()) {
                    Logger.e(tag, "session not finished");
                    ToastUtil.show(AIDrawActivity.this, getString(R.string.ysai_ai_running_tip));
                    return;
                }
                int type = 1;
                // An identifier is the type digit, the current milliseconds and the prompt's hash
                // concatenated; for type 1 at 5000 ms with hash -42 this gives "15000-42". The two
                // identifiers built here differ in their leading digit even within the same
                // millisecond.
                String identify = String.valueOf(type) + System.currentTimeMillis() + text.hashCode();
                // Only when insertMessage accepts the prompt are the records saved: first a type 0
                // record with the prompt text, then a type 1 record under the inserted identifier
                // holding the generating placeholder. The input box is cleared only in this
                // branch, so a rejected prompt stays editable.
                if (viewModel.insertMessage(identify, text)) {
                    int responseType = 0;
                    String responseIdentify = String.valueOf(responseType) + System.currentTimeMillis() + text.hashCode();
                    viewModel.saveMessage(responseIdentify, responseType, text);

                    viewModel.saveMessage(identify, type, AppContextProvider.getContext().getString(R.string.ysai_generating_content));
                    binding.inputEdit.setText("");
                }
            }

            @Override
            public void onExceeded() {
                showUsageExceededDialog();
            }
        });
    }

    private void deleteHistory() {
        viewModel.clearHistory();
    }

    public final Runnable scrollRunnable = this::scrollToBottom;

    /**
     * Targets itemCount - 1, the newest item; with an empty list that position is -1. The scroll
     * is wrapped in runOnUiThread so it reaches the view on the UI thread whichever thread calls
     * it.
     */
    private void scrollToBottom() {
        int position = adapter.getItemCount() - 1;
        runOnUiThread(() -> binding.chatRecyclerView.scrollToPosition(position));
    }

    private void showDeleteConfirmDialog() {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_delete_confirm_tip));
        // Confirming clears the whole history through the view model; cancelling does nothing.
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                deleteHistory();
            }

            @Override
            public void onCancel() {

            }
        });
        tipDialog.show(getSupportFragmentManager(), tag);
    }

    private void showTipDialog(String tip, ConfirmDialog.ConfirmCallback callback) {
        if (tipDialog.isAdded()) {
            return;
        }
        // Icon and cancel button are reset here because the shared dialog can still hold settings
        // left by another caller; the passed callback alone decides what confirming does.
        tipDialog.setIcon(0);
        tipDialog.setCancelEnabled(true);
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(tip);
        tipDialog.setCallback(callback);
        tipDialog.show(getSupportFragmentManager(), tag);
    }

    private void showPermissionHint(String text) {
        // Returns early when the hint is already showing, so repeated permission flows do not
        // stack copies.
        if (permissionDialog.isAdded()) {
            return;
        }
        permissionDialog.setTitle(getString(R.string.ysai_permission_hint));
        permissionDialog.setMessage(text);
        permissionDialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Called from the permission result callbacks; does nothing when the hint is not showing.
     */
    private void dismissPermissionDialog() {
        if (!permissionDialog.isAdded()) {
            return;
        }
        permissionDialog.dismiss();
    }

    /**
     * Uses the focused view's window token to close the soft keyboard, then clears focus; with no
     * focused view nothing happens.
     */
    public final void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the foreground hands release to the view model and stops the timer, so no tick
        // keeps running while the page is hidden.
        viewModel.release();
        stopTimer();
    }

    /**
     * Saves the file at the item's path through ImageSaver, then shows the success toast when it
     * was saved.
     */
    public final void saveImage(AIChatListItem item) {
        if (ImageSaver.save(this, new File(item.getFilePath())) != null) {
            ToastUtil.show(this, getString(R.string.ysai_image_save_success_tip));
        }
    }

    private void showUsageExceededDialog() {
        if (tipDialog.isAdded()) return;

        tipDialog.setTitle(getString(R.string.ysai_usage_exceeded_title));
        tipDialog.setMessage(getString(R.string.ysai_usage_exceeded_msg));
        // Confirm text becomes the recharge label, and confirming opens the recharge page through
        // RechargeNavigator.
        tipDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // 跳转充值页面
                RechargeNavigator.openRecharge(AIDrawActivity.this);
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), tag);
    }

    private static class SendClickListener extends ClickAction {
        private final AIDrawActivity activity;

        private SendClickListener(AIDrawActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick() {
            // On API level 30 and below, a missing WRITE_EXTERNAL_STORAGE permission stops the
            // send and shows the permission prompt; on newer levels this check is skipped.
            boolean hasPermission = PermissionUtils.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (!hasPermission && Build.VERSION.SDK_INT <= 30) {
                activity.showTipDialog(
                        activity.getString(R.string.ysai_storage_permission_write_prompt),
                        new StoragePermissionListener(this)
                );
                return;
            }
            Editable editable = activity.binding.inputEdit.getText();
            // A null or empty input shows a toast and sends nothing.
            if (editable == null || StringUtils.isEmpty(editable.toString())) {
                ToastUtil.show(activity, activity.getString(R.string.ysai_please_input_draw));
                return;
            }
            // Listening and the timer are stopped before sending, matching the speech path in
            // initData.
            activity.viewModel.stopListening();
            activity.stopTimer();

            activity.sendDrawRequest(editable.toString());
            activity.hideKeyboard();
        }
    }

    /**
     * On confirm, shows the hint dialog, requests the write permission and closes the hint when
     * the result arrives, whatever it is; the draw request itself is not sent from here.
     */
    private static class StoragePermissionListener implements ConfirmDialog.ConfirmCallback {
        private final SendClickListener sendClickListener;

        private StoragePermissionListener(SendClickListener sendClickListener) {
            this.sendClickListener = sendClickListener;
        }

        @Override
        public void onConfirm() {
            sendClickListener.activity.showPermissionHint(sendClickListener.activity.getString(R.string.ysai_storage_permission_write_prompt));
            PermissionUtils.with(sendClickListener.activity)
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .request((granted, deniedList, noProtect) -> {
                        sendClickListener.activity.dismissPermissionDialog();
                    });
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Routes chat item clicks: a type 1 item with a non-empty file path opens ImageBrowseActivity
     * with the file's Uri under the key "uri"; every other click is ignored.
     */
    private static class ChatItemListener implements DrawChatAdapter.ItemListener {
        private final AIDrawActivity activity;

        private ChatItemListener(AIDrawActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AIChatListItem item) {
            if (item.getType() == AIDrawViewModel.TYPE_IMAGE) {
                String url = item.getFilePath();
                if (!StringUtils.isEmpty(url)) {
                    Uri uri = Uri.fromFile(new File(url));
                    Intent intent = new Intent(activity, ImageBrowseActivity.class);
                    intent.putExtra("uri", uri);
                    activity.startActivity(intent);
                }
            }
        }

        @Override
        public void onSaveClick(AIChatListItem item) {
            // Same API 30 permission gate as sending; when it applies, saving is deferred to
            // SaveImageListener.
            if (!PermissionUtils.hasPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT <= 30) {
                activity.showTipDialog(
                        activity.getString(R.string.ysai_storage_permission_write_prompt),
                        new SaveImageListener(this, item)
                );
                return;
            }
            activity.saveImage(item);
        }
    }

    /**
     * Keeps the item to save so that, after the permission request, the image is saved only when
     * permission was granted; the hint dialog is dismissed either way.
     */
    private static class SaveImageListener implements ConfirmDialog.ConfirmCallback {
        private final ChatItemListener chatItemListener;
        private final AIChatListItem item;

        private SaveImageListener(ChatItemListener chatItemListener, AIChatListItem item) {
            this.chatItemListener = chatItemListener;
            this.item = item;
        }

        @Override
        public void onConfirm() {
            AIDrawActivity activity = chatItemListener.activity;
            activity.showPermissionHint(activity.getString(R.string.ysai_storage_permission_write_prompt));
            PermissionUtils.with(activity)
                    .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                    .request((granted, deniedList, noProtect) -> {
                        activity.dismissPermissionDialog();
                        if (granted) {
                            activity.saveImage(item);
                        }
                    });
        }

        @Override
        public void onCancel() {

        }
    }
}
