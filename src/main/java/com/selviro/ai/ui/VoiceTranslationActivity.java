/*
 * Runs a push-to-talk voice translation screen. Holding the talk button starts speech input
 * through TranslationViewModel, and releasing it stops that input. The view model's LiveData
 * streams drive the message list, a voice-level icon and error toasts. Source and target language
 * codes and the playback route are stored in PrefsCache and mirrored into fields and labels.
 * Playing a list item goes through the SessionManager singleton, which is stopped before recording
 * starts and again on destroy. One ConfirmDialog instance serves the clear, leave-while-recording
 * and usage-exceeded prompts.
 */
package com.selviro.ai.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.Analytics;
import unnamed.Logger;
import unnamed.ChatAdapter;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.Constants;
import unnamed.LangSide;
import unnamed.LanguageHelper;
import unnamed.LanguageEntry;
import unnamed.LanguageSelectDialog;
import unnamed.StringUtils;
import unnamed.MainThreadHandler;
import unnamed.RechargeNavigator;
import unnamed.PrefsCache;
import unnamed.SessionManager;
import unnamed.ToastUtil;
import unnamed.TalkCallback;
import unnamed.TranslationViewModel;
import unnamed.AudioPlayer;
import unnamed.VoiceTranslationBinding;

/**
 * 语音翻译页面
 *
 * 上方：翻译列表，每条消息可点击播放译文
 * 下方：底部面板
 *   - 按住说话按钮
 *   - 语言选择区（源语言 ↔ 目标语言，中间交换按钮）
 *   - 播放方式切换 / 清空消息
 *
 * 流程：
 *   1. 按住说话 → 录音 → 识别并翻译
 *   2. 支持播放方式切换
 *   3. 支持点击历史条目播放译文：若正在播放，先停止当前播放，再播放所选条目
 */
public class VoiceTranslationActivity extends BaseActivity<VoiceTranslationBinding> {
    /** 翻译列表适配器 */
    public ChatAdapter chatAdapter;
    /** ViewModel */
    public TranslationViewModel viewModel;
    /** 当前源语言 code */
    public String srcLang = LanguageHelper.getDefaultLanguage();
    /** 当前目标语言 code */
    public String targetLang = LanguageHelper.getFallbackLanguage();
    /** 当前说话角色 */
    public Role role = Role.A;
    /** 当前是否正在录音 */
    public boolean isRecording;
    /** 录音开始时间（毫秒） */
    public long recordStartTime;
    /** 防抖动：按下事件最小间隔（毫秒） */
    public long lastClickTime = 0;
    /**
     * An ACTION_DOWN within this many milliseconds of the last accepted one is consumed without
     * starting input. For example, a press accepted at 5000 blocks a press at 5600, because 600 <
     * 1000. The ACTION_UP that follows still runs resetRecordingUi.
     */
    public final long clickIntervalMillis = 1000;
    /** 上次列表大小，用于优化滚动 */
    public int lastListSize = 0;
    /**
     * Shared by all three prompts. Each show method returns early while it is added, and otherwise
     * overwrites its title, content and callback. At most one prompt is therefore open at a time,
     * and a second request is dropped rather than queued.
     */
    public final ConfirmDialog tipDialog = new ConfirmDialog();

    // ======================== 重写 ========================

    @Override
    public VoiceTranslationBinding createBinding() {
        return VoiceTranslationBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        Analytics.getInstance().onVoiceTranslationOpen();
        // Needs binding to exist, because the labels are written here as well as the fields.
        loadLanguageSettings();
        // Applies the stored playback route to both the button icon and AudioPlayer before any
        // playback can start.
        updatePlayButton();

        // 获取 ViewModel
        viewModel = new ViewModelProvider(this).get(TranslationViewModel.class);
        // Uses chatAdapter, which is created in initView. That method must have run before the
        // list is first delivered.
        viewModel.getChatList().observe(this, list -> {
            chatAdapter.setData(list);
            if (list.isEmpty()) {
                binding.emptyView.setVisibility(View.VISIBLE);
                binding.chatList.setVisibility(View.INVISIBLE);
            } else {
                binding.emptyView.setVisibility(View.INVISIBLE);
                binding.chatList.setVisibility(View.VISIBLE);
                int v = list.size();
                // Scrolls only when the item count changes. Going from 3 items to 4 scrolls, while
                // a re-emission that keeps 4 items does not. The target position is the size, one
                // past the last index.
                if (lastListSize != v) {
                    lastListSize = v;
                    binding.chatList.smoothScrollToPosition(v);
                }
            }
        });
        // Maps the level into four bands, lower bound inclusive. For example, 45 gives level_0, 55
        // gives level_1, 65 gives level_2, and 70 or more gives level_3.
        viewModel.getVoiceLevel().observe(this, level -> {
            if (level < 50) {
                binding.voiceLevelImage.setImageResource(R.drawable.image_voice_level_0);
            } else if (level < 60) {
                binding.voiceLevelImage.setImageResource(R.drawable.image_voice_level_1);
            } else if (level < 70) {
                binding.voiceLevelImage.setImageResource(R.drawable.image_voice_level_2);
            } else {
                binding.voiceLevelImage.setImageResource(R.drawable.image_voice_level_3);
            }
        });
        viewModel.getErrorMsg().observe(this, errMsg -> ToastUtil.show(VoiceTranslationActivity.this, errMsg.toString()));

        // Called after the observers are registered, so the loaded list reaches the adapter and
        // the empty view.
        viewModel.loadChatList();
    }

    /**
     * The touch listener below handles presses itself and never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initListener() {
        // 返回键处理
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        binding.backButton.setOnClickListener(v -> finish());

        // 按住说话按钮 — 使用 OnTouchListener 实现按下/松开检测
        binding.talkButton.setOnTouchListener((v, event) -> {
            // These checks run on every touch event, not just ACTION_DOWN. Returning false leaves
            // the gesture unconsumed, so no input is started for an invalid pair.
            if (StringUtils.isSame(srcLang, targetLang)) {
                ToastUtil.show(VoiceTranslationActivity.this, getString(R.string.ysai_language_same_tip));
                return false;
            }
            // The press is refused if either isPairAllowed check fails, with the same toast shown
            // for both.
            if (!StringUtils.isPairAllowed(srcLang, targetLang, "cn_tibetan", "cn")
                    || !StringUtils.isPairAllowed(srcLang, targetLang, "cn_uyghur", "cn")
            ) {
                ToastUtil.show(VoiceTranslationActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 按下并开始录音（防抖处理）
                    long now = System.currentTimeMillis();
                    if (now - lastClickTime < clickIntervalMillis) {
                        return true;
                    }
                    lastClickTime = now;
                    Analytics.getInstance().onTalkStart();
                    recordStartTime = System.currentTimeMillis();
                    // 显示动画
                    startRecording();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Duration is reported in whole seconds by integer division, so a 2500 ms hold
                    // reports 2.
                    Analytics.getInstance().onTalkEnd((System.currentTimeMillis() - recordStartTime) / 1000);
                    resetRecordingUi();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    return true;
                // A cancelled gesture, for example one taken over by a parent view, is treated
                // like a release so the UI is never left in recording state.
                case MotionEvent.ACTION_CANCEL:
                    resetRecordingUi();
                    return true;
            }
            return true;
        });

        // 交换源语言 ↔ 目标语言
        binding.swapButton.setOnClickListener(v -> swapLanguages());

        // 源语言选择
        binding.srcLangButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguagePicker(LangSide.SRC);
            }
        });

        // 目标语言选择
        binding.targetLangButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguagePicker(LangSide.OUT);
            }
        });

        // 清空消息
        binding.clearButton.setOnClickListener(v -> showClearHistoryDialog());

        // 列表条目播放 / 停止回调
        chatAdapter.setItemCallback(new ChatAdapter.ItemCallback() {
            @Override
            public void onPlay(ChatListItem chatListItem) {
                // Each play registers a fresh listener that removes itself in onComplete. It
                // marks the item by id as playing on start and clears the flag when speech ends.
                Runnable playTask = () -> {
                    SessionManager.getInstance().addListener(new SessionManager.SessionListener() {
                        @Override
                        public void onStart(String tag) {
                            viewModel.setItemPlaying(chatListItem.getId(), true);
                        }

                        @Override
                        public void onComplete(String tag) {
                            SessionManager.getInstance().removeListener(this);
                            viewModel.setItemPlaying(chatListItem.getId(), false);
                        }
                    });
                    // Speaks the stored translation in its stored language under this screen's
                    // TAG.
                    SessionManager.getInstance().speak(TAG, chatListItem.getTrans(), chatListItem.getTransLang());
                };
                // 正在播放时先停止，稍后再播放所选条目
                if (SessionManager.getInstance().isSpeaking()) {
                    // Stops current speech and waits 100 ms before playing the new item. With no
                    // speech in progress the task is simply posted to the main thread.
                    SessionManager.getInstance().stop();
                    MainThreadHandler.getInstance().postDelayed(playTask, 100);
                    return;
                }
                MainThreadHandler.getInstance().post(playTask);
            }

            @Override
            public void onStopPlay(ChatListItem chatListItem) {
                // Stops whatever SessionManager is speaking, whichever item was tapped.
                SessionManager.getInstance().stop();
            }
        });

        // 切换播放方式
        binding.playTypeButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Toggles the stored route between PLAY_TYPE_BT and PLAY_TYPE_SPEAKER. A missing
                // value counts as BT, so the first tap switches to the speaker. updatePlayButton
                // then applies the new route.
                if (PrefsCache.getInstance().getInt("vt_play_type", Constants.PLAY_TYPE_BT) == Constants
                        .PLAY_TYPE_BT) {
                    PrefsCache.getInstance().putInt("vt_play_type", Constants.PLAY_TYPE_SPEAKER);
                } else {
                    PrefsCache.getInstance().putInt("vt_play_type", Constants.PLAY_TYPE_BT);
                }
                updatePlayButton();
            }
        });
    }

    @Override
    public void initView() {
        // 初始化适配器和布局管理器
        chatAdapter = new ChatAdapter();
        LinearLayoutManager chatLayoutManager = new LinearLayoutManager(this);
        binding.chatList.setLayoutManager(chatLayoutManager);
        binding.chatList.setAdapter(chatAdapter);
        // With no item animator, list updates such as playing-state changes are applied without
        // change animations.
        binding.chatList.setItemAnimator(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Uses viewModel, so initData must have run before the screen stops.
        viewModel.stopAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止可能正在进行的播放
        SessionManager.getInstance().stop();
        // Puts TTS back on Bluetooth whatever route is stored. updatePlayButton reapplies the
        // stored route the next time this screen runs initData.
        AudioPlayer.getInstance().switchToBluetooth();
    }

    // ======================== 加载 UI ========================

    /**
     * 显示加载动画
     *
     * @param timeMillis 加载动画展示的时间
     * @param callback   动画结束时触发的回调
     */
    public final void showLoading(long timeMillis, Runnable callback) {
        // The body runs on the UI thread, so the method can be called from any thread.
        runOnUiThread(() -> {
            binding.loadingView.setVisibility(View.VISIBLE);
            // With a timeMillis of zero or less, the loading view stays visible and the callback
            // never runs; only hideLoading clears it then.
            if (timeMillis > 0) {
                MainThreadHandler.getInstance().postDelayed(() -> {
                    binding.loadingView.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.run();
                    }
                }, timeMillis);
            }
        });
    }

    /**
     * 隐藏加载动画
     */
    private void hideLoading() {
        runOnUiThread(() -> binding.loadingView.setVisibility(View.GONE));
    }

    // ======================== 录音控制 ========================

    /**
     * 开始录音
     */
    public final void startRecording() {
        // 显示动画
        showLoading(500, () -> {
            // The callback runs 500 ms after the press. A release within that time has already set
            // isRecording to false, so the recording view stays hidden. A 300 ms tap shows only
            // the loading view.
            if (isRecording) {
                binding.recordingView.setVisibility(View.VISIBLE);
                binding.recordingTip.setVisibility(View.VISIBLE);
            }
        });

        // Dims the controls and disables language changes, swap, clear and back, so srcLang and
        // targetLang cannot change while input is running.
        binding.languageBar.setAlpha(0.35f);
        binding.srcLangButton.setEnabled(false);
        binding.targetLangButton.setEnabled(false);
        binding.swapButton.setEnabled(false);
        binding.talkButton.setAlpha(0.35f);
        binding.clearButton.setAlpha(0.35f);
        binding.clearButton.setEnabled(false);
        binding.backButton.setAlpha(0.35f);
        binding.backButton.setEnabled(false);

        // Set after showLoading is called but long before its delayed callback reads it.
        isRecording = true;
        // Every recording starts with Role.A, whose name is passed to translate.
        role = Role.A;

        // 停止当前播放
        SessionManager.getInstance().stop();

        // 开始识别
        startAsr();
    }

    /**
     * 开始录音输入
     */
    private void startAsr() {
        // onAllowed starts translation, and onUsageExceeded opens the recharge prompt instead.
        Logger.d(TAG, "startASR");
        viewModel.startTalk(2, new TalkCallback.TalkCallbackItem() {

            @Override
            public void onAllowed() {
                // Reads srcLang and targetLang when the callback fires. They stay fixed because
                // the language controls are disabled until resetRecordingUi.
                viewModel.translate(role.name(),
                        srcLang,
                        targetLang
                );
            }

            @Override
            public void onUsageExceeded() {
                showUsageExceededDialog();
            }
        });
    }

    /**
     * 重置录音 UI 状态
     */
    public final void resetRecordingUi() {
        // Undoes every change made by startRecording. It then clears isRecording and stops the
        // talk, which is how a release ends speech input.
        binding.recordingView.setVisibility(View.GONE);
        binding.recordingTip.setVisibility(View.GONE);
        binding.languageBar.setAlpha(1.0f);
        binding.srcLangButton.setEnabled(true);
        binding.targetLangButton.setEnabled(true);
        binding.swapButton.setEnabled(true);
        binding.talkButton.setAlpha(1.0f);
        binding.clearButton.setAlpha(1.0f);
        binding.clearButton.setEnabled(true);
        binding.backButton.setAlpha(1.0f);
        binding.backButton.setEnabled(true);
        isRecording = false;
        // Called on every release or cancel, including releases that follow a debounced press
        // where no input was started.
        stopSession();
    }

    /**
     * 停止会话
     */
    private void stopSession() {
        viewModel.stopTalk();
    }

    // ======================== 语言设置 ========================

    /**
     * 加载语言设置并更新 UI
     */
    private void loadLanguageSettings() {
        // Falls back to the LanguageHelper defaults when nothing is stored, matching the field
        // initialisers.
        srcLang = PrefsCache.getInstance().getString("vt_lang_in", LanguageHelper.getDefaultLanguage());
        targetLang = PrefsCache.getInstance().getString("vt_lang_out", LanguageHelper.getFallbackLanguage());
        binding.srcLangText.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.targetLangText.setText(LanguageHelper.getLanguageName(this, targetLang));
    }

    /**
     * 保存语言设置到 SP
     */
    private void saveLanguageSettings() {
        // Both codes are written each time, so a swap persists both sides together.
        PrefsCache.getInstance().putString("vt_lang_in", srcLang);
        PrefsCache.getInstance().putString("vt_lang_out", targetLang);
    }

    /**
     * 交换源语言和目标语言
     */
    private void swapLanguages() {
        String temp = srcLang;
        srcLang = targetLang;
        targetLang = temp;
        // Saves before updating the labels. The stored values always match the fields after a
        // swap.
        saveLanguageSettings();
        binding.srcLangText.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.targetLangText.setText(LanguageHelper.getLanguageName(this, targetLang));
    }

    /**
     * 设置指定方向的语言
     *
     * @param side   语言选择方向
     * @param langCode 语言 code
     */
    private void setLanguage(LangSide side, String langCode) {
        // Any side other than SRC is treated as the target.
        if (side == LangSide.SRC) {
            this.srcLang = langCode;
            binding.srcLangText.setText(LanguageHelper.getLanguageName(this, langCode));
        } else {
            this.targetLang = langCode;
            binding.targetLangText.setText(LanguageHelper.getLanguageName(this, langCode));
        }
        // Picking the same code for both sides is allowed here. The talk button rejects such a
        // pair when pressed.
        saveLanguageSettings();
    }

    // ======================== 设置 ========================

    /**
     * 更新播放按钮类型
     */
    private void updatePlayButton() {
        // Reads the stored route with BT as the default and switches AudioPlayer to match.
        if (PrefsCache.getInstance().getInt("vt_play_type", Constants.PLAY_TYPE_BT) == Constants.PLAY_TYPE_BT) {
            binding.playTypeButton.setImageResource(R.drawable.ai_ic_play_bt);
            AudioPlayer.getInstance().switchToBluetooth();
        } else {
            binding.playTypeButton.setImageResource(R.drawable.ai_ic_play_speaker);
            AudioPlayer.getInstance().switchToSpeaker();
        }
    }

    // ======================== 弹窗 ========================

    /**
     * 显示清空消息确认对话框
     */
    private void showClearHistoryDialog() {
        // A prompt that is already showing makes this a no-op.
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_delete_confirm_tip));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Clears the list in the view model. The list observer then shows the empty view.
                viewModel.clearChatList();
                ToastUtil.show(VoiceTranslationActivity.this, getString(R.string.ysai_delete_success));
            }

            @Override
            public void onCancel() {

            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 显示语言选择弹窗
     *
     * @param side 选择的是源语言还是目标语言
     */
    private void showLanguagePicker(LangSide side) {
        // A new dialog instance is built on every open.
        LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();

        List<LanguageEntry> listFromNet = LanguageHelper.getSupportedLanguages();
        // 标记当前选中的语言
        String selectCode;
        if (side == LangSide.SRC) {
            selectCode = srcLang;
        } else {
            selectCode = targetLang;
        }
        // Marks exactly the entries whose code equals the current code for the chosen side. With
        // no match, nothing is marked.
        for (LanguageEntry languageInfo : listFromNet) {
            languageInfo.setSelected(languageInfo.getCode().equals(selectCode));
        }
        dialog.setLanguages(listFromNet);

        // The side is captured here, so the selection always updates the side that opened the
        // picker.
        dialog.setListener(lang -> {
            setLanguage(side, lang.getCode());
        });
        dialog.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    /**
     * 显示录音中退出确认弹窗
     */
    private void showRecordTipDialog() {
        // Opened from the back callback only while the view model reports an active talk.
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_record_tip));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirming leaves the screen. onStop then runs stopAll on the view model.
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 显示超过限额提示弹窗
     */
    private void showUsageExceededDialog() {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitle(getString(R.string.ysai_usage_exceeded_title));
        tipDialog.setContent(getString(R.string.ysai_usage_exceeded_msg));
        // The confirm button text is set only in this prompt.
        tipDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirming navigates to the recharge screen and keeps this screen open.
                RechargeNavigator.openRecharge(VoiceTranslationActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    // ======================== 工具 ========================

    /**
     * 返回键回调，处理录音中的提示弹窗
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        // Registered in initListener. viewModel is read only when back is pressed, so initData
        // must have run by then.
        @Override
        public void handleOnBackPressed() {
            // While a talk is active, the confirmation prompt replaces an immediate finish.
            // Otherwise back closes the screen.
            if (viewModel.isTalking()) {
                showRecordTipDialog();
            } else {
                finish();
            }
        }
    };
}
