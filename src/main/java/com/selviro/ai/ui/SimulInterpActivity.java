/*
 * Runs a live two-way interpretation screen: the user picks a source and a target language, taps
 * start to record, and the view model streams translated records back into a list. The two
 * language fields are loaded from PrefsCache and saved back to it, and every start passes them to
 * the view model. While a session runs, lockControls disables language changes and history, and
 * unlockControls restores them. Both end in updateRecordingText, which also reads hasRecords, set
 * by the records observer. startTime marks the first start since the last save and feeds the
 * duration reported to Analytics on stop, on error or on save.
 */
package com.selviro.ai.ui;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;
import java.util.stream.Collectors;

import unnamed.ActivitySimulInterpBinding;
import unnamed.Navigator;
import unnamed.AppSettings;
import unnamed.Analytics;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.LangSide;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.Logger;
import unnamed.RechargeNavigator;
import unnamed.PrefsCache;
import unnamed.SessionManager;
import unnamed.SimulInterpAdapter;
import unnamed.SimulInterpViewModel;
import unnamed.StringUtils;
import unnamed.TalkCallback;
import unnamed.TimeFormat;
import unnamed.ToastUtil;

public class SimulInterpActivity extends BaseActivity<ActivitySimulInterpBinding> {
    /**
     * Created in initView. The records observer calls it on every list, so it must exist before
     * the first list arrives.
     */
    public SimulInterpAdapter adapter;
    public SimulInterpViewModel viewModel;
    /**
     * These initial values are replaced by loadLanguagePrefs in initData, which uses the same
     * defaults when nothing is stored.
     */
    public String sourceLang = LanguageHelper.getDefaultLanguage();
    public String targetLang = LanguageHelper.getFallbackLanguage();
    /**
     * Mirrors the speaker icon and the view model's auto-broadcast flag. It is read from
     * AppSettings at start and flipped by the speaker button, but this class never writes it back
     * to AppSettings.
     */
    public boolean speakerOn;
    /**
     * Set only by the records observer. updateRecordingText uses it to choose between the paused
     * text and the empty-screen text.
     */
    public boolean hasRecords;
    /**
     * Milliseconds of the first start since the last save, or 0 when there is none. A new start
     * leaves a nonzero value alone, so pausing and resuming keeps one timing, and only the save
     * button resets it to 0.
     */
    public long startTime;
    /**
     * One dialog instance serves both the exit prompt and the usage-limit prompt. Each show
     * rewrites its title, message and callback.
     */
    public final ConfirmDialog tipDialog = new ConfirmDialog();

    @Override
    public void initData() {
        Analytics.getInstance().reportEnter();

        // Must run before any language is used, since it replaces the field defaults with the
        // stored pair and fills both labels.
        loadLanguagePrefs();

        speakerOn = AppSettings.getInstance().isAutoBroadcast();
        binding.ivSpeaker.setImageResource(
                speakerOn ? R.drawable.ai_ic_speaker_selected : R.drawable.ai_ic_speaker_mute
        );

        viewModel = new ViewModelProvider(this).get(SimulInterpViewModel.class);
        viewModel.setAutoBroadcast(speakerOn);

        viewModel.getRecords().observe(this, domainRecordList -> {
            // A null list counts as empty. The save button then goes invisible but keeps its
            // space, and the status text falls back to the empty-screen prompt.
            hasRecords = domainRecordList != null && !domainRecordList.isEmpty();
            if (!hasRecords) {
                binding.tvSave.setVisibility(View.INVISIBLE);
            } else {
                binding.tvSave.setVisibility(View.VISIBLE);
            }
            updateRecordingText(viewModel.isRecording());

            adapter.setItems(domainRecordList);
            // The list follows the newest record only while the user isn't scrolling, so reading
            // earlier lines isn't interrupted by incoming text.
            if (domainRecordList != null && !binding.rvContent.isTouching()) {
                binding.rvContent.smoothScrollToPosition(domainRecordList.size());
            }
        });
        viewModel.getErrorMsg().observe(this, errorMsg -> {
            ToastUtil.show(this, errorMsg.toString());
            // Integer division truncates: a start at 10_000 ms and an error at 75_500 ms report 65
            // seconds.
            if (startTime != 0) {
                Analytics.getInstance().reportDuration((System.currentTimeMillis() - startTime) / 1000);
            }

            // Only code -6 also ends the session, unlocks the controls and stops recording. Any
            // other error just shows the toast and reports the duration.
            if (errorMsg.getCode() == -6) {
                SessionManager.getInstance().stop();
                unlockControls();
                stopAsr();
            }
        });
        viewModel.getDuration().observe(this, updateTime -> {
            binding.tvTime.setText(TimeFormat.formatDuration(updateTime));
        });

        viewModel.prepare();
        viewModel.loadConfig();

        // Shows the idle text until the observer or a start replaces it.
        updateRecordingText(false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initListener() {
        // Applies the same in-session check as the back arrow, so system back also asks before
        // leaving a running session.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        binding.ivBack.setOnClickListener(v -> {
            if (viewModel.isInSession()) {
                showExitConfirmDialog();
                return;
            }
            finish();
        });

        // Language changes are refused while a session runs. The two side selectors below apply
        // the same check.
        binding.ivSwap.setOnClickListener(v -> {
            if (viewModel.isInSession()) {
                ToastUtil.show(this, getString(R.string.ysai_please_stop_record));
                return;
            }
            swapLanguages();
        });

        binding.llSrcLang.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel.isInSession()) {
                    ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_please_stop_record));
                    return;
                }
                showLanguageSelector(LangSide.SRC);
            }
        });

        binding.llOutLang.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel.isInSession()) {
                    ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_please_stop_record));
                    return;
                }
                showLanguageSelector(LangSide.OUT);
            }
        });

        binding.ivHistory.setOnClickListener(v -> {
            Navigator.start(this, SimulInterpListActivity.class);
        });

        ClickAction voiceInputClick = new ClickAction() {
            @Override
            public void onClick() {
                // A matching source and target is rejected before the language-pair check and
                // before any call to the view model.
                if (StringUtils.isSame(sourceLang, targetLang)) {
                    ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_language_same_tip));
                    return;
                }
                // Tibetan and Uyghur may only be paired with Chinese
                if (StringUtils.isPairAllowed(sourceLang, targetLang, "cn_tibetan", "cn")
                        && StringUtils.isPairAllowed(sourceLang, targetLang, "cn_uyghur", "cn")) {
                    // startTalk reports through the callback whether the tap may go ahead:
                    // onAllowed toggles recording, and onUsageExceeded offers a recharge.
                    viewModel.startTalk(4, new TalkCallback.TalkCallbackItem() {
                        @Override
                        public void onAllowed() {
                            // A tap while recording acts as stop: it reports the time since
                            // startTime, restores the controls and stops ASR. startTime is kept,
                            // so a later resume continues the same timing.
                            if (viewModel.isRecording()) {
                                if (startTime != 0) {
                                    Analytics.getInstance().reportDuration((System.currentTimeMillis() - startTime) / 1000);
                                }

                                unlockControls();
                                stopAsr();
                            } else {
                                // Before starting, any running SessionManager session is ended.
                                // Then the controls lock and ASR starts with the current language
                                // pair.
                                SessionManager.getInstance().stop();
                                lockControls();
                                if (startTime == 0) {
                                    startTime = System.currentTimeMillis();
                                }
                                startAsr();

                                Analytics.getInstance().reportStart();
                            }
                        }

                        @Override
                        public void onUsageExceeded() {
                            showUsageExceededDialog();
                        }
                    });
                } else {
                    // Reached when either of the two language-pair checks fails.
                    ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                }
            }
        };

        // The start icon and the recording indicator share one handler, so tapping either one
        // toggles recording.
        binding.ivStart.setOnClickListener(voiceInputClick);
        binding.ivRecording.setOnClickListener(voiceInputClick);

        binding.tvSave.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Saving ends everything in order: report the duration, end the session, stop
                // recording if active, save the records, then reset startTime so the next start
                // begins a fresh timing.
                if (startTime != 0) {
                    Analytics.getInstance().reportDuration((System.currentTimeMillis() - startTime) / 1000);
                }
                SessionManager.getInstance().stop();

                if (viewModel.isRecording()) {
                    unlockControls();
                    stopAsr();
                }

                viewModel.saveRecords();
                ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_saved));
                startTime = 0;
            }
        });

        binding.ivSpeaker.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                speakerOn = !speakerOn;
                binding.ivSpeaker.setImageResource(
                        speakerOn
                                ? R.drawable.ai_ic_speaker_selected
                                : R.drawable.ai_ic_speaker_mute
                );
                viewModel.setAutoBroadcast(speakerOn);

                if (speakerOn) {
                    ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_automatic_broadcast_on));
                } else {
                    // Turning broadcast off also ends the SessionManager session. Turning it on
                    // only updates the flag and shows a toast.
                    SessionManager.getInstance().stop();
                    ToastUtil.show(SimulInterpActivity.this, getString(R.string.ysai_automatic_broadcast_off));
                }
            }
        });
    }

    @Override
    public void initView() {
        // Keeps the display from sleeping while this window is shown, which matters during long
        // interpretation.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        adapter = new SimulInterpAdapter();
        binding.rvContent.setLayoutManager(new LinearLayoutManager(this));
        binding.rvContent.setAdapter(adapter);
        // With no item animator, the frequent list updates don't animate on every new record.
        binding.rvContent.setItemAnimator(null);
    }

    @Override
    public ActivitySimulInterpBinding createBinding() {
        return ActivitySimulInterpBinding.inflate(getLayoutInflater());
    }

    /**
     * Reads the fields at call time. The controls are locked before this runs, so the pair can't
     * change mid-session.
     */
    private void startAsr() {
        Logger.d(TAG, "startASR");
        viewModel.startRecord(sourceLang, targetLang);
    }

    private void stopAsr() {
        Logger.d(TAG, "stopASR");
        viewModel.stopRecord();
    }

    /**
     * Posted with runOnUiThread so it can be called from the talk callback or the error observer
     * on any thread. It dims and disables the language and history controls and shows the
     * recording indicator.
     */
    public final void lockControls() {
        runOnUiThread(() -> {
            binding.llLangBar.setAlpha(0.35f);
            binding.llSrcLang.setEnabled(false);
            binding.llOutLang.setEnabled(false);
            binding.ivSwap.setEnabled(false);

            binding.ivHistory.setAlpha(0.35f);
            binding.ivHistory.setEnabled(false);
            binding.ivRecording.setVisibility(View.VISIBLE);
            updateRecordingText(true);
        });
    }

    /**
     * Undoes lockControls. The indicator becomes GONE rather than invisible, so it frees its
     * layout space.
     */
    public final void unlockControls() {
        runOnUiThread(() -> {
            binding.llLangBar.setAlpha(1f);
            binding.llSrcLang.setEnabled(true);
            binding.llOutLang.setEnabled(true);
            binding.ivSwap.setEnabled(true);

            binding.ivHistory.setAlpha(1f);
            binding.ivHistory.setEnabled(true);
            binding.ivRecording.setVisibility(View.GONE);
            updateRecordingText(false);
        });
    }

    /**
     * Picks one of three states: recording, paused with records and the hint hidden, or empty with
     * both status and hint showing the start prompt.
     */
    public final void updateRecordingText(boolean isRecording) {
        if (isRecording) {
            binding.tvStatus.setText(R.string.ysai_recording_in_progress);
            binding.tvHint.setVisibility(View.GONE);
            return;
        }

        if (hasRecords) {
            binding.tvStatus.setText(R.string.ysai_pause_recording);
            binding.tvHint.setVisibility(View.GONE);
            return;
        }

        binding.tvStatus.setText(R.string.ysai_click_start_record);
        binding.tvHint.setText(R.string.ysai_click_start_record);
        binding.tvHint.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the bottom-sheet list. Overseas users without Microsoft translation don't see the
     * cn_cantonese and sw entries. The entry matching the chosen side's current language is marked
     * selected, and picking an entry calls setLanguage for that side.
     */
    private void showLanguageSelector(LangSide side) {
        LanguageSelectDialog dialog = LanguageSelectDialog.newInstance();
        List<LanguageEntry> list = LanguageHelper.getLanguagesForTranslation();
        if (AppSettings.getInstance().isOversea() && !AppSettings.getInstance().isUseMicrosoftTranslation()) {
            list = list.stream().filter(it -> !"cn_cantonese".equals(it.getCode())
                    && !"sw".equals(it.getCode())).collect(Collectors.toList());
        }

        String currentLang = (side == LangSide.SRC) ? sourceLang : targetLang;
        for (LanguageEntry entry : list) {
            // Sets the flag on every entry, true only for the current code.
            entry.setSelected(entry.getCode().equals(currentLang));
        }

        dialog.setLanguages(list);
        dialog.setListener(item -> setLanguage(side, item.getCode()));

        dialog.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    /**
     * Updates one side's field and label, then saves both sides.
     */
    private void setLanguage(LangSide side, String langCode) {
        if (side == LangSide.SRC) {
            sourceLang = langCode;
            binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, langCode));
        } else {
            targetLang = langCode;
            binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, langCode));
        }

        saveLanguagePrefs();
    }

    /**
     * Swaps both fields and saves them before relabeling. For example, source en and target cn
     * become source cn and target en.
     */
    private void swapLanguages() {
        String temp = sourceLang;
        sourceLang = targetLang;
        targetLang = temp;

        saveLanguagePrefs();

        binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, sourceLang));
        binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, targetLang));
    }

    /**
     * The keys si_lang_in and si_lang_out must match saveLanguagePrefs. A missing key falls back
     * to the same default as the field.
     */
    private void loadLanguagePrefs() {
        sourceLang = PrefsCache.getInstance().getString("si_lang_in", LanguageHelper.getDefaultLanguage());
        targetLang = PrefsCache.getInstance().getString("si_lang_out", LanguageHelper.getFallbackLanguage());

        binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, sourceLang));
        binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, targetLang));
    }

    private void saveLanguagePrefs() {
        PrefsCache.getInstance().putString("si_lang_in", sourceLang);
        PrefsCache.getInstance().putString("si_lang_out", targetLang);
    }

    /**
     * The isAdded guard stops the shared dialog from showing twice. Confirming closes the
     * activity, and cancelling leaves the session running.
     */
    private void showExitConfirmDialog() {
        if (tipDialog.isAdded()) {
            return;
        }
        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setMessage(getString(R.string.ysai_record_tip));

        tipDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Shares tipDialog with the exit prompt, so if that prompt is showing this returns without a
     * prompt. Confirming opens the recharge screen.
     */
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
                RechargeNavigator.openRecharge(SimulInterpActivity.this);
            }

            @Override
            public void onCancel() {
            }
        });

        tipDialog.show(getSupportFragmentManager(), TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the SessionManager session when the screen is destroyed, whichever path closed it.
        SessionManager.getInstance().stop();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Calls stopAll whenever the screen leaves the foreground, not only on exit.
        viewModel.stopAll();
        unlockControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Registered in initListener. It is enabled from construction, so system back always goes
     * through the in-session check.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (viewModel.isInSession()) {
                showExitConfirmDialog();
            } else {
                finish();
            }
        }
    };
}
