/*
 * Runs a two-language conversation screen. The talk button starts or stops speech recognition
 * through TalkViewModel. Observers of that model's chat list, recording flag and toast messages
 * refresh the list, swap the idle and recording layouts, and log how long each recording lasted.
 * The source and output language codes live in fields: they are loaded from PrefsCache under
 * "ft_lang_in"/"ft_lang_out" and written back after every change. One ConfirmDialog is reused for
 * the clear, leave-while-recording and usage-exceeded prompts. SessionManager plays translations
 * and is stopped before recording, on stop clicks and on destroy.
 */
package com.selviro.ai.ui;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.Analytics;
import unnamed.ActivityTalkBinding;
import unnamed.AppSettings;
import unnamed.ChatAdapter;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.Constants;
import unnamed.LangSide;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.LoadingDialogFragment;
import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.RechargeNavigator;
import unnamed.PrefsCache;
import unnamed.SessionManager;
import unnamed.StringUtils;
import unnamed.TalkCallback;
import unnamed.TalkViewModel;
import unnamed.ToastUtil;

public class FreeTalkActivity extends BaseActivity<ActivityTalkBinding> {

    /**
     * Shown while a recording session starts. showProgress gives it a 10-second timeout, and the
     * recording-state observer dismisses it on any state change, whether recording started or
     * stopped.
     */
    public final LoadingDialogFragment progressDialog = new LoadingDialogFragment();
    /**
     * Shared by three prompts. Each show method returns early if this dialog is already added, so
     * a prompt on screen is never overwritten; otherwise it replaces the title, message and
     * callback.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    /**
     * Created in initData. Its isRecording() gates both back paths and decides whether the talk
     * button starts or stops recognition.
     */
    public TalkViewModel talkViewModel;
    public ChatAdapter chatAdapter;

    // Last position the list was scrolled to
    public int lastScrollPosition;


    // ==================================================
    // BACK HANDLING
    // ==================================================

    public final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(true) {
                // Registered with the back dispatcher in initListener, so system back behaves like
                // ivBack: while recording it asks for confirmation instead of closing.
                @Override
                public void handleOnBackPressed() {

                    if (talkViewModel.isRecording()) {
                        showRecordTip();
                        return;
                    }

                    finish();
                }
            };

    /**
     * These defaults hold only until loadLanguages in initData replaces them with the stored
     * codes.
     */
    public String srcLang = LanguageHelper.getDefaultLanguage();
    public String outLang = LanguageHelper.getFallbackLanguage();

    // Recording state tracking
    public boolean savedAutoPlay;
    /**
     * Stays zero until the first recording starts, and the stop branch skips duration logging
     * while it is still zero.
     */
    public long recordStartTime = 0;

    // ==================================================
    // LIFECYCLE
    // ==================================================


    @Override
    public ActivityTalkBinding createViewBinding() {
        return ActivityTalkBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {

        Analytics.getInstance().onFreeTalkEnter();

        loadLanguages();

        talkViewModel =
                new ViewModelProvider(this)
                        .get(TalkViewModel.class);

        // ===== Message list observer =====
        talkViewModel.getChatList().observe(this, items -> {

            // A null or empty list shows the empty view. INVISIBLE hides it but keeps its layout
            // space.
            if (items != null && !items.isEmpty()) {
                binding.emptyView.setVisibility(View.INVISIBLE);
            } else {
                binding.emptyView.setVisibility(View.VISIBLE);
            }

            chatAdapter.setData(items);

            // Scrolling is not done inline but posted 100 ms later through the shared
            // MainThreadHandler, so scrollToLatest reads the adapter's item count at that later
            // time.
            MainThreadHandler.getInstance()
                    .postDelayed(scrollRunnable, 100);
        });

        // ===== PCM observer (no-op) =====
        talkViewModel.getPcmData().observe(this, pcm -> {
        });

        // ===== ASR state observer =====
        talkViewModel.getRecordingState().observe(this, isRecording -> {

            // Any state change closes the progress dialog that the talk button opened before
            // startAsr.
            dismissProgress();

            if (isRecording) {
                showRecordingState();
                Analytics.getInstance().onRecordStart();

                // Remember when recording started
                recordStartTime = System.currentTimeMillis();
            } else {
                showIdleState();
                // Record speaking statistics
                if (recordStartTime != 0) {
                    // Duration is in whole seconds, truncated by integer division: a recording of
                    // 2,900 ms logs 2.
                    long duration = (System.currentTimeMillis() - recordStartTime) / 1000;
                    Analytics.getInstance().onRecordDuration(duration);
                }
            }

        });

        // ===== Toast event observer =====
        talkViewModel.getToastMessage().observe(this, msg -> ToastUtil.show(this, msg.toString()));

        talkViewModel.initialize();

        // Save the SCO recording setting so it can be restored on destroy
        savedAutoPlay = AppSettings.getInstance().isEnableBluetoothScoRecording();

        // Force SCO recording on devices of type M
        if (AppSettings.getInstance().getDeviceType() == Constants.M) {
            // This overwrites the app-wide setting, not just this screen's, which is why onDestroy
            // writes savedAutoPlay back.
            AppSettings.getInstance().setEnableBluetoothScoRecording(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initListener() {

        getOnBackPressedDispatcher()
                .addCallback(this, backCallback);

        // ===== Back button =====
        binding.ivBack.setOnClickListener(view -> {

            if (talkViewModel.isRecording()) {
                showRecordTip();
            } else {
                finish();
            }
        });

        // ===== Press-to-talk button =====
        binding.ivTalk.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Identical codes are rejected first. Otherwise the pair must pass both
                // isPairAllowed checks, against "cn_tibetan"/"cn" and "cn_uyghur"/"cn"; if either
                // check fails, the only-Chinese tip is shown instead.
                if (StringUtils.isSame(srcLang, outLang)) {
                    ToastUtil.show(FreeTalkActivity.this, getString(R.string.ysai_language_same_tip));
                } else if (StringUtils.isPairAllowed(srcLang, outLang, "cn_tibetan", "cn") &&
                        StringUtils.isPairAllowed(srcLang, outLang, "cn_uyghur", "cn")
                ) {
                    // The usage check answers through the callback. onAvailable toggles recording
                    // based on the recording flag at the time of the answer, not at the time of
                    // the click; onUsageExceeded shows the recharge prompt.
                    talkViewModel.checkUsage(1, new TalkCallback.TalkCallbackItem() {
                        @Override
                        public void onAllowed() {
                            if (!talkViewModel.isRecording()) {
                                showProgress();
                                // Playback is stopped before recording starts. The progress dialog
                                // stays up until the recording-state observer fires.
                                SessionManager.getInstance().stop();
                                startAsr();
                            } else {
                                stopAsr();
                            }
                        }

                        @Override
                        public void onUsageExceeded() {
                            showUsageExceeded();
                        }
                    });
                } else {
                    ToastUtil.show(FreeTalkActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                }
            }
        });

        // ===== Swap languages =====
        binding.ivSwap.setOnClickListener(view -> swapLanguages());

        // ===== Language selection =====
        binding.layoutSrcLang.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguageSelector(LangSide.SRC);
            }
        });

        binding.layoutOutLang.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguageSelector(LangSide.OUT);
            }
        });

        // ===== Clear conversation =====
        binding.ivClear.setOnClickListener(view -> showClearDialog());

        // Stop stops whatever SessionManager is playing, not only this item's audio.
        chatAdapter.setListener(new ChatAdapter.ChatItemListener() {
            @Override
            public void onStopClick(ChatListItem item) {
                SessionManager.getInstance().stop();
            }

            @Override
            public void onPlayClick(ChatListItem item) {

                // A play click is ignored while any session is already playing.
                if (SessionManager.getInstance().isSpeaking()) return;

                // A new listener is added for each play and removes itself in onComplete, so
                // listeners from finished plays don't pile up. It marks this item's id as playing
                // on start and clears that mark on completion.
                SessionManager.getInstance().addListener(new SessionManager.SessionListener() {

                    @Override
                    public void onStart(String sessionId) {
                        talkViewModel.setPlaying(item.getId(), true);
                    }

                    @Override
                    public void onComplete(String sessionId) {
                        SessionManager.getInstance().removeListener(this);
                        talkViewModel.setPlaying(item.getId(), false);
                    }
                });

                // Plays the item's translated text in its translation language, tagged with
                // logTag.
                SessionManager.getInstance().speak(
                        logTag,
                        item.getTrans(),
                        item.getTransLang()
                );
            }
        });
    }

    @Override
    public void initView() {
        // Keeps the screen on for as long as this activity's window exists.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Adapter
        chatAdapter = new ChatAdapter();
        binding.rvChat
                .setLayoutManager(new LinearLayoutManager(this));
        binding.rvChat
                .setAdapter(chatAdapter);
        // With no item animator, each setData refresh redraws rows without animation.
        binding.rvChat.setItemAnimator(null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stops playback so audio doesn't outlive the screen, then restores the SCO setting from
        // the value read in initData.
        SessionManager.getInstance().stop();

        // Restore previous audio routing setting
        AppSettings.getInstance().setEnableBluetoothScoRecording(savedAutoPlay);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the foreground always stops the view model, including a recording in progress.
        talkViewModel.stop();
    }


    // ==================================================
    // UI STATE CONTROL
    // ==================================================

    public final void showIdleState() {
        // Undoes showRecordingState: hides the recording view, restores the normal talk icon, and
        // re-enables the language pickers, swap and clear at full opacity.
        binding.recordingView.setVisibility(View.GONE);
        binding.ivTalk.setImageResource(R.drawable.ai_ic_talk_normal);
        binding.layoutLanguages.setAlpha(1f);
        binding.layoutSrcLang.setEnabled(true);
        binding.layoutOutLang.setEnabled(true);
        binding.ivSwap.setEnabled(true);
        binding.ivClear.setAlpha(1f);
        binding.ivClear.setEnabled(true);
    }

    public final void showRecordingState() {
        binding.recordingView.setVisibility(View.VISIBLE);
        binding.ivTalk.setImageResource(R.drawable.ai_ic_talk_pressed);
        // While recording, the language pickers, swap and clear are disabled and dimmed to 0.35
        // alpha, so the languages and the list can't be changed mid-session.
        binding.layoutLanguages.setAlpha(0.35f);
        binding.layoutSrcLang.setEnabled(false);
        binding.layoutOutLang.setEnabled(false);
        binding.ivSwap.setEnabled(false);
        binding.ivClear.setAlpha(0.35f);
        binding.ivClear.setEnabled(false);
    }

    // ==================================================
    // SCROLL HANDLING
    // ==================================================

    public final Runnable scrollRunnable = this::scrollToLatest;

    private void scrollToLatest() {

        runOnUiThread(() -> {

            // Returns when binding is null, since the delayed post may run after the views are
            // released.
            if (binding == null) return;

            // With 5 items lastIndex is 4, so it scrolls to row 4 and stores 4; a later update
            // that still has 5 items returns without scrolling.
            int lastIndex = chatAdapter.getItemCount() - 1;

            if (lastScrollPosition == lastIndex) return;

            lastScrollPosition = lastIndex;
            binding.rvChat.scrollToPosition(lastIndex);
        });
    }

    // ==================================================
    // LANGUAGE HANDLING
    // ==================================================

    private void loadLanguages() {
        // Stored codes win; the LanguageHelper defaults apply only when a key is absent.
        srcLang = PrefsCache.getInstance().getString("ft_lang_in", LanguageHelper.getDefaultLanguage());
        outLang = PrefsCache.getInstance().getString("ft_lang_out", LanguageHelper.getFallbackLanguage());

        binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, outLang));
    }

    private void saveLanguages() {
        PrefsCache.getInstance().putString("ft_lang_in", srcLang);
        PrefsCache.getInstance().putString("ft_lang_out", outLang);
    }

    /**
     * Updates one side and persists both codes. It doesn't check that the two sides differ; the
     * talk button enforces that before recording.
     */
    private void applyLanguage(LangSide side, String newCode) {
        if (side == LangSide.SRC) {
            srcLang = newCode;
            binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        } else {
            outLang = newCode;
            binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, outLang));
        }
        saveLanguages();
    }

    /**
     * Both stored keys change together before the labels are refreshed, so the stored pair always
     * matches the fields.
     */
    private void swapLanguages() {
        String temp = srcLang;
        srcLang = outLang;
        outLang = temp;
        saveLanguages();
        binding.tvSrcLang
                .setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvOutLang
                .setText(LanguageHelper.getLanguageName(this, outLang));
    }

    private void showLanguageSelector(LangSide side) {

        LanguageSelectDialog dialog =
                LanguageSelectDialog.newInstance();

        List<LanguageEntry> languageList =
                LanguageHelper.getAvailableLanguages();

        String currentLang = (side == LangSide.SRC) ? srcLang : outLang;

        // Sets the selected flag on every entry, so only entries whose code equals the current
        // side's code end up selected, and any flags left from an earlier opening are cleared.
        for (LanguageEntry language : languageList) {
            language.setSelected(language.getCode().equals(currentLang));
        }

        dialog.setLanguages(languageList);

        // The choice is applied to the side captured when this dialog was opened.
        dialog.setListener(language ->
                applyLanguage(side, language.getCode()));

        dialog.show(getSupportFragmentManager(),
                "LanguageSelectorBottomSheet");
    }

    // ==================================================
    // DIALOGS
    // ==================================================

    private void showProgress() {
        // Returns if already added. showNow commits the fragment at once, so a quick second tap
        // sees isAdded and returns early.
        if (progressDialog.isAdded()) return;
        progressDialog.setTimeout(10 * 1000);
        runOnUiThread(() -> progressDialog.showNow(getSupportFragmentManager(), logTag));
    }

    private void showClearDialog() {

        // Returns if any of the three prompts is already showing.
        if (confirmDialog.isAdded()) return;

        confirmDialog.setTitleText(getString(R.string.ysai_tip));

        confirmDialog.setMessageText(getString(R.string.ysai_delete_confirm_tip));

        confirmDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Clearing goes through the view model; the chat-list observer then shows the
                // empty view.
                talkViewModel.clearChat();

                ToastUtil.show(FreeTalkActivity.this, getString(R.string.ysai_delete_success));
            }

            @Override
            public void onCancel() {
            }
        });

        confirmDialog.show(getSupportFragmentManager(), logTag);
    }

    // ==================================================
    // ASR CONTROL
    // ==================================================

    private void startAsr() {
        Logger.d(logTag, "startASR");
        talkViewModel.startAsr(logTag, srcLang, outLang);
    }

    private void stopAsr() {
        Logger.d(logTag, "stopASR");
        talkViewModel.stopAsr();
    }

    private void dismissProgress() {
        // This runs on every recording-state change, whether or not the dialog is showing.
        // Exceptions from dismiss are caught, and only their message is logged.
        runOnUiThread(() -> {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                Logger.e(logTag, ex.getMessage());
            }
        });
    }

    private void showRecordTip() {

        // Confirming leaves the screen even mid-recording; onStop then stops the view model and
        // onDestroy stops playback.
        if (confirmDialog.isAdded()) return;

        confirmDialog.setTitleText(getString(R.string.ysai_tip));

        confirmDialog.setMessageText(getString(R.string.ysai_record_tip));

        confirmDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });

        confirmDialog.show(getSupportFragmentManager(), logTag);
    }

    private void showUsageExceeded() {

        if (confirmDialog.isAdded()) return;

        confirmDialog.setTitleText(getString(R.string.ysai_usage_exceeded_title));

        confirmDialog.setMessageText(getString(R.string.ysai_usage_exceeded_msg));

        confirmDialog.setConfirmText(
                getString(R.string.ysai_go_recharge)
        );

        confirmDialog.setCallback(
                new ConfirmDialog.ConfirmCallback() {

                    @Override
                    public void onConfirm() {

                        // Confirming opens the recharge screen; cancelling only closes the prompt.
                        RechargeNavigator.openRecharge(FreeTalkActivity.this);
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );

        confirmDialog.show(
                getSupportFragmentManager(),
                logTag
        );
    }
}
