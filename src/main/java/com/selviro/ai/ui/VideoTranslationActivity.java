/*
 * Runs a video translation screen where the user picks a source and target language, then starts a
 * session that launches a floating-window foreground service and speech recognition through the
 * view model. Each new translation result is forwarded to that service. initData reads the saved
 * languages, remembers and then turns off the Bluetooth SCO recording setting, starts audio
 * capture, wires the view model's result and error streams and registers the close receiver.
 * onDestroy undoes each of these in turn. The recording flag makes start and stop no-ops when
 * already in that state, and startTimeMillis feeds elapsed seconds into usage tracking.
 */
package com.selviro.ai.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.selviro.ai.R;
import com.selviro.ai.data.VideoTranslationListItem;
import com.selviro.ai.service.FloatingWindowService;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;
import java.util.stream.Collectors;

import unnamed.AppSettings;
import unnamed.AudioRouter;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.LangSide;
import unnamed.Logger;
import unnamed.PrefsCache;
import unnamed.RechargeNavigator;
import unnamed.SessionManager;
import unnamed.StringUtils;
import unnamed.ToastUtil;
import unnamed.TranslationViewModel;
import unnamed.UsageChecker;
import unnamed.UsageTracker;
import unnamed.VideoTranslationBinding;

public class VideoTranslationActivity extends BaseActivity<VideoTranslationBinding> {
    /**
     * One dialog instance is shared by the stop-confirm and usage-exceeded prompts. Each show
     * method returns early while it is already added, so only one prompt appears at a time.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialog();
    /**
     * Set by registerFloatingReceiver; unregisterFloatingReceiver skips unregistering while it is
     * still null.
     */
    public BroadcastReceiver floatingWindowReceiver;
    /**
     * True between a successful startTranslation and the next stopTranslation. It gates result
     * forwarding and makes repeated start or stop calls harmless.
     */
    public boolean recording = false;

    public TranslationViewModel viewModel;
    /**
     * These defaults are replaced in initData by loadLanguages with the values saved under the
     * video_lang keys.
     */
    public String sourceLang = LanguageHelper.getDefaultLanguage();
    public String targetLang = LanguageHelper.getFallbackLanguage();

    /** 进入页面前的设置值，退出时恢复 */
    public boolean savedAutoSetting;

    // ==================== 生命周期 ====================

    @Override
    public VideoTranslationBinding inflateBinding() {
        return VideoTranslationBinding.inflate(getLayoutInflater());
    }

    /**
     * Registers a FloatingWindowClosedReceiver for the close action. On API 33 and above it is
     * registered as not exported, so broadcasts from other apps do not reach it; older versions
     * use the two-argument form.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public final void registerFloatingReceiver() {
        floatingWindowReceiver = new FloatingWindowClosedReceiver(this);
        IntentFilter filter = new IntentFilter("com.selviro.ai.action.FLOATING_WINDOW_CLOSED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(floatingWindowReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(floatingWindowReceiver, filter);
        }
    }

    @Override
    public void initData() {
        UsageTracker.getInstance().init();
        // loadLanguages also writes both language labels into the binding.
        loadLanguages();

        // The current Bluetooth SCO recording setting is saved before being forced off for this
        // screen; onDestroy writes it back.
        savedAutoSetting = AppSettings.getInstance().isEnableBluetoothScoRecording();
        AppSettings.getInstance().setEnableBluetoothScoRecording(false);

        AudioRouter.getInstance().startCapture();

        // 翻译引擎
        viewModel = new ViewModelProvider(this).get(TranslationViewModel.class);
        viewModel.setAutoLoad(false);
        // observeForever is not tied to the lifecycle, so results keep arriving while the activity
        // is paused, and the observer must be removed explicitly in onDestroy.
        viewModel.getResults().observeForever(resultObserver);

        // 错误处理
        viewModel.getErrors().observe(this, msg -> {
            ToastUtil.show(VideoTranslationActivity.this, msg.toString());
            // Each error adds the seconds since startTimeMillis to usage once a start time exists.
            // Integer division drops the remainder, so 2500 ms elapsed adds 2 seconds.
            if (startTimeMillis != 0) {
                UsageTracker.getInstance().addDuration((System.currentTimeMillis() - startTimeMillis) / 1000);
            }
            // Only error code -6 also stops the session manager and the translation; any other
            // error just shows a toast and records usage.
            if (msg.getCode() == -6) {
                SessionManager.getInstance().stop();
                stopTranslation();
            }
        });

        registerFloatingReceiver();
    }

    @Override
    public void initListeners() {
        // While the view model reports recording, leaving needs confirmation; otherwise the screen
        // finishes straight away.
        binding.backButton.setOnClickListener(v -> {
            if (viewModel.isRecording()) {
                showStopConfirmDialog();
            } else {
                finish();
            }
        });

        // Language changes are refused during recording because the running recognition was
        // started with the current pair.
        binding.sourceLangButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel.isRecording()) {
                    ToastUtil.show(VideoTranslationActivity.this, getString(R.string.ysai_please_stop_record));
                    return;
                }
                showLanguagePicker(LangSide.SRC);
            }
        });

        binding.targetLangButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (viewModel.isRecording()) {
                    ToastUtil.show(VideoTranslationActivity.this, getString(R.string.ysai_please_stop_record));
                    return;
                }
                showLanguagePicker(LangSide.OUT);
            }
        });

        binding.swapButton.setOnClickListener(v -> {
            if (viewModel.isRecording()) {
                ToastUtil.show(this, getString(R.string.ysai_please_stop_record));
                return;
            }
            swapLanguages();
        });

        binding.recordButton.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // A session cannot start with identical source and target languages.
                if (StringUtils.isSame(sourceLang, targetLang)) {
                    ToastUtil.show(VideoTranslationActivity.this, getString(R.string.ysai_language_same_tip));
                    return;
                }
                //必须在有中文选项的情况下
                boolean hasTibetan = StringUtils.isPairAllowed(sourceLang, targetLang, "cn_tibetan", "cn");
                boolean hasUyghur = StringUtils.isPairAllowed(sourceLang, targetLang, "cn_uyghur", "cn");
                // Both isPairAllowed checks must pass before the usage check. If either fails, the
                // only-Chinese tip is shown and nothing starts.
                if (!(hasTibetan && hasUyghur)) {
                    ToastUtil.show(VideoTranslationActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                    return;
                }
                // The usage check answers through the callback. When allowed, the button toggles
                // between stopping an active session and starting a new one; when exceeded, it
                // offers the recharge dialog.
                viewModel.checkUsage(11, new UsageChecker.Callback() {
                    @Override
                    public void onAllowed() {
                        if (viewModel.isActive()) stopTranslation();
                        else startTranslation();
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
    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts a session in a fixed order: overlay permission, the recording guard, the
     * floating-window service, the UI lock, the first start time, recognition, then usage
     * tracking. Without overlay permission it opens the system settings and returns, so the user
     * must press record again after granting it.
     */
    public final void startTranslation() {
        if (!checkOverlayPermission()) return;

        if (recording) return;

        // The floating-window service runs as a foreground service; stopTranslation stops it with
        // a plain Intent to the same class.
        startForegroundService(new Intent(this, FloatingWindowService.class));
        recording = true;

        // Any previous session manager run is stopped before recognition begins.
        SessionManager.getInstance().stop();

        setTranslatingUi();

        // Only the first start sets startTimeMillis; later starts keep that value.
        if (startTimeMillis == 0) {
            startTimeMillis = System.currentTimeMillis();
        }

        startRecognition();

        UsageTracker.getInstance().onStart();
    }

    /**
     * Does nothing unless recording. Otherwise it stops the floating-window service, clears the
     * flag, adds elapsed seconds to usage, restores the idle UI and stops recognition. Clearing
     * the flag also stops resultObserver from forwarding any further results.
     */
    public final void stopTranslation() {
        if (recording) {
            Intent stopIntent = new Intent(this, FloatingWindowService.class);
            stopService(stopIntent);

            recording = false;

            if (startTimeMillis != 0) {
                UsageTracker.getInstance().addDuration((System.currentTimeMillis() - startTimeMillis) / 1000);
            }

            setIdleUi();

            stopRecognition();
        }
    }

    /**
     * Epoch milliseconds of the first start. Zero means no session has started yet, which both
     * duration adders check before computing.
     */
    public long startTimeMillis;

    @Override
    public void onBackPressed() {
        // A recording session needs confirmation before the default back handling runs.
        if (viewModel.isRecording()) {
            showStopConfirmDialog();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the screen comes back, the latest translation is resent to the floating window if a
        // session is active.
        syncTranscript();
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors initData. The session and translation are stopped first, then the
        // receiver and the forever-observer are removed, capture is stopped and the saved
        // Bluetooth SCO setting is restored, all before the base class runs.
        SessionManager.getInstance().stop();
        stopTranslation();
        unregisterFloatingReceiver();
        viewModel.getResults().removeObserver(resultObserver);
        AudioRouter.getInstance().stopCapture();
        AppSettings.getInstance().setEnableBluetoothScoRecording(savedAutoSetting);
        super.onDestroy();
    }

    // ==================== 语言管理 ====================

    private void setLanguage(LangSide side, String lang) {
        // Updates the chosen side's field and label, then saves both languages.
        if (side == LangSide.SRC) {
            sourceLang = lang;
            binding.sourceLangText.setText(LanguageHelper.getLanguageName(this, lang));
        } else {
            targetLang = lang;
            binding.targetLangText.setText(LanguageHelper.getLanguageName(this, lang));
        }
        saveLanguages();
    }

    /**
     * Swaps both codes and saves them before refreshing the labels. With source cn and target
     * cn_tibetan, the source becomes cn_tibetan and the target cn.
     */
    private void swapLanguages() {
        String temp = sourceLang;
        sourceLang = targetLang;
        targetLang = temp;
        saveLanguages();
        binding.sourceLangText.setText(LanguageHelper.getLanguageName(this, sourceLang));
        binding.targetLangText.setText(LanguageHelper.getLanguageName(this, targetLang));
    }

    private void loadLanguages() {
        // Falls back to the default and fallback languages when nothing is saved under
        // video_lang_in or video_lang_out.
        sourceLang = PrefsCache.getInstance().getString("video_lang_in", LanguageHelper.getDefaultLanguage());
        targetLang = PrefsCache.getInstance().getString("video_lang_out", LanguageHelper.getFallbackLanguage());
        binding.sourceLangText.setText(LanguageHelper.getLanguageName(this, sourceLang));
        binding.targetLangText.setText(LanguageHelper.getLanguageName(this, targetLang));
    }

    private void saveLanguages() {
        PrefsCache.getInstance().putString("video_lang_in", sourceLang);
        PrefsCache.getInstance().putString("video_lang_out", targetLang);
    }

    private void showLanguagePicker(LangSide side) {
        LanguageSelectDialog languageSelectDialog =
                LanguageSelectDialog.newInstance();
        List<LanguageEntry> filtered = LanguageHelper.getUiLanguages();
        // When isOversea is true and isUseMicrosoftTranslation is false, the cn_cantonese and sw
        // entries are filtered out into a new list.
        if (AppSettings.getInstance().isOversea() && !AppSettings.getInstance().isUseMicrosoftTranslation()) {
            filtered = filtered.stream()
                    .filter(option -> !"cn_cantonese".equals(option.getCode()))
                    .filter(option -> !"sw".equals(option.getCode()))
                    .collect(Collectors.toList());
        }
        // Marks as selected only the entry whose code equals the current language of the side
        // being edited; every other entry is cleared.
        final String currentLang = side == LangSide.SRC ? sourceLang : targetLang;
        for (LanguageEntry option : filtered) {
            option.setSelected(option.getCode().equals(currentLang));
        }
        languageSelectDialog.setLanguages(filtered);
        // The chosen option is applied to the same side the picker was opened for.
        languageSelectDialog.setListener((option) -> setLanguage(side, option.getCode()));
        languageSelectDialog.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    // ==================== UI ====================

    private void showStopConfirmDialog() {
        // Returns early while the shared dialog is showing, so the same fragment is not shown
        // twice.
        if (confirmDialog.isAdded()) return;
        confirmDialog.setTitle(getString(R.string.ysai_tip));
        confirmDialog.setMessage(getString(R.string.ysai_record_tip));
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                // Confirming finishes the screen, and onDestroy then stops the running session.
                finish();
            }

            @Override
            public void onCancel() {
            }
        });
        confirmDialog.show(getSupportFragmentManager(), TAG);
    }

    private void showUsageExceededDialog() {
        if (confirmDialog.isAdded()) return;
        confirmDialog.setTitle(getString(R.string.ysai_usage_exceeded_title));
        confirmDialog.setMessage(getString(R.string.ysai_usage_exceeded_msg));
        confirmDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                // Confirming opens the recharge screen while this activity stays open.
                RechargeNavigator.openRecharge(VideoTranslationActivity.this);
            }

            @Override
            public void onCancel() {
            }
        });
        confirmDialog.show(getSupportFragmentManager(), TAG);
    }

    private void startRecognition() {
        Logger.d(TAG, "startASR");
        // Recognition uses the language pair current at start; the pickers stay disabled until it
        // stops.
        viewModel.startAsr(sourceLang, targetLang);
    }

    private void stopRecognition() {
        Logger.d(TAG, "stopASR");
        viewModel.stopAsr();
    }

    private void setTranslatingUi() {
        // runOnUiThread puts the view changes on the UI thread whichever thread the usage callback
        // runs on.
        runOnUiThread(() -> {
            // Dims the controls to 35% opacity and disables the language buttons so nothing
            // changes mid-session; setIdleUi reverses each change.
            binding.controlsLayout.setAlpha(0.35f);
            binding.sourceLangButton.setEnabled(false);
            binding.targetLangButton.setEnabled(false);
            binding.swapButton.setEnabled(false);
            binding.recordButton.setText(R.string.ysai_videot_translating);
        });
    }

    private void setIdleUi() {
        runOnUiThread(() -> {
            binding.controlsLayout.setAlpha(1f);
            binding.sourceLangButton.setEnabled(true);
            binding.targetLangButton.setEnabled(true);
            binding.swapButton.setEnabled(true);
            binding.recordButton.setText(R.string.ysai_videot_start);
        });
    }

    public final boolean checkOverlayPermission() {
        // With permission already granted it returns true at once. Otherwise it opens the system
        // overlay settings page for this package and returns false.
        if (Settings.canDrawOverlays(this)) return true;

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        return false;
    }

    public final void unregisterFloatingReceiver() {
        if (floatingWindowReceiver != null) {
            // unregisterReceiver throws when the receiver is not registered. The error is logged
            // so the rest of teardown still runs.
            try {
                unregisterReceiver(floatingWindowReceiver);
            } catch (Exception e) {
                Logger.e(TAG, "unregister receiver error: " + e.getMessage());
            }
        }
    }

    /**
     * Forwards each new result list to the floating window only while recording; lists arriving
     * when idle are ignored.
     */
    public final Observer<List<VideoTranslationListItem>> resultObserver = results -> {
        if (recording) {
            pushTranslationToFloatingWindow(results);
        }
    };


    /**
     * Sends only the last item's translation to the floating-window service as an update intent.
     * An empty or null list, or a last item with null or empty translated text, sends nothing. For
     * a list of three items, only the third item's getTran value is sent under translated_text.
     */
    public final void pushTranslationToFloatingWindow(List<VideoTranslationListItem> results) {
        if (!recording || results == null || results.isEmpty()) return;
        VideoTranslationListItem lastItem = results.get(results.size() - 1);
        String translated = lastItem.getTran();
        if (translated == null || translated.isEmpty()) return;
        Intent intent = new Intent(this, FloatingWindowService.class);
        intent.setAction("com.selviro.ai.action.UPDATE_TRANSLATION");
        intent.putExtra("translated_text", translated);
        startService(intent);
    }

    public final void syncTranscript() {
        // Needs both the local recording flag and the view model's active state. It reads the
        // latest results from the LiveData value instead of waiting for the next emission.
        if (!recording || !viewModel.isActive()) return;
        List<VideoTranslationListItem> results = viewModel.getResults().getValue();
        if (results == null || results.isEmpty()) return;
        pushTranslationToFloatingWindow(results);
    }

}
