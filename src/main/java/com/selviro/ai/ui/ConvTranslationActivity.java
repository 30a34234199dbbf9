/*
 * Runs a two-sided conversation translation screen. Each side has a talk button that starts speech
 * recognition with the language pair ordered for that speaker, and a second tap ends it. The
 * shared role field records which side is talking, or null when idle. Chat items come from the
 * ViewModel's LiveData into a RecyclerView that scrolls to the newest entry. The chosen pair is
 * saved to PrefsCache and reloaded in onResume, and the ViewModel session is started in onResume
 * and stopped in onStop.
 */
package com.selviro.ai.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.constant.Role;
import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.ActivityConvTranslationBinding;
import unnamed.AudioController;
import unnamed.ChatAdapter;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.ConvTranslationViewModel;
import unnamed.LangSide;
import unnamed.LanguageEntry;
import unnamed.LanguageHelper;
import unnamed.LanguageSelectDialog;
import unnamed.Logger;
import unnamed.MainThreadHandler;
import unnamed.PrefsCache;
import unnamed.RechargeNavigator;
import unnamed.SessionManager;
import unnamed.StringUtils;
import unnamed.ToastUtil;
import unnamed.UsageChecker;
import unnamed.UsageTracker;

public class ConvTranslationActivity extends BaseActivity<ActivityConvTranslationBinding> {

    /**
     * Created in initRecycler; the chat-list observer and bindListeners both dereference it, so it
     * must exist before they run.
     */
    public ChatAdapter adapter;
    /**
     * Obtained in initData; the back callback, talk buttons and onResume all dereference it, so
     * initData must run first.
     */
    public ConvTranslationViewModel viewModel;

    /**
     * Main-looper handler used only to queue scrollRunnable after each chat-list update.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Index of the item last scrolled to, starting at 0; scrollToLatest skips the scroll when the
     * target equals it, so repeated updates of the same size do not re-scroll.
     */
    public int lastPosition;

    /**
     * UI language pair. The field defaults are replaced from PrefsCache in onResume before any
     * talk can start.
     */
    public String srcLang = LanguageHelper.getDefaultLanguage();
    public String tranLang = LanguageHelper.getFallbackLanguage();

    /**
     * Languages actually passed to ASR, ordered speaker-first: the source side uses (srcLang,
     * tranLang), and the translation side uses the reverse.
     */
    public String asrSrcLang = LanguageHelper.getDefaultLanguage();
    public String asrTranLang = LanguageHelper.getFallbackLanguage();


    /**
     * Null when nobody is talking, A while the source side records, and B while the translation
     * side records; each talk button's tap acts on this value.
     */
    public Role role;

    /**
     * One dialog instance is shared by the exit, delete and recharge prompts; each prompt returns
     * early if it is already added, then resets the title, message and listener before showing.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialog();


    /**
     * Wall-clock start of the current talk in ms; the duration is reported in whole seconds by
     * integer division, e.g. 12,750 ms elapsed gives 12.
     */
    public long startTime;
    /**
     * Enabled from creation; while recording, a back press opens a confirmation instead of closing
     * the screen.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (viewModel.isRecording()) {
                openRecordExitTip();
            } else {
                finish();
            }
        }
    };

    @Override
    public ActivityConvTranslationBinding inflateBinding() {
        return ActivityConvTranslationBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initData() {
        // Usage tracking for the screen starts here; talk start and end are reported separately
        // from the talk buttons.
        UsageTracker.getInstance().onEnter();

        viewModel = new ViewModelProvider(this).get(ConvTranslationViewModel.class);

        // 列表数据
        viewModel.getChatList().observe(this, msgList -> {
            // A null or empty list shows the empty view; INVISIBLE, not GONE, keeps the chat
            // list's layout unchanged.
            if (msgList != null && !msgList.isEmpty()) {
                binding.emptyView.setVisibility(View.INVISIBLE);
            } else {
                binding.emptyView.setVisibility(View.VISIBLE);
            }

            // The list is handed over even when null or empty, and each emission queues a scroll
            // 100 ms later; scrollToLatest drops it if the last index has not changed.
            adapter.setData(msgList);
            // 滚动到列表底部
            handler.postDelayed(scrollRunnable, 100);
        });

        // The empty observer only registers the activity as an active observer of the usage
        // LiveData.
        viewModel.getUsageData().observe(this, ignored -> {
        });

        // 错误接收
        viewModel.getErrorMsg().observe(this, errorMsg -> {
            // Each error value is shown as a toast through its toString.
            ToastUtil.show(this, errorMsg.toString());
        });

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void bindListeners() {
        // Bound to the activity's lifecycle, so the callback is removed automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // Same rule as backCallback: while recording, ask first.
        binding.btnBack.setOnClickListener(v -> {

            if (viewModel.isRecording()) {
                openRecordExitTip();
            } else {
                finish();
            }
        });

        // Source-side toggle: same-language pairs are rejected first, then both isPairAllowed
        // checks gate everything else.
        binding.ivSrcTalk.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // Talking is refused when both sides have the same language. Both isPairAllowed
                // checks must pass, otherwise the "only Chinese" tip is shown.
                if (StringUtils.isSame(srcLang, tranLang)) {
                    ToastUtil.show(ConvTranslationActivity.this, getString(R.string.ysai_language_same_tip));
                } else if (StringUtils.isPairAllowed(srcLang, tranLang, "cn_tibetan", "cn")
                        && StringUtils.isPairAllowed(srcLang, tranLang, "cn_uyghur", "cn")) {
                    // The start/stop decision runs only from onAllowed; on onExceeded nothing
                    // changes and the recharge prompt opens.
                    viewModel.checkUsage(3, new UsageChecker.Callback() {
                        @Override
                        public void onAllowed() {
                            // Null starts a source talk, A ends it, and B does nothing because the
                            // other side holds the microphone.
                            if (role == null) {
                                // 开始翻译
                                SessionManager.getInstance().stop();

                                beginSrcTalk();

                                UsageTracker.getInstance().onTalkStart();
                                // Recorded after beginSrcTalk so the measured duration covers the
                                // recording that was just started.
                                startTime = System.currentTimeMillis();
                            } else if (role == Role.B) {

                            } else if (role == Role.A) {

                                endSrcTalk();
                                // Reports elapsed whole seconds, then stops the source-side audio.
                                UsageTracker.getInstance().onTalkEnd((System.currentTimeMillis() - startTime) / 1000);
                                AudioController.getInstance().stopSrcAudio();
                            }
                        }

                        @Override
                        public void onExceeded() {
                            showRechargeDialog();
                        }
                    });
                } else {
                    ToastUtil.show(ConvTranslationActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                }
            }
        });
        // Translation-side toggle with the same language checks but no usage check; B ends the
        // talk and A is ignored.
        binding.ivTranTalk.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (StringUtils.isSame(srcLang, tranLang)) {
                    ToastUtil.show(ConvTranslationActivity.this, getString(R.string.ysai_language_same_tip));
                } else if (StringUtils.isPairAllowed(srcLang, tranLang, "cn_tibetan", "cn")
                        && StringUtils.isPairAllowed(srcLang, tranLang, "cn_uyghur", "cn")) {
                    if (role == null) {
                        // 开始翻译
                        SessionManager.getInstance().stop();
                        // 开始翻译
                        beginTranTalk();

                        UsageTracker.getInstance().onTalkStart();
                        startTime = System.currentTimeMillis();
                    } else if (role == Role.A) {

                    } else if (role == Role.B) {

                        endTranTalk();
                        UsageTracker.getInstance().onTalkEnd((System.currentTimeMillis() - startTime) / 1000);
                        // Stops audio through stopAudio, where the source side uses stopSrcAudio.
                        AudioController.getInstance().stopAudio();
                    }
                } else {
                    ToastUtil.show(ConvTranslationActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                }
            }
        });

        // Swapping is disabled during a talk by the apply…TalkingUi methods.
        binding.ivSwap.setOnClickListener(v -> {
            swapLangs();
        });

        binding.llSrcLang.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguagePicker(LangSide.SRC);
            }
        });
        binding.llOutLang.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguagePicker(LangSide.OUT);
            }
        });

        binding.ivDelete.setOnClickListener(v -> {
            showDeleteConfirm();
        });

        // Plays or stops text-to-speech for the translated text of a chat item.
        adapter.setItemCallback(new ChatAdapter.ItemCallback() {
            @Override
            public void onPlay(ChatListItem chatListItem) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A fresh listener is added for each play; it flags the item as playing on
                        // start and removes itself on completion, so listeners do not pile up
                        // across plays that complete.
                        SessionManager.getInstance().addListener(new SessionManager.SessionListener() {
                            @Override
                            public void onStart(String type) {
                                viewModel.setPlaying(chatListItem.getId(), true);
                            }

                            @Override
                            public void onComplete(String type) {
                                SessionManager.getInstance().removeListener(this);
                                viewModel.setPlaying(chatListItem.getId(), false);
                            }
                        });

                        // Speaks the item's translation in its own translation language, tagged
                        // with this screen's logTag.
                        SessionManager.getInstance().speak(
                                logTag,
                                chatListItem.getTrans(),
                                chatListItem.getTransLang());
                    }
                };


                // When something is already speaking it is stopped and the new playback is queued
                // 100 ms later; otherwise the playback is only posted, not run inline.
                if (SessionManager.getInstance().isSpeaking()) {
                    SessionManager.getInstance().stop();

                    MainThreadHandler.getInstance().postDelayed(runnable, 100);
                } else {
                    MainThreadHandler.getInstance().post(runnable);
                }
            }

            // Stops whatever SessionManager is playing, not only this item.
            @Override
            public void onStopPlay(ChatListItem chatListItem) {
                // 结束播放
                SessionManager.getInstance().stop();
            }
        });


        // The session is stopped before launching; this activity is not finished, so returning
        // runs onResume, which starts the session again.
        binding.btnFaceToFace.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                // 进入面对面界面
                viewModel.stopSession();
                ConvTranslationActivity.this.startActivity(new Intent(ConvTranslationActivity.this, ConvFtfTranslationActivity.class));
            }
        });
    }


    /**
     * Dims to 0.35 and disables every control except the source talk button, so only that button
     * can end the talk; unlike the translation side, delete is disabled as well.
     */
    private void applySrcTalkingUi() {
        runOnUiThread(() -> {
            binding.srcTalkingView.setVisibility(View.VISIBLE);
            binding.ivSrcTalk.setImageResource(R.drawable.ai_ic_talk_pressed);

            binding.llLangBar.setAlpha(0.35f);
            binding.llSrcLang.setEnabled(false);
            binding.llOutLang.setEnabled(false);
            binding.ivSwap.setEnabled(false);

            binding.ivTranTalk.setEnabled(false);
            binding.ivTranTalk.setAlpha(0.35f);

            binding.tvTranTalkLang.setAlpha(0.35f);
            binding.ivDelete.setAlpha(0.35f);
            binding.ivDelete.setEnabled(false);

            binding.btnFaceToFace.setEnabled(false);
            binding.btnFaceToFace.setAlpha(0.35f);
        });
    }

    /**
     * Mirror of applySrcTalkingUi for the translation side; the delete button is left untouched
     * here.
     */
    private void applyTranTalkingUi() {
        runOnUiThread(() -> {
            binding.tranTalkingView.setVisibility(View.VISIBLE);
            binding.ivTranTalk.setImageResource(R.drawable.ai_ic_talk_pressed);
            binding.llLangBar.setAlpha(0.35f);
            binding.llSrcLang.setEnabled(false);
            binding.llOutLang.setEnabled(false);
            binding.ivSwap.setEnabled(false);

            binding.ivSrcTalk.setEnabled(false);
            binding.ivSrcTalk.setAlpha(0.35f);

            binding.tvSrcTalkLang.setAlpha(0.35f);


            binding.btnFaceToFace.setEnabled(false);
            binding.btnFaceToFace.setAlpha(0.35f);
        });

    }

    /**
     * Restores full opacity and re-enables everything applySrcTalkingUi disabled.
     */
    private void clearSrcTalkingUi() {
        runOnUiThread(() -> {
            binding.srcTalkingView.setVisibility(View.GONE);
            binding.ivSrcTalk.setImageResource(R.drawable.ai_ic_headset);
            binding.llLangBar.setAlpha(1f);
            binding.llSrcLang.setEnabled(true);
            binding.llOutLang.setEnabled(true);
            binding.ivSwap.setEnabled(true);

            binding.ivTranTalk.setEnabled(true);
            binding.ivTranTalk.setAlpha(1f);

            binding.tvTranTalkLang.setAlpha(1f);
            binding.ivDelete.setAlpha(1f);
            binding.ivDelete.setEnabled(true);

            binding.btnFaceToFace.setEnabled(true);
            binding.btnFaceToFace.setAlpha(1f);
        });
    }

    /**
     * Undoes applyTranTalkingUi.
     */
    private void clearTranTalkingUi() {
        runOnUiThread(() -> {
            binding.tranTalkingView.setVisibility(View.GONE);
            binding.ivTranTalk.setImageResource(R.drawable.ai_ic_talk_normal);
            binding.llLangBar.setAlpha(1f);
            binding.llSrcLang.setEnabled(true);
            binding.llOutLang.setEnabled(true);
            binding.ivSwap.setEnabled(true);

            binding.ivSrcTalk.setEnabled(true);
            binding.ivSrcTalk.setAlpha(1f);

            binding.tvSrcTalkLang.setAlpha(1f);

            binding.btnFaceToFace.setEnabled(true);
            binding.btnFaceToFace.setAlpha(1f);
        });
    }

    /**
     * One Runnable instance reused for every delayed scroll post.
     */
    public final Runnable scrollRunnable = this::scrollToLatest;

    /**
     * Runs on the UI thread and returns early if binding is null.
     */
    private void scrollToLatest() {
        runOnUiThread(() -> {
            if (binding == null) return;
            // Last adapter index, e.g. 5 items gives target 4; after the scroll lastPosition
            // becomes 4, so another update with 5 items is skipped.
            int target = adapter.getItemCount() - 1;

            if (lastPosition != target) {
                lastPosition = target;
                binding.rvChat.scrollToPosition(target);
            }
        });
    }

    @Override
    public void initRecycler() {
        adapter = new ChatAdapter();
        binding.rvChat.setLayoutManager(new LinearLayoutManager(this));
        binding.rvChat.setAdapter(adapter);
        // With a null item animator, list updates are applied without change animations.
        binding.rvChat.setItemAnimator(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Speech playback and audio are stopped when the screen is destroyed, in that order.
        SessionManager.getInstance().stop();

        AudioController.getInstance().stopAudio();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Languages are reloaded before the session starts, so labels and fields match what was
        // last saved.
        loadSavedLangs();

        viewModel.startSession();
    }

    @Override
    public void onStop() {
        super.onStop();

        viewModel.stopSession();
    }

    //========= 语言 =========

    private void showLanguagePicker(LangSide type) {
        // Marks only the entry whose code equals the current language of the chosen side, then
        // shows the sheet; the selection goes through setLang.
        LanguageSelectDialog sheet = LanguageSelectDialog.newInstance();

        List<LanguageEntry> list = LanguageHelper.getSupportedLanguages();
        String currentLang = (type == LangSide.SRC) ? srcLang : tranLang;
        for (LanguageEntry entry : list) {
            entry.setSelected(entry.getCode().equals(currentLang));
        }

        sheet.setLanguages(list);
        sheet.setListener(entry -> setLang(type, entry.getCode()));
        sheet.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    /**
     * Updates one side and both of its labels, re-syncs the ASR pair in source-first order, and
     * persists both languages.
     */
    private void setLang(LangSide type, String code) {
        if (type == LangSide.SRC) {
            srcLang = code;
            binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, code));
            binding.tvSrcTalkLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        } else {
            tranLang = code;
            binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, code));
            binding.tvTranTalkLang.setText(LanguageHelper.getLanguageName(this, tranLang));
        }

        setLangs(srcLang, tranLang);

        saveLangs();
    }

    /**
     * Confirming closes the screen even though recording is in progress; cancelling leaves the
     * recording running.
     */
    private void openRecordExitTip() {
        if (confirmDialog.isAdded()) return;

        confirmDialog.setTitleText(getString(R.string.ysai_tip));
        confirmDialog.setMessageText(getString(R.string.ysai_record_tip));
        confirmDialog.setOnActionListener(new ConfirmDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
        confirmDialog.show(getSupportFragmentManager(), logTag);
    }

    /**
     * Messages are cleared only after the user confirms.
     */
    private void showDeleteConfirm() {
        if (confirmDialog.isAdded()) return;

        String title = getString(R.string.ysai_tip);
        String message = getString(R.string.ysai_delete_confirm_tip);

        confirmDialog.setTitleText(title);
        confirmDialog.setMessageText(message);
        confirmDialog.setOnActionListener(new ConfirmDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                viewModel.clearMessages();
                ToastUtil.show(ConvTranslationActivity.this, getString(R.string.ysai_delete_success));
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
        confirmDialog.show(getSupportFragmentManager(), logTag);
    }

    /**
     * Swaps the pair, syncs ASR, saves, then relabels, e.g. src "cn", tran "en" becomes src "en",
     * tran "cn", and the same pair is stored in prefs.
     */
    private void swapLangs() {
        String tempLang = srcLang;
        srcLang = tranLang;
        tranLang = tempLang;

        setLangs(srcLang, tranLang);

        saveLangs();

        binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, tranLang));

        binding.tvSrcTalkLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvTranTalkLang.setText(LanguageHelper.getLanguageName(this, tranLang));
    }

    /**
     * Confirming opens the recharge screen; this is the only prompt that sets custom confirm text.
     */
    private void showRechargeDialog() {
        if (confirmDialog.isAdded()) return;

        confirmDialog.setTitleText(getString(R.string.ysai_usage_exceeded_title));
        confirmDialog.setMessageText(getString(R.string.ysai_usage_exceeded_msg));
        confirmDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        confirmDialog.setOnActionListener(new ConfirmDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                RechargeNavigator.openRecharge(ConvTranslationActivity.this);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });

        confirmDialog.show(getSupportFragmentManager(), logTag);
    }

    /**
     * Missing keys fall back to the same defaults as the field initialisers.
     */
    private void loadSavedLangs() {
        String inLang = PrefsCache.getInstance().getString("ct_lang_in", LanguageHelper.getDefaultLanguage());
        String outLang = PrefsCache.getInstance().getString("ct_lang_out", LanguageHelper.getFallbackLanguage());

        srcLang = inLang;
        tranLang = outLang;

        binding.tvSrcLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvOutLang.setText(LanguageHelper.getLanguageName(this, tranLang));

        binding.tvSrcTalkLang.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvTranTalkLang.setText(LanguageHelper.getLanguageName(this, tranLang));
    }

    /**
     * Stores the pair under the keys loadSavedLangs reads, which keeps the selection across
     * visits.
     */
    private void saveLangs() {
        PrefsCache.getInstance().putString("ct_lang_in", srcLang);
        PrefsCache.getInstance().putString("ct_lang_out", tranLang);
    }

    /**
     * Requires role to be non-null, because role.name() is sent along with the ASR languages; both
     * begin methods set role first.
     */
    private void startAsr() {
        Logger.d(logTag, "startASR");
        viewModel.startAsr(role.name(), asrSrcLang, asrTranLang);
    }

    private void stopAsr() {
        Logger.d(logTag, "stopASR");
        viewModel.stopAsr();
    }

    /**
     * The parameters shadow the UI fields, so only the ASR pair changes; srcLang and tranLang stay
     * as they are.
     */
    private void setLangs(String srcLang, String tranLang) {
        asrSrcLang = srcLang;
        asrTranLang = tranLang;
    }

    /**
     * Role A is set before startAsr reads it, and the ASR pair is source-first.
     */
    private void beginSrcTalk() {
        role = Role.A;
        setLangs(srcLang, tranLang);

        applySrcTalkingUi();

        startAsr();
    }

    /**
     * Role goes back to null first, so the next tap on either side starts a new talk.
     */
    private void endSrcTalk() {
        role = null;

        clearSrcTalkingUi();

        stopAsr();
    }

    /**
     * Reverses the pair for ASR, e.g. src "cn", tran "en" gives asrSrcLang "en" and asrTranLang
     * "cn", because this side speaks the translation language.
     */
    private void beginTranTalk() {
        role = Role.B;
        setLangs(tranLang, srcLang);

        applyTranTalkingUi();

        startAsr();
    }

    /**
     * Resets role, restores the controls and stops recognition, matching endSrcTalk.
     */
    private void endTranTalk() {
        role = null;

        clearTranTalkingUi();

        stopAsr();
    }


}
