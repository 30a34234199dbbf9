/*
 * Drives one live recording screen. A RecordViewModel obtained from ViewModelProvider holds the
 * recording; this activity turns its LiveData into views and turns taps into start, pause, resume,
 * save or discard calls on it. A recording leaves through one of three exits. Naming it in the
 * name dialog saves it and opens the summary screen, and confirming the stop dialog discards it.
 * Any other destruction falls back to onDestroy. The flags saved and nameEntered record which exit
 * already ran, and startTime feeds the duration reported to Analytics on both explicit exits.
 */
package com.selviro.ai.ui;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.AiActivityRecordBinding;
import unnamed.ClickAction;
import unnamed.Analytics;
import unnamed.LoadingDialogFragment;
import unnamed.Logger;
import unnamed.InputDialogFragment;
import unnamed.RechargeNavigator;
import unnamed.RecordContentAdapter;
import unnamed.RecordViewModel;
import unnamed.TimeFormat;
import unnamed.TipDialog;
import unnamed.ToastUtil;
import unnamed.UsageChecker;

public class RecordActivity extends BaseActivity<AiActivityRecordBinding> {

    /**
     * One TipDialog instance serves the error, stop-confirm and usage-exceeded dialogs. Each
     * caller returns early while it is already added, so only one of them shows at a time.
     */
    public final TipDialog tipDialog = new TipDialog();

    public final InputDialogFragment nameDialog = new InputDialogFragment();

    public final LoadingDialogFragment loadingDialog = new LoadingDialogFragment();

    public RecordViewModel viewModel;

    public RecordContentAdapter adapter;

    /**
     * Set when the user confirms discarding in the stop dialog, so onDestroy does not act on the
     * recording a second time.
     */
    public boolean saved = false;

    public String lang;

    /**
     * Enabled from creation, so it takes every back press. While a recording is started it asks
     * for confirmation instead of leaving, the same rule the back icon follows in initListeners.
     */
    public final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (viewModel.isStarted()) {
                showStopConfirmDialog();
                return;
            }

            finish();
        }
    };

    @Override
    public AiActivityRecordBinding inflateBinding() {
        return AiActivityRecordBinding.inflate(getLayoutInflater());
    }

    /**
     * Fallback for leaving without an explicit choice. A started recording is kept (unnamed) if it
     * is long enough, otherwise discarded, and then released. A configuration change leaves it
     * running in the retained view model for the recreated screen.
     */
    @Override
    public void onDestroy() {
        // saved means the stop dialog already discarded the recording, and nameEntered means save
        // was already called, so either flag skips the fallback.
        if (!saved && !nameEntered && !isChangingConfigurations()) {
            if (null != viewModel && viewModel.isStarted()) {
                if (!viewModel.isTooShort()) {
                    viewModel.save(null, null);
                } else {
                    viewModel.discard();
                }

                // Release follows both branches, after the data has been kept or dropped.
                viewModel.release();
            }
        }

        super.onDestroy();
    }

    private void dismissLoading() {
        // Returns quietly when the loading dialog is not showing, so a false loading value that
        // arrives with no dialog up does nothing.
        if (!loadingDialog.isAdded()) {
            return;
        }

        loadingDialog.dismiss();
    }

    private void showLoading() {
        // Showing the same fragment instance while it is already added would make the
        // FragmentManager throw, so a repeated true value is ignored.
        if (loadingDialog.isAdded()) {
            return;
        }

        // Not cancelable, so back press or an outside tap cannot close it while work runs.
        loadingDialog.setCancelable(false);
        loadingDialog.show(getSupportFragmentManager(), logTag);
    }

    @SuppressWarnings("SameParameterValue")
    private void showErrorDialog(String message) {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitleText(getString(R.string.ysai_tip));

        // Emphasis is on only while the message is set and is switched off afterwards, so the
        // shared tipDialog is not left with it for the next dialog.
        tipDialog.setEmphasis(true);
        tipDialog.setMessage(message);
        tipDialog.setEmphasis(false);

        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    private void showNameDialog() {
        if (nameDialog.isAdded()) {
            return;
        }

        nameDialog.setTitle(getString(R.string.ysai_record_name));
        nameDialog.setHintText(getString(R.string.ysai_please_input_record_name));
        // The listener holds this activity and performs the save when a name is confirmed.
        // Cancelling does nothing, so the recording stays paused.
        nameDialog.setOnDialogClickListener(new RecordActivityNameListener(this));

        nameDialog.show(getSupportFragmentManager(), logTag);
    }

    public final void showPausedState() {
        binding.tvRecordMsg.setText(R.string.ysai_pause);
        binding.ivControl.setImageResource(R.drawable.ai_ic_resume);
        binding.tvControl.setText(R.string.ysai_continue);
    }

    public final void showRecordingState() {
        binding.tvRecordMsg.setText(R.string.ysai_recording_recognition);
        binding.ivControl.setImageResource(R.drawable.ai_ic_record_stop);
        binding.tvControl.setText(R.string.ysai_pause);
    }

    /**
     * Unlike showRecordingState, this also hides the empty hint and reveals the save and control
     * areas, for the first move out of idle.
     */
    public final void showStartedState() {
        binding.llNoRecord.setVisibility(View.INVISIBLE);
        binding.tvRecordMsg.setText(R.string.ysai_recording_recognition);
        binding.llSave.setVisibility(View.VISIBLE);
        binding.llControl.setVisibility(View.VISIBLE);
        binding.ivControl.setImageResource(R.drawable.ai_ic_record_stop);
        binding.tvControl.setText(R.string.ysai_pause);
    }

    /**
     * Restores the pre-recording look: save hidden, and the control button offering a fresh start.
     * Used right after a named save.
     */
    public final void showIdleState() {
        binding.tvRecordMsg.setText(R.string.ysai_click_start_record);
        binding.llSave.setVisibility(View.GONE);
        binding.llControl.setVisibility(View.VISIBLE);
        binding.ivControl.setImageResource(R.drawable.ai_ic_resume);
        binding.tvControl.setText(R.string.ysai_start);
    }

    private void showStopConfirmDialog() {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitleText(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_record_tip));
        tipDialog.setListener(new TipDialog.Listener() {
            @Override
            public void onConfirm() {
                // Marked before discarding, so the onDestroy brought on by finish below leaves the
                // recording alone.
                saved = true;

                // Elapsed whole seconds since startTime; for example, 125,400 ms gives 125 by
                // integer division.
                Analytics.getInstance().reportRecordDuration((System.currentTimeMillis() - startTime) / 1000L);

                if (null != viewModel) {
                    viewModel.discard();
                    viewModel.release();
                }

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

        tipDialog.setTitleText(getString(R.string.ysai_usage_exceeded_title));
        tipDialog.setMessage(getString(R.string.ysai_usage_exceeded_msg));
        tipDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        tipDialog.setListener(new TipDialog.Listener() {
            @Override
            public void onConfirm() {
                // Confirm only navigates to recharge. This screen stays open and the recording is
                // untouched.
                RechargeNavigator.openRecharge(RecordActivity.this);
            }

            @Override
            public void onCancel() {

            }
        });
        tipDialog.show(getSupportFragmentManager(), logTag);
    }

    @Override
    public void initViews() {
        // Keeps the display on while this window is visible, so the device does not sleep in the
        // middle of a recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 设置RecyclerView适配器和布局
        adapter = new RecordContentAdapter();
        binding.rvContent.setLayoutManager(new LinearLayoutManager(this));
        binding.rvContent.setAdapter(adapter);
        binding.rvContent.setHasFixedSize(true);
        // No item animator, so the frequent content updates redraw rows without change animations.
        binding.rvContent.setItemAnimator(null);
    }

    @Override
    public void initListeners() {
        // 录音中按返回键需先确认
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        binding.ivBack.setOnClickListener(v -> {
            if (viewModel.isStarted()) {
                showStopConfirmDialog();
                return;
            }

            finish();
        });

        binding.ivControl.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Every tap first passes the usage check, and only onAllowed touches the
                // recording. There it acts as a three-way toggle: not started starts with lang,
                // started and paused resumes, and started and running pauses. The matching state
                // method then updates the views.
                viewModel.checkUsage(8, new UsageChecker.Callback() {
                    @Override
                    public void onAllowed() {
                        if (viewModel.isStarted()) {
                            if (viewModel.isPaused()) {
                                viewModel.resume();

                                showRecordingState();
                            } else {
                                viewModel.pause();

                                showPausedState();
                            }
                        } else {
                            // 开始录音
                            viewModel.start(lang);

                            // Set only on the first start, so pauses and resumes do not reset the
                            // duration later reported to Analytics.
                            startTime = System.currentTimeMillis();

                            showStartedState();
                        }
                    }

                    @Override
                    public void onExceeded() {
                        showUsageExceededDialog();
                    }
                });
            }
        });

        binding.llSave.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Too-short recordings are refused with an error. Otherwise the recording is
                // paused, so audio stops while the name dialog is up, and a cancelled dialog
                // leaves it paused.
                if (viewModel.isTooShort()) {
                    showErrorDialog(getString(R.string.ysai_record_too_short));
                    return;
                }

                // 暂停录音
                viewModel.pause();

                showPausedState();

                showNameDialog();
            }
        });
    }

    @Override
    public void initViewModel() {
        // Language code placed by RecordListActivity.openRecordActivity. It is stored and passed
        // to start on the first allowed control tap.
        String tmpLang = getIntent().getStringExtra("lang");

        Logger.i(logTag, "lang:" + tmpLang);

        lang = tmpLang;

        // Scoped to this activity through ViewModelProvider, so the same instance, and any
        // recording inside it, survives recreation on a configuration change.
        viewModel = new ViewModelProvider(this).get(RecordViewModel.class);

        viewModel.setActive(true);

        // A recording that went on through a configuration change shows as started again.
        if (viewModel.isStarted()) {
            // The restored start time keeps the reported duration counting from the original start
            // rather than from recreation.
            startTime = viewModel.getStartTime();
            showStartedState();
            if (viewModel.isPaused()) showPausedState();
        }

        viewModel.getContentList().observe(this, dataList -> {
            // 更新RecyclerView数据
            if (dataList == null || dataList.isEmpty()) {
                binding.rvContent.setVisibility(View.INVISIBLE);
                binding.llNoRecord.setVisibility(View.VISIBLE);
            } else {
                binding.rvContent.setVisibility(View.VISIBLE);
                binding.llNoRecord.setVisibility(View.INVISIBLE);
            }

            adapter.setData(dataList);

            // Scrolls to the end only when dataList is non-null and the user is not touching rvContent.
            if (null != dataList && !binding.rvContent.isTouching()) {
                binding.rvContent.smoothScrollToPosition(dataList.size());
            }
        });

        viewModel.getDuration().observe(this, duration -> {
            Logger.d(logTag, "duration:" + duration);
            binding.tvRecordTime.setText(TimeFormat.formatDuration(duration));
        });

        viewModel.getVolume().observe(this, v -> {
            // 根据音量显示音量等级图标
            if (viewModel.isPaused()) {
                // A paused recording always shows the silent icon, whatever volume arrives.
                binding.ivVoiceLevel.setImageResource(R.drawable.image_voice_level_0);
            } else {
                // Thresholds: below 50 gives level 0, 50 to 59 level 1, 60 to 69 level 2, and 70
                // and up level 3. A value of 65 shows level 2.
                if (v < 50) {
                    binding.ivVoiceLevel.setImageResource(R.drawable.image_voice_level_0);
                } else if (v < 60) {
                    binding.ivVoiceLevel.setImageResource(R.drawable.image_voice_level_1);
                } else if (v < 70) {
                    binding.ivVoiceLevel.setImageResource(R.drawable.image_voice_level_2);
                } else {
                    binding.ivVoiceLevel.setImageResource(R.drawable.image_voice_level_3);
                }
            }
        });

        viewModel.getError().observe(this, msg -> {
            // 错误处理
            ToastUtil.show(this, msg.toString());
        });

        // A null value leaves the loading dialog as it is; true shows it and false dismisses it.
        viewModel.getLoading().observe(this, toSummary -> {
            // 显示或关闭加载框
            if (null != toSummary) {
                if (toSummary) {
                    showLoading();
                } else {
                    dismissLoading();
                }
            }
        });
    }

    /**
     * Set once a name is confirmed, so onDestroy then leaves the already saved recording alone.
     */
    public boolean nameEntered = false;

    /**
     * Wall-clock milliseconds of the first start, or the value restored from the view model, used
     * as the basis of the seconds reported to Analytics.
     */
    public long startTime;

    /**
     * Opens the summary screen with the record id under the extra key id, the same key
     * RecordListActivity.openSummary uses.
     */
    public final void startSummaryActivity(long recordId) {
        // 启动总结页面
        Intent intent = new Intent(this, RecordSummaryActivity.class);
        intent.putExtra("id", recordId);
        startActivity(intent);
    }

    /**
     * Static class with an explicit activity reference, handed to the name dialog by
     * showNameDialog.
     */
    public static class RecordActivityNameListener implements InputDialogFragment.OnDialogClickListener {

        final RecordActivity activity;

        public RecordActivityNameListener(RecordActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onConfirm(String text) {
            // Set before save, so a later onDestroy does not save the recording a second time.
            activity.nameEntered = true;

            // When save hands back the new record id, the callback opens that record's summary and
            // closes this screen.
            activity.viewModel.save(text, aLong -> {
                Logger.d(activity.logTag, "数据已保存 id = " + aLong);

                activity.startSummaryActivity(aLong);
                activity.finish();
            });

            Analytics.getInstance().reportRecordDuration((System.currentTimeMillis() - activity.startTime) / 1000L);

            // Release and the idle state follow the save call directly, without waiting for the id
            // callback.
            activity.viewModel.release();

            activity.showIdleState();
        }

        @Override
        public void onCancel() {

        }

    }

}
