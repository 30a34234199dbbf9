/*
 * Runs a two-sided face-to-face translation screen: each speaker has a talk button, a hint, a
 * welcome text and a list, and both lists show the same records from ConvFtfViewModel. The role
 * field records which side is speaking (A for the source button, B for the output button, null for
 * idle). Entering a side dims the shared controls, starts ripple animations and starts ASR with
 * that speaker's language first; leaving reverses this. The two language codes are kept in
 * PrefsCache under two keys and reloaded on init. One ConfirmDialog instance is reconfigured for
 * the clear, exit and usage-limit prompts.
 */
package com.selviro.ai.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daasuu.bl.BubbleLayout;
import com.daasuu.bl.BubblePopupHelper;
import com.selviro.ai.R;
import com.selviro.ai.constant.Role;
import com.selviro.ai.ui.base.BaseActivity;

import java.util.List;

import unnamed.ActivityConvFtfTranslationBinding;
import unnamed.AudioController;
import unnamed.ClickAction;
import unnamed.ConfirmDialog;
import unnamed.ConvFtfViewModel;
import unnamed.ConvHintTexts;
import unnamed.ConvRecordAdapter;
import unnamed.DensityUtils;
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
import unnamed.UsageChecker;
import unnamed.UsageTracker;

public class ConvFtfTranslationActivity extends BaseActivity<ActivityConvFtfTranslationBinding> {

    /**
     * Bound to the main looper, so scrollRunnable always runs on the UI thread, whatever thread
     * posted it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all three prompt methods; each one rewrites the title, message and listener before
     * showing it, and the isAdded guard keeps a second prompt from replacing one already on
     * screen.
     */
    public final ConfirmDialog confirmDialog = new ConfirmDialog();

    public ConvFtfViewModel viewModel;
    public ConvRecordAdapter srcAdapter;
    public ConvRecordAdapter outAdapter;

    /**
     * Null while idle, A while the source side talks and B while the output side talks; the talk
     * buttons branch on it, and refreshTexts skips updating while it is set.
     */
    public Role role;
    /**
     * Kept so resetHintAnimation can cancel the running set; top belongs to the output-side
     * ripples and bottom to the source-side ripples.
     */
    public AnimatorSet topAnimatorSet, bottomAnimatorSet;
    public PopupWindow moreMenu;
    /**
     * Set when a talk session starts; the end handlers turn the elapsed milliseconds into whole
     * seconds by integer division, so 2999 ms is reported as 2.
     */
    public long startTime;

    /**
     * Registered in initListeners with enabled set to true, so it handles every back press. It
     * uses the same check as the back icon: ask before leaving while recording, otherwise stop and
     * finish.
     */
    public final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (viewModel.isRecording()) {
                showRecordingExitDialog();
            } else {
                viewModel.stopRecording();
                finish();
            }
        }
    };

    public String srcLang = LanguageHelper.getDefaultLanguage();
    public String outLang = LanguageHelper.getFallbackLanguage();
    /**
     * Languages handed to startAsr, kept apart from srcLang and outLang because the order depends
     * on the speaker: (src, out) for role A and (out, src) for role B.
     */
    public String asrSrcLang = LanguageHelper.getDefaultLanguage();
    public String asrOutLang = LanguageHelper.getFallbackLanguage();

    @Override
    public ActivityConvFtfTranslationBinding createBinding() {
        return ActivityConvFtfTranslationBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initViews() {
        // Both lists are filled with the same record list; setItemAnimator(null) stops change
        // animations when a record updates in place.
        srcAdapter = new ConvRecordAdapter();
        binding.rvSource.setLayoutManager(new LinearLayoutManager(this));
        binding.rvSource.setAdapter(srcAdapter);
        binding.rvSource.setItemAnimator(null);

        outAdapter = new ConvRecordAdapter();
        binding.rvTarget.setLayoutManager(new LinearLayoutManager(this));
        binding.rvTarget.setAdapter(outAdapter);
        binding.rvTarget.setItemAnimator(null);
    }

    @Override
    public void initData() {
        UsageTracker.getInstance().onEnter();
        // Reads srcAdapter and outAdapter, so initViews must already have run; it runs before
        // viewModel is created and does not touch it.
        loadLanguages();

        viewModel = new ViewModelProvider(this).get(ConvFtfViewModel.class);

        // An empty list shows both welcome texts. INVISIBLE, not GONE, keeps their space in the
        // layout. Every update also schedules a scroll to the end 100 ms later, so the scroll
        // happens after the adapters have the new data.
        viewModel.getRecords().observe(this, list -> {
            if (list.isEmpty()) {
                binding.tvSrcWelcome.setVisibility(View.VISIBLE);
                binding.tvOutWelcome.setVisibility(View.VISIBLE);
            } else {
                binding.tvSrcWelcome.setVisibility(View.INVISIBLE);
                binding.tvOutWelcome.setVisibility(View.INVISIBLE);
            }
            srcAdapter.setData(list);
            outAdapter.setData(list);
            handler.postDelayed(scrollRunnable, 100);
        });

        viewModel.getTranslateState().observe(this, result -> {

        });

        viewModel.getErrorMsg().observe(this, msg -> ToastUtil.show(this, msg.toString()));
    }

    /**
     * Stored as a field so that every postDelayed call passes the same Runnable instance.
     */
    public final Runnable scrollRunnable = this::scrollListsToEnd;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initListeners() {
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        binding.ivBack.setOnClickListener(v -> {
            if (viewModel.isRecording()) {
                showRecordingExitDialog();
            } else {
                viewModel.stopRecording();
                finish();
            }
        });

        binding.ivMore.setOnClickListener(ConvFtfTranslationActivity.this::showMoreMenu);

        // The checks run in order. First, a toast and return if StringUtils.isSame reports the two
        // codes match. Then the isPairAllowed checks for the listed codes. Only after both does
        // the view model's usage check run with 3; starting or ending the talk happens in its
        // onAllowed callback.
        binding.btnSrcTalk.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (StringUtils.isSame(srcLang, outLang)) {
                    ToastUtil.show(ConvFtfTranslationActivity.this, getString(R.string.ysai_language_same_tip));
                    return;
                }

                if (!StringUtils.isPairAllowed(srcLang, outLang, "cn_tibetan", "cn") ||
                    !StringUtils.isPairAllowed(srcLang, outLang, "cn_uyghur", "cn")) {
                    ToastUtil.show(ConvFtfTranslationActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                    return;
                }

                viewModel.checkUsage(3, new UsageChecker.Callback() {
                    @Override
                    public void onAllowed() {
                        // When idle, any running session is stopped before source-side talk mode
                        // is entered. Pressing again while role is A ends the session and stops
                        // the source audio.
                        if (role == null) {
                            SessionManager.getInstance().stop();
                            enterSrcTalkMode();
                            UsageTracker.getInstance().onTalkStart();
                            startTime = System.currentTimeMillis();
                        } else if (role == Role.B) {

                        } else if (role == Role.A) {
                            exitSrcTalkMode();
                            UsageTracker.getInstance().onTalkEnd((System.currentTimeMillis() - startTime) / 1000);
                            AudioController.getInstance().stopSrcAudio();
                        }
                    }

                    @Override
                    public void onExceeded() {
                        showUsageExceededDialog();
                    }
                });
            }
        });

        binding.btnOutTalk.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                if (StringUtils.isSame(srcLang, outLang)) {
                    ToastUtil.show(ConvFtfTranslationActivity.this, getString(R.string.ysai_language_same_tip));
                    return;
                }

                if (!StringUtils.isPairAllowed(srcLang, outLang, "cn_tibetan", "cn") ||
                    !StringUtils.isPairAllowed(srcLang, outLang, "cn_uyghur", "cn")) {
                    ToastUtil.show(ConvFtfTranslationActivity.this, getString(R.string.ysai_language_only_chinese_tip));
                    return;
                }
                // Mirrors the source button, but with roles swapped: idle enters output-side talk
                // mode, and role B ends it and stops audio.
                if (role == null) {
                    SessionManager.getInstance().stop();
                    enterOutTalkMode();
                    UsageTracker.getInstance().onTalkStart();
                    startTime = System.currentTimeMillis();
                } else if (role == Role.A) {

                } else if (role == Role.B) {
                    exitOutTalkMode();
                    UsageTracker.getInstance().onTalkEnd((System.currentTimeMillis() - startTime) / 1000);
                    AudioController.getInstance().stopAudio();
                }
            }
        });

        binding.ivSwap.setOnClickListener(v -> swapLanguages());

        binding.llSrcLanguage.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguageSelector(LangSide.SRC);
            }
        });

        binding.llOutLanguage.setOnClickListener(new ClickAction() {
            @Override
            public void onClick() {
                showLanguageSelector(LangSide.OUT);
            }
        });
    }

    /**
     * runOnUiThread runs the block at once on the main thread, or posts it otherwise. role and the
     * ASR languages are set on the calling thread. role must be assigned before startAsr, because
     * startAsr passes role.name().
     */
    public final void enterSrcTalkMode() {
        runOnUiThread(() -> {
            String hint = ConvHintTexts.getSpeakingHint(srcLang);
            binding.tvSrcHint.setText(hint);

            // While one side talks, the language bar, swap, opposite talk button and more icon are
            // dimmed to 35% and disabled, so the languages cannot change mid-session.
            binding.llLanguageBar.setAlpha(0.35f);
            binding.llSrcLanguage.setEnabled(false);
            binding.llOutLanguage.setEnabled(false);
            binding.ivSwap.setEnabled(false);

            binding.btnOutTalk.setEnabled(false);
            binding.btnOutTalk.setAlpha(0.35f);
            binding.ivMore.setAlpha(0.35f);
            binding.ivMore.setEnabled(false);

            animateHints(binding.rippleSrc1, binding.rippleSrc2, binding.btnSrcTalk, false);
        });

        role = Role.A;
        setAsrLanguages(srcLang, outLang);
        startAsr();
    }

    public final void exitSrcTalkMode() {
        runOnUiThread(() -> {
            String hint = ConvHintTexts.getIdleHint(srcLang);
            binding.tvSrcHint.setText(hint);

            binding.llLanguageBar.setAlpha(1f);
            binding.llSrcLanguage.setEnabled(true);
            binding.llOutLanguage.setEnabled(true);
            binding.ivSwap.setEnabled(true);
            binding.btnOutTalk.setEnabled(true);
            binding.btnOutTalk.setAlpha(1f);
            binding.ivMore.setAlpha(1f);
            binding.ivMore.setEnabled(true);

            resetHintAnimation(binding.rippleSrc1, binding.rippleSrc2, false);
        });

        // Cleared before stopAsr, so a later refreshTexts call updates the hints again.
        role = null;
        stopAsr();
    }

    public final void enterOutTalkMode() {
        runOnUiThread(() -> {
            String hint = ConvHintTexts.getSpeakingHint(outLang);
            binding.tvOutHint.setText(hint);

            binding.llLanguageBar.setAlpha(0.35f);
            binding.llSrcLanguage.setEnabled(false);
            binding.llOutLanguage.setEnabled(false);
            binding.ivSwap.setEnabled(false);
            binding.btnSrcTalk.setEnabled(false);
            binding.btnSrcTalk.setAlpha(0.35f);

            // Passes isTop true, so the set is stored in topAnimatorSet and exitOutTalkMode
            // cancels that one. This side leaves ivMore alone, unlike the source side.
            animateHints(binding.rippleOut1, binding.rippleOut2, binding.btnOutTalk, true);
        });

        role = Role.B;
        setAsrLanguages(outLang, srcLang);
        startAsr();
    }

    public final void exitOutTalkMode() {
        runOnUiThread(() -> {
            String hint = ConvHintTexts.getIdleHint(outLang);
            binding.tvOutHint.setText(hint);

            binding.llLanguageBar.setAlpha(1f);
            binding.llSrcLanguage.setEnabled(true);
            binding.llOutLanguage.setEnabled(true);
            binding.ivSwap.setEnabled(true);
            binding.btnSrcTalk.setEnabled(true);
            binding.btnSrcTalk.setAlpha(1f);

            resetHintAnimation(binding.rippleOut1, binding.rippleOut2, true);
        });

        role = null;
        stopAsr();
    }

    public final void startAsr() {
        Logger.d(TAG, "startASR");
        // Throws NullPointerException if role is null; the enter methods always set it first.
        viewModel.startAsr(role.name(), asrSrcLang, asrOutLang);
    }

    public final void stopAsr() {
        Logger.d(TAG, "stopASR");
        viewModel.stopAsr();
    }

    public final void animateHints(View hint1, View hint2, View button, boolean isTop) {
        hint1.setVisibility(View.VISIBLE);
        hint2.setVisibility(View.VISIBLE);

        // Before the first layout getWidth and getHeight return 0, so a 160 by 40 dp size is used
        // instead to avoid dividing by zero.
        int btnW = button.getWidth();
        int btnH = button.getHeight();
        if (btnW == 0 || btnH == 0) {
            btnW = DensityUtils.dp2px(this, 160f);
            btnH = DensityUtils.dp2px(this, 40f);
        }

        // The rings grow 24 dp past the button in each direction. Example with 1 px per dp and a
        // 160 by 40 button: 184/160 gives scaleX 1.15, and 64/40 gives scaleY 1.6.
        float targetW = btnW + DensityUtils.dp2px(this, 24f);
        float targetH = btnH + DensityUtils.dp2px(this, 24f);
        float targetSx = targetW / btnW;
        float targetSy = targetH / btnH;

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator s1X = ObjectAnimator.ofFloat(hint1, "scaleX", 1f, targetSx);
        s1X.setRepeatCount(ObjectAnimator.INFINITE);
        s1X.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator s1Y = ObjectAnimator.ofFloat(hint1, "scaleY", 1f, targetSy);
        s1Y.setRepeatCount(ObjectAnimator.INFINITE);
        s1Y.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator a1 = ObjectAnimator.ofFloat(hint1, "alpha", 1f, 0f);
        a1.setRepeatCount(ObjectAnimator.INFINITE);
        a1.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator s2X = ObjectAnimator.ofFloat(hint2, "scaleX", 1f, targetSx);
        s2X.setRepeatCount(ObjectAnimator.INFINITE);
        s2X.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator s2Y = ObjectAnimator.ofFloat(hint2, "scaleY", 1f, targetSy);
        s2Y.setRepeatCount(ObjectAnimator.INFINITE);
        s2Y.setRepeatMode(ObjectAnimator.RESTART);

        ObjectAnimator a2 = ObjectAnimator.ofFloat(hint2, "alpha", 1f, 0f);
        a2.setRepeatCount(ObjectAnimator.INFINITE);
        a2.setRepeatMode(ObjectAnimator.RESTART);

        // The second ring starts 750 ms after the first. Start delay is applied only once, not on
        // each repeat, so the two 2000 ms loops stay offset and the rings pulse one after the
        // other.
        long delay = 750;
        s2X.setStartDelay(delay);
        s2Y.setStartDelay(delay);
        a2.setStartDelay(delay);

        set.playTogether(s1X, s1Y, a1, s2X, s2Y, a2);
        set.setDuration(2000);
        set.start();

        if (isTop) {
            topAnimatorSet = set;
        } else {
            bottomAnimatorSet = set;
        }
    }

    /**
     * The set is cancelled before the views are reset; otherwise a running animator would
     * overwrite the scale and alpha set here. Resetting to 1 makes the next animateHints start
     * from the button size.
     */
    public final void resetHintAnimation(View hint1, View hint2, boolean isTop) {
        AnimatorSet set = isTop ? topAnimatorSet : bottomAnimatorSet;
        if (set != null) {
            set.cancel();
        }

        hint1.setVisibility(View.GONE);
        hint2.setVisibility(View.GONE);

        hint1.setScaleX(1f);
        hint1.setScaleY(1f);
        hint1.setAlpha(1f);

        hint2.setScaleX(1f);
        hint2.setScaleY(1f);
        hint2.setAlpha(1f);
    }

    public final void showMoreMenu(View anchor) {
        // The popup is inflated once and reused on later taps; the clear row closes the popup
        // before asking for confirmation.
        if (moreMenu == null) {
            BubbleLayout layout = (BubbleLayout) getLayoutInflater()
                    .inflate(R.layout.ai_popup_ftf_more, null);
            moreMenu = BubblePopupHelper.create(this, layout);

            layout.findViewById(R.id.ll_clear).setOnClickListener(v -> {
                moreMenu.dismiss();
                showDeleteConfirmDialog();
            });
        }

        int xOff = 0;
        // A negative offset moves the dropdown up from below the anchor. With a 48 px anchor and
        // 16 dp equal to 16 px, yOff is -112, so the bubble appears above the icon.
        int yOff = -anchor.getHeight() - anchor.getHeight() - DensityUtils.dp2px(this, 16f);
        moreMenu.showAsDropDown(anchor, xOff, yOff);
    }

    public final void swapLanguages() {
        String temp = srcLang;
        srcLang = outLang;
        outLang = temp;

        // Resets the ASR order to (src, out); this is safe because swap is disabled while a side
        // is talking.
        setAsrLanguages(srcLang, outLang);

        saveLanguages();
        binding.tvSrcLanguage.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvOutLanguage.setText(LanguageHelper.getLanguageName(this, outLang));

        // The adapters get the languages crossed: the source list gets outLang and the output list
        // gets srcLang, matching loadLanguages and applyLanguage.
        srcAdapter.setLanguage(outLang);
        outAdapter.setLanguage(srcLang);

        refreshTexts();
    }

    private void showDeleteConfirmDialog() {
        if (confirmDialog.isAdded()) return;
        confirmDialog.setTitleText(getString(R.string.ysai_tip));
        confirmDialog.setMessageText(getString(R.string.ysai_delete_confirm_tip));
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                viewModel.clearRecords();
                ToastUtil.show(ConvFtfTranslationActivity.this, getString(R.string.ysai_delete_success));
            }

            @Override
            public void onCancel() {

            }
        });
        confirmDialog.show(getSupportFragmentManager(), TAG);
    }

    private void showRecordingExitDialog() {
        if (confirmDialog.isAdded()) return;
        confirmDialog.setTitleText(getString(R.string.ysai_tip));
        confirmDialog.setMessageText(getString(R.string.ysai_record_tip));
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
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
        confirmDialog.setTitleText(getString(R.string.ysai_usage_exceeded_title));
        confirmDialog.setMessageText(getString(R.string.ysai_usage_exceeded_msg));
        confirmDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        confirmDialog.setListener(new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                RechargeNavigator.openRecharge(ConvFtfTranslationActivity.this);
            }

            @Override
            public void onCancel() {
            }
        });
        confirmDialog.show(getSupportFragmentManager(), TAG);
    }

    private void showLanguageSelector(LangSide side) {
        LanguageSelectDialog selector = LanguageSelectDialog.newInstance();

        List<LanguageEntry> langs = LanguageHelper.getSupportedLanguages();
        // Marks only the entry whose code equals the current language for the chosen side, so the
        // sheet opens with that language selected.
        String current = (side == LangSide.SRC) ? srcLang : outLang;

        for (LanguageEntry item : langs) {
            item.setSelected(item.getCode().equals(current));
        }
        selector.setLanguages(langs);

        selector.setListener(item -> applyLanguage(side, item.getCode()));
        selector.show(getSupportFragmentManager(), "LanguageSelectorBottomSheet");
    }

    /**
     * Changes only the chosen side, then repeats the same follow-up steps as swapLanguages: ASR
     * order, save, adapter languages and hint texts.
     */
    private void applyLanguage(LangSide side, String lang) {
        if (side == LangSide.SRC) {
            srcLang = lang;
            binding.tvSrcLanguage.setText(LanguageHelper.getLanguageName(this, srcLang));
        } else {
            outLang = lang;
            binding.tvOutLanguage.setText(LanguageHelper.getLanguageName(this, outLang));
        }

        setAsrLanguages(srcLang, outLang);
        saveLanguages();
        srcAdapter.setLanguage(outLang);
        outAdapter.setLanguage(srcLang);
        refreshTexts();
    }

    private void scrollListsToEnd() {
        runOnUiThread(() -> {
            // Checks binding because the runnable is posted 100 ms after a record update.
            if (binding != null) {
                scrollToLastItem(binding.rvSource, srcAdapter.getItemCount() - 1);
                scrollToLastItem(binding.rvTarget, outAdapter.getItemCount() - 1);
            }
        });
    }

    /**
     * A negative pos, meaning an empty adapter, returns at once. scrollToPosition alone can leave
     * the last item partly under the bottom padding, so a pre-draw listener corrects this after
     * layout.
     */
    public final void scrollToLastItem(RecyclerView recyclerView, int pos) {
        if (pos < 0) return;

        ViewTreeObserver.OnPreDrawListener listener =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                    // Removes itself on the first call, so the correction runs only once per
                    // scroll request.
                    observer.removeOnPreDrawListener(this);

                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    View itemView = (manager != null) ? manager.findViewByPosition(pos) : null;

                    // Scroll further so the bottom of the item is not cut off by the padding
                    if (itemView != null) {
                        int paddingBottom = recyclerView.getPaddingBottom();
                        int visibleTop = recyclerView.getHeight() - paddingBottom;
                        int itemBottom = manager.getDecoratedBottom(itemView);
                        // Example: height 1000 and paddingBottom 120 give visibleTop 880; an item
                        // bottom of 950 gives an offset of 70 px, which is scrolled. An offset of
                        // zero or less means the item is already fully visible.
                        int offset = itemBottom - visibleTop;

                        if (offset > 0) {
                            recyclerView.scrollBy(0, offset);
                        }
                    }
                    // Returning true lets the current frame draw.
                    return true;
                }
            };

        // The listener is added before scrollToPosition so it sees the first pre-draw after the
        // scroll's layout.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(listener);
        recyclerView.scrollToPosition(pos);
    }

    public final void setAsrLanguages(String fromLang, String toLang) {
        this.asrSrcLang = fromLang;
        this.asrOutLang = toLang;
    }

    public final void refreshTexts() {
        // Skipped while a side talks, so a language change cannot replace the speaking hint set by
        // the enter methods.
        if (role == null) {
            String srcHint = ConvHintTexts.getIdleHint(srcLang);
            String outHint = ConvHintTexts.getIdleHint(outLang);

            String srcWelcome = ConvHintTexts.getWelcomeText(srcLang);
            String outWelcome = ConvHintTexts.getWelcomeText(outLang);

            binding.tvSrcHint.setText(srcHint);
            binding.tvOutHint.setText(outHint);

            binding.tvSrcWelcome.setText(srcWelcome);
            binding.tvOutWelcome.setText(outWelcome);
        }
    }

    private void loadLanguages() {
        // Falls back to the helper's defaults when no saved value exists; saveLanguages writes the
        // same two keys.
        srcLang = PrefsCache.getInstance()
                .getString("ct_lang_in", LanguageHelper.getDefaultLanguage());
        outLang = PrefsCache.getInstance()
                .getString("ct_lang_out", LanguageHelper.getFallbackLanguage());

        binding.tvSrcLanguage.setText(LanguageHelper.getLanguageName(this, srcLang));
        binding.tvOutLanguage.setText(LanguageHelper.getLanguageName(this, outLang));

        srcAdapter.setLanguage(outLang);
        outAdapter.setLanguage(srcLang);
        refreshTexts();
    }

    private void saveLanguages() {
        PrefsCache.getInstance().putString("ct_lang_in", srcLang);
        PrefsCache.getInstance().putString("ct_lang_out", outLang);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the session and audio so they do not run after the screen is gone; recording
        // itself is stopped earlier, in onStop.
        SessionManager.getInstance().stop();
        AudioController.getInstance().stopAudio();
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewModel is created in initData, which must run before the first onResume.
        viewModel.refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Recording stops whenever the screen is no longer visible, including when it goes to the
        // background, not only when it is finished.
        viewModel.stopRecording();
    }

}
