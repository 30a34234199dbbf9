/*
 * Runs a call-translation screen: the user picks source and target languages, which are saved in
 * preferences, then starts and stops a session through the view model, whose LiveData
 * (transcripts, timer, speaker, mic, latency, state, loading) is mirrored into the views. Starting
 * always goes through startRecording, which checks the language pair and calls requestStart. If no
 * call is connected yet, a waiting dialog polls the connection every second and retries the start
 * once a call is up. When the state reaches STOPPED, a record-name prompt opens and
 * RecordNameListener saves or discards the session. Runnables posted to the shared
 * MainThreadHandler are removed in onDestroy.
 */
package com.selviro.ai.ui;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.R;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.service.CallTransFloatWindowService;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.AppSettings;
import unnamed.Analytics;
import unnamed.CallTranslationBinding;
import unnamed.CallTranslationViewModel;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.Constants;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.LangSide;
import unnamed.LoadingDialogFragment;
import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.Navigator;
import unnamed.RechargeNavigator;
import unnamed.InputDialogFragment;
import unnamed.PrefsCache;
import unnamed.RecordManager;
import unnamed.RecordSession;
import unnamed.StringUtils;
import unnamed.TalkCallback;
import unnamed.TimeFormat;
import unnamed.ToastUtil;
import unnamed.TranscriptAdapter;

/**
 * 通话翻译界面
 */
public class CallTranslationActivity extends BaseActivity<CallTranslationBinding> {

    /**
     * Assigned in initViewModel and read by every listener and observer here, and directly by
     * RecordNameListener.
     */
    public CallTranslationViewModel callViewModel;
    public TranscriptAdapter transcriptAdapter;

    /**
     * Defaults hold only until restoreLanguages replaces them with the stored codes.
     */
    public String sourceLang = LanguageHelper.getDefaultLanguage();
    public String targetLang = LanguageHelper.getFallbackLanguage();

    /**
     * Each dialog is a single reused instance, so every show path checks isAdded() first to avoid
     * adding the same fragment twice.
     */
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    public final ConfirmDialog tipDialog = new ConfirmDialog();
    public final InputDialogFragment recordNameDialog = new InputDialogFragment();

    /**
     * Rebuilt on each startCallWaitingDialog; callWaiting stays true while the poll loop below is
     * active.
     */
    public ConfirmDialog callWaitingDialog;
    public long callStartTime;
    public boolean callWaiting = false;
    public final Runnable callWaitingChecker = new Runnable() {
        @Override
        public void run() {
            // The loop ends once callWaiting is false, which the dialog's cancel callback and the
            // connected branch both set.
            if (!callWaiting) return;

            if (callViewModel.isConnected()) {
                callWaiting = false;

                if (callWaitingDialog != null && callWaitingDialog.isAdded()) {
                    callWaitingDialog.dismissAllowingStateLoss();
                }

                // Re-enters the full start path; requestStart's onReady now finds a connected call
                // and begins the session.
                startRecording();
            } else {
                // Reschedules itself, so while no call connects it checks once per second
                // indefinitely.
                MainThreadHandler.getInstance().postDelayed(this, 1000);
            }
        }
    };

    /**
     * Starts at 0 and only changes when the last index changes, so an update that keeps the same
     * item count does not scroll again.
     */
    public int lastScrollPosition;
    /**
     * Held in a field so the same instance can be removed before reposting and again in onDestroy.
     */
    public final Runnable scrollRunnable = this::scrollToLatestItem;

    /**
     * Does the same as backButton: while a session is running, back asks for confirmation instead
     * of closing.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (callViewModel.isRunning()) {
                showExitConfirmDialog();
            } else {
                finish();
            }
        }
    };

    /**
     * Set when the name prompt opens after a stop and cleared when a new session reaches RUNNING,
     * so repeated STOPPED emissions open only one prompt.
     */
    public boolean recordNamePending = false;

    @Override
    public CallTranslationBinding inflateBinding() {
        return CallTranslationBinding.inflate(getLayoutInflater());
    }

    @Override
    public void bindListeners() {
        // Passing the activity as lifecycle owner ties the callback's registration to this
        // activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        binding.backButton.setOnClickListener(v -> {
            if (callViewModel.isRunning()) {
                showExitConfirmDialog();
            } else {
                finish();
            }
        });

        binding.sourceLangLayout.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                openLanguagePicker(LangSide.SRC);
            }
        });

        binding.targetLangLayout.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                openLanguagePicker(LangSide.OUT);
            }
        });

        binding.windowToggle.setOnClickListener(new ClickAction(300L) {
            @Override
            public void onClick() {
                // Without overlay permission the tap only opens the system overlay settings for
                // this package; the user must tap again after granting it.
                if (!Settings.canDrawOverlays(CallTranslationActivity.this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1001);
                    return;
                }

                if (CallTransFloatWindowService.isShowing()) {
                    binding.windowToggle.setImageResource(R.drawable.ai_ic_window_show);
                    CallTransFloatWindowService.hide(CallTranslationActivity.this);
                } else {
                    binding.windowToggle.setImageResource(R.drawable.ai_ic_window_hide);
                    CallTransFloatWindowService.show(CallTranslationActivity.this);
                }

            }
        });

        binding.startButton.setOnClickListener(new ClickAction(1000L) {
            @Override
            public void onClick() {
                startRecording();
            }
        });

        binding.stopButton.setOnClickListener(new ClickAction(1000L) {
            @Override
            public void onClick() {
                stopRecording();
            }
        });

        binding.speakerButton.setOnClickListener(new ClickAction(300L) {
            @Override
            public void onClick() {
                // The value is null before the first emission; Boolean.TRUE.equals treats null as
                // off, so the first tap turns the speaker on.
                Boolean speakerOn = callViewModel.getSpeakerOn().getValue();
                callViewModel.setSpeakerOn(!Boolean.TRUE.equals(speakerOn));
            }
        });

        binding.micButton.setOnClickListener(new ClickAction(300L) {
            @Override
            public void onClick() {
                Boolean micOn = callViewModel.getMicOn().getValue();
                callViewModel.setMicOn(!Boolean.TRUE.equals(micOn));
            }
        });

        binding.infoButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                Navigator.start(CallTranslationActivity.this, CallTransInfoListActivity.class);
            }
        });
    }

    @Override
    public void initViews() {
        // The flag stays set for the activity's whole life, idle or running.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        transcriptAdapter = new TranscriptAdapter();
        binding.transcriptList.setLayoutManager(new LinearLayoutManager(this));
        binding.transcriptList.setAdapter(transcriptAdapter);
        binding.transcriptList.setHasFixedSize(true);
        // No item animator, so frequent list submissions are not animated item by item.
        binding.transcriptList.setItemAnimator(null);

        binding.headerImage.setImageResource(AppSettings.getInstance().getDeviceType() == Constants.M ? R.drawable.ai_ic_call_trans_2 : R.drawable.ai_ic_call_trans);
    }

    @Override
    public void initViewModel() {
        Analytics.getInstance().onPageStart();

        callViewModel = new ViewModelProvider(this).get(CallTranslationViewModel.class);
        // Turned off before anything else runs; starts here come only from the buttons, the record
        // action or the call-waiting poll.
        callViewModel.setAutoStartEnabled(false);

        // Must follow the view model assignment because restoreLanguages pushes the pair into it.
        restoreLanguages();
        callViewModel.getTranscripts().observe(this, items -> {
            transcriptAdapter.submitList(items);

            if (binding.transcriptList.isComputingLayout()) {
                return;
            }

            // Removing the pending scroll before posting merges updates that arrive within 100 ms
            // into a single scroll.
            MainThreadHandler.getInstance().remove(scrollRunnable);

            MainThreadHandler.getInstance().postDelayed(scrollRunnable, 100L);
        });

        callViewModel.getDuration().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long seconds) {
                binding.timerText.setText(TimeFormat.formatDuration(seconds));
            }
        });

        callViewModel.getSpeakerOn().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean on) {
                binding.speakerButton.setImageResource(on ? R.drawable.ai_ic_speaker_selected : R.drawable.ai_ic_speaker_mute);
            }
        });

        callViewModel.getMicOn().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean on) {
                binding.micButton.setSelected(!on);
            }
        });

        callViewModel.getLatency().observe(this, latency -> {
            if (latency == null) return;

            binding.latencyText.setText(latency + "ms");

            // Three colour bands: under 100 ms, 100 to 119 ms, and 120 ms or more; for example 110
            // lands in the middle band.
            if (latency < 100) {
                binding.latencyText.setTextColor(0xFF00FF00);
            } else if (latency < 120) {
                binding.latencyText.setTextColor(0xFFFFFF00);
            } else {
                binding.latencyText.setTextColor(0xFFFF0000);
            }
        });

        callViewModel.getRecordAction().observe(this, action -> {
            if (action == null) {
                return;
            }

            // Action 1 starts and 2 stops, as if the buttons were pressed; any other value is
            // ignored.
            switch (action) {
                case 1:
                    startRecording();
                    break;
                case 2:
                    stopRecording();
                    break;
            }
        });

        callViewModel.getState().observe(this, new Observer<StateInfo>() {
            @Override
            public void onChanged(StateInfo stateInfo) {
                switch (stateInfo.getState()) {
                    case IDLE:
                        showIdleUi();
                        break;
                    case STARTING:
                        showLoadingDialog();
                        break;
                    case RUNNING:
                        // A new session clears the flag so that its own stop can prompt for a name
                        // again.
                        recordNamePending = false;

                        dismissLoadingDialog();
                        showRunningUi();
                        break;
                    case START_FAILED:
                        dismissLoadingDialog();
                        break;
                    case STOPPED:
                        dismissLoadingDialog();
                        showIdleUi();
                        // 通话翻译结束后，关闭悬浮窗
                        CallTransFloatWindowService.hide(CallTranslationActivity.this);

                        // No prompt if the view model already has a save pending or a prompt is
                        // already open; the duration is then left to stopRecording.
                        if (callViewModel.hasPendingSave() || recordNamePending) {
                            break;
                        }

                        recordNamePending = true;

                        showRecordNameDialog();

                        // 埋点：通话翻译时长
                        if (callStartTime != 0L) {
                            Analytics.getInstance().onCallDuration((System.currentTimeMillis() - callStartTime) / 1000L);
                            callStartTime = 0L;
                        }
                        break;
                }
            }
        });

        callViewModel.getLoading().observe(this, loading -> {
            if (loading == null) {
                return;
            }

            if (loading) {
                showLoadingDialog();
            } else {
                dismissLoadingDialog();
            }
        });

        // Both loads are triggered only after every observer is attached.
        callViewModel.loadHistory();
        callViewModel.loadStatus();
    }

    public final void openLanguagePicker(LangSide side) {
        LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();
        List<LanguageEntry> list = LanguageHelper.getLanguageList();
        // The picker marks the entry whose code equals the current language of the chosen side; a
        // stored code missing from the list leaves nothing selected.
        String currentLang = side == LangSide.SRC ? sourceLang : targetLang;
        for (LanguageEntry entry : list) {
            entry.setSelected(entry.getCode().equals(currentLang));
        }

        dialog.setLanguages(list);
        // The side is captured, so the chosen code always goes back to the side the picker was
        // opened for.
        dialog.setListener(language -> setLanguage(side, language.getCode()));
        dialog.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    public final void startRecording() {
        // A pair with the same language on both sides is rejected with a toast before the view
        // model is contacted.
        if (StringUtils.isSame(sourceLang, targetLang)) {
            ToastUtil.show(this, getString(R.string.ysai_language_same_tip));
            return;
        }

        if (!StringUtils.isPairAllowed(sourceLang, targetLang, "cn_tibetan", "cn") ||
                !StringUtils.isPairAllowed(sourceLang, targetLang, "cn_uyghur", "cn")) {
            ToastUtil.show(this, getString(R.string.ysai_language_only_chinese_tip));
            return;
        }

        callViewModel.requestStart(9, new TalkCallback.TalkCallbackItem() {
            @Override
            public void onAllowed() {
                // With no connected call, the waiting dialog opens; its poller later calls
                // startRecording again, which repeats requestStart.
                if (!callViewModel.isConnected()) {
                    startCallWaitingDialog();
                    return;
                }

                callWaiting = false;
                // The pair is sent again right before begin, so picks made after restoreLanguages
                // take effect; setLanguage itself only saves them.
                callViewModel.setLanguagePair(sourceLang, targetLang);
                callViewModel.begin();

                // 埋点：点击通话翻译开启
                Analytics.getInstance().onCallStart();
                // A non-zero start time marks a duration that has not been reported yet; both
                // report sites zero it so each session is counted once.
                callStartTime = System.currentTimeMillis();
            }

            @Override
            public void onUsageExceeded() {
                // Shows the usage-exceeded prompt; no session is started on this path.
                showUsageExceededDialog();
            }
        });
    }

    public final void stopRecording() {
        callViewModel.stop();

        // 埋点：通话翻译时长
        if (callStartTime != 0L) {
            // Integer division truncates; for example a stop 95,500 ms after start reports 95
            // seconds.
            Analytics.getInstance().onCallDuration((System.currentTimeMillis() - callStartTime) / 1000L);
            callStartTime = 0L;
        }
    }

    public final void restoreLanguages() {
        // The keys are shared with saveLanguages; if nothing is stored, the same defaults as the
        // field initialisers apply.
        sourceLang = PrefsCache.getInstance().getString("cat_lang_in", LanguageHelper.getDefaultLanguage());
        targetLang = PrefsCache.getInstance().getString("cat_lang_out", LanguageHelper.getFallbackLanguage());

        binding.sourceLangText.setText(LanguageHelper.getLanguageName(this, sourceLang));
        binding.targetLangText.setText(LanguageHelper.getLanguageName(this, targetLang));

        callViewModel.setLanguagePair(sourceLang, targetLang);
    }

    public final void setLanguage(LangSide side, String lang) {
        if (side == LangSide.SRC) {
            sourceLang = lang;
            binding.sourceLangText.setText(LanguageHelper.getLanguageName(this, lang));
        } else {
            targetLang = lang;
            binding.targetLangText.setText(LanguageHelper.getLanguageName(this, lang));
        }

        // Both sides are written on every change, even when only one side was picked.
        saveLanguages();
    }

    public final void saveLanguages() {
        PrefsCache.getInstance().putString("cat_lang_in", sourceLang);
        PrefsCache.getInstance().putString("cat_lang_out", targetLang);
    }

    public final void showRunningUi() {
        // The running and idle layouts are exact opposites; INVISIBLE keeps each hidden view's
        // layout space, so the buttons do not shift.
        binding.startButton.setVisibility(View.INVISIBLE);
        binding.stopButton.setVisibility(View.VISIBLE);
        binding.idlePanel.setVisibility(View.INVISIBLE);
        binding.transcriptList.setVisibility(View.VISIBLE);
        binding.statusText.setText(R.string.ysai_click_stop);
    }

    public final void showIdleUi() {
        binding.startButton.setVisibility(View.VISIBLE);
        binding.stopButton.setVisibility(View.INVISIBLE);
        binding.idlePanel.setVisibility(View.VISIBLE);
        binding.transcriptList.setVisibility(View.INVISIBLE);
        binding.statusText.setText(R.string.ysai_click_start);
    }

    private void showLoadingDialog() {
        // The check makes repeated STARTING or loading emissions a no-op while the dialog is
        // already up.
        if (loadingDialog.isAdded()) {
            return;
        }

        // The dialog cannot be cancelled by the user; only dismissLoadingDialog closes it, on
        // RUNNING, START_FAILED, STOPPED or loading=false.
        loadingDialog.setCancelable(false);
        // showNow commits right away, so the next isAdded() check already sees the dialog.
        runOnUiThread(() -> loadingDialog.showNow(getSupportFragmentManager(), logTag));
    }

    public final void startCallWaitingDialog() {
        // Only one waiting dialog at a time; further onReady calls without a call do nothing while
        // it is shown.
        if (callWaitingDialog != null && callWaitingDialog.isAdded()) {
            return;
        }

        callWaitingDialog = new ConfirmDialog();
        callWaiting = true;

        callWaitingDialog.setCancelable(false);
        callWaitingDialog.setIconRes(0);
        callWaitingDialog.setCancelOnOutside(true);
        callWaitingDialog.setShowCancel(false);
        callWaitingDialog.setTitle(getString(R.string.ysai_call_translation_waiting_title));
        callWaitingDialog.setMessage(getString(R.string.ysai_call_translation_waiting_prompt));
        callWaitingDialog.setConfirmText(getString(R.string.ysai_go_to_call));

        callWaitingDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                try {
                    // ACTION_DIAL only opens the dialer without placing a call; if it fails, the
                    // error is logged and polling goes on.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.e(logTag, "Jump to dial failed: " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                // Stopping the poll here keeps a later connection from starting a session the user
                // dismissed.
                callWaiting = false;
                if (callWaitingDialog != null) {
                    callWaitingDialog.dismissAllowingStateLoss();
                }
            }
        });

        callWaitingDialog.show(getSupportFragmentManager(), logTag);

        // Any earlier chain is removed before posting, so only one poll loop runs.
        MainThreadHandler.getInstance().remove(callWaitingChecker);
        MainThreadHandler.getInstance().postDelayed(callWaitingChecker, 1000);
    }

    private void scrollToLatestItem() {
        runOnUiThread(() -> {
            // The check on binding skips the scroll if the view binding is null by the time the
            // posted task runs.
            if (binding != null) {
                // Scrolls to the last item's index; for example 8 transcripts give position 7.
                int position = transcriptAdapter.getItemCount() - 1;
                if (lastScrollPosition != position) {
                    lastScrollPosition = position;

                    binding.transcriptList.scrollToPosition(position);
                }
            }
        });
    }

    private synchronized void showRecordNameDialog() {
        // A guard besides recordNamePending: even if the flag is reset, an already shown prompt is
        // not added again.
        if (recordNameDialog.isAdded()) {
            return;
        }

        recordNameDialog.setTitle(getString(R.string.ysai_record_name));
        recordNameDialog.setHintText(getString(R.string.ysai_please_input_record_name));
        // A new listener each time; it resets the view model whether the user confirms or cancels.
        recordNameDialog.setOnDialogClickListener(new RecordNameListener(this));

        try {
            // showNow throws if the fragment manager has already saved its state; the error is
            // logged and no prompt is shown.
            recordNameDialog.showNow(getSupportFragmentManager(), logTag);
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage());
        }
    }

    private void dismissLoadingDialog() {
        runOnUiThread(() -> {
            try {
                // Exceptions, for example when the dialog is not shown, are logged and ignored.
                loadingDialog.dismiss();
            } catch (Exception e) {
                Logger.e(logTag, e.getMessage());
            }
        });
    }

    private void showExitConfirmDialog() {
        // tipDialog serves both the exit and usage-exceeded prompts, so while one is shown the
        // other is skipped.
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_record_tip));

        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirm only finishes the activity; cancel leaves everything as it was.
                finish();
            }

            @Override
            public void onCancel() {

            }
        });

        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    private void showUsageExceededDialog() {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitle(getString(R.string.ysai_usage_exceeded_title));
        tipDialog.setMessage(getString(R.string.ysai_usage_exceeded_msg));
        tipDialog.setConfirmText(getString(R.string.ysai_go_recharge));

        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirm opens the recharge screen through RechargeNavigator; the activity stays open.
                RechargeNavigator.openRecharge(CallTranslationActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });

        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The current session follows the activity's visibility, paused in onPause and resumed
        // here; with no session nothing happens.
        RecordSession session = RecordManager.getInstance().getSession();
        if (session != null) {
            session.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();


        RecordSession session = RecordManager.getInstance().getSession();
        if (session != null) {
            session.pause();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The handler is a shared singleton, so pending runnables are removed to keep them from
        // running after the activity is gone.
        MainThreadHandler.getInstance().remove(callWaitingChecker);
        MainThreadHandler.getInstance().remove(scrollRunnable);
    }
}
