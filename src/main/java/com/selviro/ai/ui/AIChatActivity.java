/*
 * Runs a chat screen that takes typed or spoken input and can speak replies. Observers registered
 * in initObservers copy the view model's message list, text to speak, active sid and recognition
 * results into a RecyclerView and the input box. Buttons send user actions back to the view model,
 * and most first call stopAsrUi and stopPlaying so that recording, playback and the timer are
 * reset. Sending and calling go through viewModel.checkPermission, which either continues or shows
 * the usage-exceeded dialog. viewModel is assigned only in initObservers, so every other method
 * that touches it needs that to have run first.
 */
package com.selviro.ai.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityAiChatBinding;
import unnamed.AIChatViewModel;
import unnamed.AIChatListAdapter;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.AudioPlayer;
import unnamed.Analytics;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.Constants;
import unnamed.Logger;
import unnamed.RechargeNavigator;
import unnamed.PermissionHintDialog;
import unnamed.PermissionUtils;
import unnamed.PrefsCache;
import unnamed.SessionManager;
import unnamed.StringUtils;
import unnamed.UsageChecker;
import unnamed.TimeFormat;
import unnamed.ToastUtil;

/**
 * 聊天主页
 */
public class AIChatActivity extends BaseActivity<ActivityAiChatBinding> {

    public AIChatViewModel viewModel;
    public AIChatListAdapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * Shared by showUsageExceededDialog and showDeleteConfirm, so while one of them is showing,
     * the isAdded guard makes the other return without doing anything.
     */
    public final ConfirmDialog tipDialog = new ConfirmDialog();
    /**
     * Kept apart from tipDialog so that the notification prompt does not depend on whether the
     * usage or delete dialog is already added.
     */
    public final ConfirmDialog permissionTipDialog = new ConfirmDialog();
    public final PermissionHintDialog permissionHintDialog = new PermissionHintDialog();

    /**
     * Bound to the main looper, so both the timer and the scroll runnable touch views on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable scrollToBottomRunnable = this::scrollToBottom;

    /**
     * Wall-clock milliseconds at the last startAsrUi; it stays 0 until then, and timerRunnable
     * treats 0 as no timer.
     */
    public long startTime;
    public final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the loop without rescheduling if recording never started or the binding is
            // gone.
            if (startTime == 0 || binding == null) return;

            // For example, with startTime 1000 and a current time of 6500, 5500 ms is passed to
            // TimeFormat.formatDuration.
            long value = System.currentTimeMillis() - startTime;
            binding.timerText.setText(TimeFormat.formatDuration(value));
            // Reschedules itself every second; only stopAsrUi or a new startAsrUi removes it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public ActivityAiChatBinding createBinding() {
        return ActivityAiChatBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initViews() {
        adapter = new AIChatListAdapter();
        layoutManager = new LinearLayoutManager(this);
        binding.recyclerView.setLayoutManager(layoutManager);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        // Without an item animator, frequent list resubmissions are applied with no change
        // animations.
        binding.recyclerView.setItemAnimator(null);

        // The call entry is shown only when the app setting enables it.
        binding.callButton.setVisibility(AppSettings.getInstance().isShowCallChat() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initObservers() {
        Analytics.getInstance().trackEnter();
        // Applies the saved play type (icon and AudioPlayer state) before any observer can trigger
        // playback.
        togglePlayType();

        viewModel = new ViewModelProvider(this).get(AIChatViewModel.class);

        // 监听聊天数据
        viewModel.listLiveData().observe(this, list -> {
            adapter.submitList(list);
            // The 100 ms delay gives the adapter time to apply the new list before scrollToBottom
            // reads its item count.
            handler.postDelayed(scrollToBottomRunnable, 100);
        });

        // 监听播报文本
        viewModel.playTextLiveData().observe(this, text -> {
            // Replies are spoken automatically only when auto-broadcast is enabled; otherwise the
            // user plays them from the list.
            if (AppSettings.getInstance().isAutoBroadcast()) {
                startPlayTts(text);
            }
        });

        // 监听当前激活 sid
        viewModel.sidLiveData().observe(this, item -> {
            // The item's row redraws its play/stop buttons; a null item changes nothing.
            adapter.updateItemPlayState(item == null ? null : item.getSid());
        });

        viewModel.dataLiveData().observe(this, data -> {
            // Every update mirrors the recognised text into the input box. Only state 2 also ends
            // the recording UI, stops playback and sends the text as a message.
            binding.inputEdit.setText(data.getText());
            if (data.getType() == 2) {
                stopAsrUi();
                viewModel.stopPlaying();
                sendChatMessage(data.getText());
            }
        });
    }

    @Override
    public void bindListeners() {
        binding.backButton.setOnClickListener(v -> finish());

        binding.deleteButton.setOnClickListener(v -> showDeleteConfirm());

        binding.sendButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                Editable text = binding.inputEdit.getText();
                // A null or empty input shows a prompt toast and sends nothing.
                if (text == null || StringUtils.isEmpty(text.toString())) {
                    ToastUtil.show(AIChatActivity.this, getString(R.string.ysai_please_input_chat));
                    return;
                }
                viewModel.stopPlaying();
                stopAsrUi();
                sendChatMessage(text.toString());
            }
        });

        binding.micButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // The mic button's selected flag is the recording-UI state set by startAsrUi and
                // cleared by stopAsrUi.
                if (binding.micButton.isSelected()) {
                    stopAsrUi();
                    viewModel.stopPlaying();
                } else {
                    startAsrUi();
                    viewModel.startRecording();
                    viewModel.startReply();
                }
            }
        });

        binding.stopButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                viewModel.stopPlaying();
                stopAsrUi();
            }
        });

        adapter.setClickListener(new AIChatListAdapter.ItemClickListener() {
            @Override
            public void onStopClick(AIChatListItem item) {
                // The clicked item is not passed on; a click only calls startReply.
                viewModel.startReply();
            }

            @Override
            public void onPlayClick(AIChatListItem item) {
                // Replaying an item is refused while the view model reports it is busy generating.
                if (viewModel.isBusy()) {
                    ToastUtil.show(AIChatActivity.this, getString(R.string.ysai_generating_content));
                } else {
                    // Passes the item's sid through startPlayTts to viewModel.playTts.
                    startPlayTts(item.getSid());
                }
            }
        });

        binding.playButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Flips the stored play type between auto and manual, treating an unset value as
                // auto, then togglePlayType applies the new mode.
                if (PrefsCache.getInstance().getInt("ai_chat_play_type", Constants.PLAY_TYPE_AUTO) == Constants.PLAY_TYPE_AUTO) {
                    PrefsCache.getInstance().putInt("ai_chat_play_type", Constants.PLAY_TYPE_MANUAL);
                } else {
                    PrefsCache.getInstance().putInt("ai_chat_play_type", Constants.PLAY_TYPE_AUTO);
                }
                togglePlayType();
            }
        });

        binding.callButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                viewModel.checkPermission(10, new UsageChecker.Callback() {
                    @Override
                    public void onAllowed() {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU),
                        // so older devices open the call screen straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (PermissionUtils.hasPermission(AIChatActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                                startActivity(new Intent(AIChatActivity.this, AIChatCallActivity.class));
                            } else {
                                showTipDialogWithListener(getString(R.string.ysai_ai_open_notification_tip), new ConfirmDialog.ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        showPermissionHint(getString(R.string.ysai_ai_open_notification_tip));
                                        // The permission result is not checked: the call screen
                                        // opens whether or not the permission was granted.
                                        PermissionUtils
                                                .with(AIChatActivity.this)
                                                .permission(Manifest.permission.POST_NOTIFICATIONS)
                                                .request(((allGranted, granted, denied) -> {
                                                    dismissPermissionHint();
                                                    startActivity(new Intent(AIChatActivity.this, AIChatCallActivity.class));
                                                }));
                                    }

                                    @Override
                                    public void onCancel() {
                                        // Declining the notification tip still opens the call
                                        // screen.
                                        startActivity(new Intent(AIChatActivity.this, AIChatCallActivity.class));
                                    }
                                });
                            }
                        } else {
                            startActivity(new Intent(AIChatActivity.this, AIChatCallActivity.class));
                        }
                    }

                    @Override
                    public void onExceeded() {
                        showUsageExceededDialog();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.pause();
        stopAsrUi();
        // The session is stopped on every onStop. onDestroy stops it again and also puts
        // AudioPlayer back on Bluetooth.
        SessionManager.getInstance().stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SessionManager.getInstance().stop();
        AudioPlayer.getInstance().switchToBluetooth();
    }

    /**
     * Runs after the delete is confirmed: releases the view model's chat state, resets recording
     * and playback, then calls startReply.
     */
    private void resetChatUi() {
        viewModel.release();
        stopAsrUi();

        viewModel.stopPlaying();
        viewModel.startReply();
    }

    public final void showUsageExceededDialog() {
        // The isAdded check prevents a second show of the same fragment instance, which the
        // FragmentManager would reject.
        if (tipDialog.isAdded()) return;

        tipDialog.setTitle(getString(R.string.ysai_usage_exceeded_title));
        tipDialog.setMessage(getString(R.string.ysai_usage_exceeded_msg));
        tipDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                RechargeNavigator.openRecharge(AIChatActivity.this);
            }

            @Override
            public void onCancel() {
                // ignore
            }
        });
        // logTag is reused as the fragment tag for every dialog in this screen.
        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    public final void showPermissionHint(String message) {
        if (permissionHintDialog.isAdded()) return;

        permissionHintDialog.setTitle(getString(R.string.ysai_permission_hint));
        permissionHintDialog.setMessage(message);
        permissionHintDialog.show(getSupportFragmentManager(), logTag);
    }

    public final void dismissPermissionHint() {
        if (!permissionHintDialog.isAdded()) return;
        permissionHintDialog.dismiss();
    }

    /**
     * Disables typing, marks the mic as active, shows the timer and restarts it from now.
     * removeCallbacks before post ensures only one timer loop runs even if this is called twice.
     */
    public final void startAsrUi() {
        binding.inputEdit.setEnabled(false);

        binding.micButton.setSelected(true);

        binding.timerLayout.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        handler.removeCallbacks(timerRunnable);
        handler.post(timerRunnable);
    }

    /**
     * Reverses startAsrUi. It can be called repeatedly, because removeCallbacks ignores a runnable
     * that is not queued.
     */
    public final void stopAsrUi() {
        Logger.d(logTag, "stopASRUI--->关闭语音识别UI");

        binding.inputEdit.setEnabled(true);

        binding.micButton.setSelected(false);

        binding.timerLayout.setVisibility(View.GONE);
        handler.removeCallbacks(timerRunnable);
    }

    /**
     * Stops recording and any current playback first, so that only the new text is played.
     */
    public final void startPlayTts(String text) {
        Logger.d(logTag, "startPlayTTS--->开始语音播报" + text);
        stopAsrUi();
        viewModel.stopPlaying();
        viewModel.playTts(text);
    }

    public final void togglePlayType() {
        // Auto is the default when nothing is stored. Auto mode shows ai_ic_play_bt and routes
        // AudioPlayer to Bluetooth; manual mode shows ai_ic_play_speaker and routes it to the speaker.
        boolean isAutoMode = PrefsCache.getInstance().getInt("ai_chat_play_type", Constants.PLAY_TYPE_AUTO) == Constants.PLAY_TYPE_AUTO;
        int imageId = isAutoMode ? com.selviro.ai.R.drawable.ai_ic_play_bt : com.selviro.ai.R.drawable.ai_ic_play_speaker;
        binding.playButton.setImageResource(imageId);

        if (isAutoMode) {
            AudioPlayer.getInstance().switchToBluetooth();
        } else {
            AudioPlayer.getInstance().switchToSpeaker();
        }
    }

    public final void sendChatMessage(String text) {
        viewModel.checkPermission(6, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                Analytics.getInstance().trackChatStart();
                // Rejects a new message while the previous reply is still in progress, leaving the
                // input text in place.
                if (viewModel.isBusy()) {
                    Logger.e(logTag, "session not finished");
                    ToastUtil.show(AIChatActivity.this, getString(R.string.ysai_ai_running_tip));
                    return;
                }

                // The sid is "1" followed by the current milliseconds and the text's hash. For
                // example, "hi" (hashCode 3329) at time 5000 gives "150003329".
                String aiSid = String.valueOf(1) + System.currentTimeMillis() + text.hashCode();
                boolean userSuccess = viewModel.addUserMessage(aiSid, text);
                // If the view model rejects the user message, nothing else is added and the input
                // box is not cleared.
                if (!userSuccess) return;

                // Built like the answer's sid but prefixed "0". It reads the clock again, so its
                // timestamp part can differ from aiSid's.
                String userSid = String.valueOf(0) + System.currentTimeMillis() + text.hashCode();
                viewModel.addMessage(userSid, AIChatViewModel.ROLE_USER, text);

                // The generating placeholder row is added only when the view model is not already
                // streaming.
                if (!viewModel.isStreaming()) {
                    // 添加占位信息
                    viewModel.addMessage(aiSid, AIChatViewModel.ROLE_AI, AppContextProvider.getContext().getString(R.string.ysai_generating_content));
                }

                binding.inputEdit.setText("");

                viewModel.startReply();
            }

            @Override
            public void onExceeded() {
                showUsageExceededDialog();
            }
        });
    }

    public final void scrollToBottom() {
        runOnUiThread(() -> {
            // For example, with 5 items lastAdapter is 4, and nothing is scrolled when item 4 is
            // already the first visible item.
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastAdapter = adapter.getItemCount() - 1;
            if (binding == null || binding.recyclerView.isComputingLayout() || firstVisible == lastAdapter)
                return;

            binding.recyclerView.scrollToPosition(lastAdapter);
        });
    }

    public final void showDeleteConfirm() {
        if (tipDialog.isAdded()) return;

        // Reuses tipDialog; its callback is replaced here, so a confirm triggers resetChatUi.
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_delete_confirm_tip));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                resetChatUi();
            }

            @Override
            public void onCancel() {
                // ignore
            }
        });
        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    public final void showTipDialogWithListener(String text, ConfirmDialog.ConfirmCallback callback) {
        // Type 0 with a visible cancel button, so that the caller's onCancel path can be reached.
        if (permissionTipDialog.isAdded()) return;

        permissionTipDialog.setType(0);
        permissionTipDialog.setCancelVisible(true);
        permissionTipDialog.setTitle(getString(R.string.ysai_tip));
        permissionTipDialog.setMessage(text);
        permissionTipDialog.setCallback(callback);
        permissionTipDialog.show(getSupportFragmentManager(), logTag);
    }

}
