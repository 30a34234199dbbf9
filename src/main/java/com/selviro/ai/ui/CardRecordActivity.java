/*
 * Runs a recording screen: a view model owns the recording, and the activity observes its LiveData
 * streams to animate the wave view, swap the start and pause icons, show the elapsed time and
 * toggle a loading dialog while saving. Buttons start, pause, resume or finish through the view
 * model, and starting or resuming is refused while the view model reports a call. Finishing pauses
 * the recording and asks for a name, then saveRecord opens the summary screen for the id the view
 * model returns. The discarded and nameConfirmed flags track how the user left, so that onDestroy
 * and the END state do not save a recording that was thrown away or already saved with a name.
 */
package com.selviro.ai.ui;

import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.ActivityCardRecordBinding;
import unnamed.Logger;
import unnamed.CardRecordViewModel;
import unnamed.ClickAction;
import unnamed.InputDialogFragment;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.LoadingDialogFragment;
import unnamed.PrefsCache;
import unnamed.ResUtils;
import unnamed.StringUtils;
import unnamed.TimeFormat;
import unnamed.TipDialog;
import unnamed.ToastUtil;

public class CardRecordActivity extends BaseActivity<ActivityCardRecordBinding> {

    /**
     * Used as the log tag and as the fragment tag for every dialog this screen shows.
     */
    public static final String TAG = "CardRecordActivity";

    /**
     * Set in initData; most listeners and lifecycle callbacks check it for null, and the back
     * handler simply finishes while it is still null.
     */
    public CardRecordViewModel viewModel;

    /**
     * Each dialog is created once and reused, and each show method returns early while its dialog
     * is already added, so repeated taps never stack copies; tipDialog serves both the stop
     * confirmation and the in-call tip.
     */
    public final TipDialog tipDialog = new TipDialog();
    public final InputDialogFragment nameDialog = new InputDialogFragment();
    public final LanguageSelectDialog languageDialog = LanguageSelectDialog.newInstance();
    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();

    /**
     * Set when the user leaves by discarding, through back with nothing running or by confirming
     * the stop dialog; the END observer and onDestroy skip saving when it is true.
     */
    public boolean discarded = false;
    /**
     * Set when a name is confirmed and cleared again if the save reports failure, so onDestroy
     * then falls back to saving the recording without a name.
     */
    public boolean nameConfirmed = false;
    /**
     * Language code read from and written to the "cr_lang" preference and passed to the view
     * model.
     */
    public String language;

    /**
     * Enabled from construction, so the system back gesture always comes here rather than
     * finishing the activity directly.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (viewModel == null) {
                finish();
                return;
            }

            // While recording or paused, back asks for confirmation; otherwise discarded is set
            // before discardRecord so the END and onDestroy paths do not save the record.
            if (viewModel.isStarted() || viewModel.isPaused()) {
                showStopDialog();
            } else {
                discarded = true;
                viewModel.discardRecord();
                finish();
            }
        }
    };

    @Override
    public ActivityCardRecordBinding getViewBinding() {
        return ActivityCardRecordBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        viewModel = new ViewModelProvider(this).get(CardRecordViewModel.class);

        // 初始化语言
        language = PrefsCache.getInstance().getString("cr_lang", LanguageHelper.getDefaultLanguage());
        updateLanguageLabel();
        viewModel.setLanguage(language);

        // 观察录音开始状态
        viewModel.getStartedLiveData().observe(this, started -> {
            // The language label is hidden while a recording is started, matching the click
            // handler that ignores taps on it during that time.
            if (started) {
                binding.waveView.startWave();
                binding.tvLanguage.setVisibility(View.INVISIBLE);
            } else {
                binding.waveView.stopWave();
                binding.tvLanguage.setVisibility(View.VISIBLE);
            }
        });
        // 观察暂停状态
        viewModel.getPausedLiveData().observe(this, paused -> {
            if (paused) {
                binding.waveView.pauseWave();
            } else {
                // On unpause the wave resumes only if the recording is still started; otherwise
                // the wave stays as the started observer left it.
                if (viewModel.isStarted()) {
                    binding.waveView.resumeWave();
                }
            }
        });
        // 观察录音时长
        viewModel.getDurationLiveData().observe(this, duration -> {
            if (duration != null) {
                binding.tvDuration.setText(TimeFormat.formatDuration(duration));
            }
        });
        // 观察PCM数据
        viewModel.getPcmLiveData().observe(this, data -> {
            // Non-empty PCM chunks feed the wave and a null chunk while paused freezes it; an
            // empty array, or null while not paused, changes nothing.
            if (data != null && data.length > 0) {
                binding.waveView.addWaveData(data, data.length);
            } else if (data == null && viewModel.isPaused()) {
                binding.waveView.holdWave();
            }
        });
        // 观察录音状态
        viewModel.getRecordStateLiveData().observe(this, state -> {
            Logger.d(TAG, "Record state changed: " + state);
            if (state != null) {
                switch (state) {
                    case IDLE:
                        showIdleState();
                        break;
                    case RECORDING:
                        showRecordingState();
                        break;
                    case PAUSED:
                        showPausedState();
                        break;
                    // The end of a recording saves it with an empty name unless the user discarded
                    // it.
                    case END:
                        if (!discarded) {
                            saveRecord("");
                        }
                        break;
                    // The view model asks for a language here, which opens the same picker as
                    // tapping the label.
                    case NEED_LANG:
                        // 需要选择语言
                        showLanguageDialog();
                        break;
                }
            }
        });
        // 保存状态
        viewModel.getSavingLiveData().observe(this, show -> {
            // A null value is ignored, leaving the loading dialog as it is.
            if (show != null) {
                if (show) {
                    showLoading();
                } else {
                    hideLoading();
                }
            }
        });
    }

    @Override
    public void initListener() {
        // 监听返回事件
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        binding.tvLanguage.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Tapping the language label is ignored while a recording is started or paused.
                if (viewModel != null && (viewModel.isStarted() || viewModel.isPaused())) {
                    return;
                }
                showLanguageDialog();
            }
        });
        // 返回事件
        binding.ivBack.setOnClickListener(v -> {
            // Unlike system back, this button asks for confirmation only while actively recording;
            // when paused it finishes without setting discarded, so onDestroy saves a started
            // recording that has any duration.
            if (viewModel != null && viewModel.isStarted() && !viewModel.isPaused()) {
                showStopDialog();
            } else {
                finish();
            }
        });
        // 开始录音或暂停录音点击事件
        binding.btnRecord.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel == null) return;

                // Starting and resuming are blocked with a tip while in a call, but pausing is
                // always allowed.
                boolean called = viewModel.isInCall();
                if (viewModel.isStarted()) {
                    if (viewModel.isPaused()) {
                        if (called) {
                            showCallingNotRecordTip();
                            return;
                        }
                        viewModel.resumeRecord();
                    } else {
                        viewModel.pauseRecord();
                    }
                } else {
                    if (called) {
                        showCallingNotRecordTip();
                        return;
                    }
                    viewModel.startRecord();
                }
            }
        });
        // 结束录音事件
        binding.btnFinish.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel == null) {
                    return;
                }
                long duration = viewModel.getDuration();
                // With nothing started and a duration of 0 a too-short toast is shown; a started
                // recording still proceeds even at 0.
                if (!viewModel.isStarted() && duration == 0) {
                    ToastUtil.show(CardRecordActivity.this, getString(R.string.ysai_record_too_short));
                    return;
                }
                // 暂停录音，等待保存
                if (viewModel.isStarted() && !viewModel.isPaused()) {
                    viewModel.pauseRecord();
                }
                showNameDialog();
            }
        });
    }

    @Override
    public void initView() {
        // Keeps the screen awake while this window is visible, so the device does not sleep during
        // a long recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        binding.waveView.setWaveColor(ResUtils.getColor(this, R.color.ai_primary_color));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewModel != null) {
            viewModel.onPageResume();
        }
    }

    @Override
    public void onDestroy() {
        // 检查未完成的录音，是否需要保存
        if (!discarded && !nameConfirmed) {
            if (viewModel != null && viewModel.isStarted()) {
                if (viewModel.getDuration() > 0) {
                    viewModel.saveRecord(null, null);
                } else {
                    viewModel.discardRecord();
                }
            }
        }
        super.onDestroy();
        // After the save-or-discard decision the recording is stopped and the view model's
        // resources released, whichever path was taken.
        if (viewModel != null) {
            viewModel.stopRecord();
            viewModel.release();
            viewModel.cleanUp();
        }
    }

    /**
     * 显示停止对话框
     */
    private void showStopDialog() {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_record_tip));
        tipDialog.setOnActionListener(new TipDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                // Confirming marks the record discarded, discards it, stops recording and closes
                // the screen; cancelling leaves the recording running or paused.
                discarded = true;
                if (viewModel != null) {
                    viewModel.discardRecord();
                    viewModel.stopRecord();
                }
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 显示名称对话框
     */
    private void showNameDialog() {
        if (nameDialog.isAdded()) {
            return;
        }
        nameDialog.setTitle(getString(R.string.ysai_record_name));
        nameDialog.setHintText(getString(R.string.ysai_please_input_record_name));
        nameDialog.setOnDialogClickListener(new InputDialogFragment.OnDialogClickListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm(String name) {
                // Set before saving so that the finish on success does not make onDestroy save the
                // same recording again.
                nameConfirmed = true;
                saveRecord(name);
            }
        });
        nameDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 保存并查看概要
     */
    private void saveRecord(final String name) {
        // The callback receives the new id: null or -1 clears nameConfirmed, shows a toast and
        // keeps the screen open; any other id, for example 42, opens RecordSummaryActivity for 42
        // and finishes.
        if (viewModel == null) return;
        viewModel.saveRecord(name, id -> {
            Logger.d(TAG, "saveRecord id: " + id);
            if (id == null || id == -1) {
                nameConfirmed = false;
                ToastUtil.show(CardRecordActivity.this, "保存录音失败");
            } else {
                RecordSummaryActivity.start(CardRecordActivity.this, id);
                finish();
            }
        });
    }

    /**
     * 显示加载框
     */
    private void showLoading() {
        if (loadingDialog.isAdded()) {
            return;
        }
        // Not cancelable, so the user cannot dismiss it while a save is running.
        loadingDialog.setCancelable(false);
        loadingDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 隐藏加载框
     */
    private void hideLoading() {
        if (!loadingDialog.isAdded()) {
            return;
        }
        loadingDialog.dismiss();
    }

    /**
     * 显示通话中无法录音提示
     */
    public final void showCallingNotRecordTip() {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_calling_not_record_tip));
        // The in-call tip hides the cancel button and offers only confirm.
        tipDialog.setCancelVisible(false);
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 显示待录音
     */
    private void showIdleState() {
        binding.startIcon.setVisibility(View.VISIBLE);
        binding.pauseIcon.setVisibility(View.INVISIBLE);
        // Idle resets the duration text to 00:00.
        binding.tvDuration.setText("00:00");
    }

    /**
     * 显示录音中
     */
    private void showRecordingState() {
        binding.startIcon.setVisibility(View.INVISIBLE);
        binding.pauseIcon.setVisibility(View.VISIBLE);
    }

    /**
     * 显示已暂停
     */
    public final void showPausedState() {
        binding.startIcon.setVisibility(View.VISIBLE);
        binding.pauseIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示语言选择器
     */
    private void showLanguageDialog() {
        List<LanguageEntry> languages = LanguageHelper.getLanguageList();
        // Marks as selected the entry whose code StringUtils.isSame matches with the current
        // language.
        for (LanguageEntry info : languages) {
            info.setSelected(StringUtils.isSame(info.getCode(), language));
        }
        showLanguageList(languages, new LanguageSelectDialog.OnLanguageSelectedListener() {
            @Override
            public void onLanguageSelected(LanguageEntry languageSelected) {
                // A pick is ignored without a view model; otherwise it is stored under "cr_lang",
                // shown in the label and passed to the view model.
                if (viewModel == null) {
                    return;
                }
                language = languageSelected.getCode();
                PrefsCache.getInstance().putString("cr_lang", language);
                updateLanguageLabel();
                viewModel.setLanguage(language);
            }
        });
    }

    /**
     * 显示语言列表
     */
    public final void showLanguageList(List<LanguageEntry> languageList, LanguageSelectDialog.OnLanguageSelectedListener listener) {
        // Returns early while the dialog is already added, so the list and listener are replaced
        // only when a new dialog is shown.
        if (languageDialog.isAdded()) {
            return;
        }
        languageDialog.setLanguages(languageList);
        languageDialog.setListener(listener);
        languageDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * 更新语言标签
     */
    public final void updateLanguageLabel() {
        // The label shows the display name LanguageHelper gives for the current code.
        String languageName = LanguageHelper.getLanguageName(this, language);
        binding.tvLanguage.setText(languageName);
    }
}
