/*
 * Runs a voice-call screen on top of a call view model. It shows errors as toasts, closes on
 * STOPPED, lists transcript messages and mirrors the mic state. The call starts only if
 * checkPermission(10) allows it; it then starts the view model's call and CallManager with 10, and
 * onDestroy stops CallManager with the same 10 and reports the duration. The system back, the back
 * button and the close button all end the screen, but the first two ask for confirmation while
 * isChatting is true. isTextShown remembers the show/hide-text choice so it can be restored when
 * the list is hidden.
 */
package com.selviro.ai.ui;

import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.selviro.ai.R;
import com.selviro.ai.ui.base.BaseActivity;

import unnamed.ActivityAiChatCallBinding;
import unnamed.AIChatCallAdapter;
import unnamed.AIChatCallViewModel;
import unnamed.Analytics;
import unnamed.CallManager;
import unnamed.ConfirmDialog;
import unnamed.MainThreadHandler;
import unnamed.RechargeNavigator;
import unnamed.TalkCallback;
import unnamed.ToastUtil;
import unnamed.WindowUtils;

/**
 * 通话页
 */
public class AIChatCallActivity extends BaseActivity<ActivityAiChatCallBinding> {

    public AIChatCallViewModel viewModel;
    public AIChatCallAdapter adapter;

    /**
     * Starts true. The list toggle reads it to decide which of the two text buttons becomes
     * visible again.
     */
    public boolean isTextShown = true;

    /**
     * Set only when the permission check allows the call; onDestroy subtracts it to get the call
     * length.
     */
    public long startTime;
    /**
     * The one dialog shared by the chatting tip and the usage-exceeded prompt, guarded by isAdded.
     */
    public final ConfirmDialog usageDialog = new ConfirmDialog();
    /**
     * Enabled from construction, so every system back goes through the isChatting check instead of
     * closing at once.
     */
    public final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (viewModel.isChatting()) {
                showChattingTipDialog();
            } else {
                finish();
            }
        }
    };

    @Override
    public ActivityAiChatCallBinding createBinding() {
        return ActivityAiChatCallBinding.inflate(getLayoutInflater());
    }

    @Override
    public void initViews() {
        WindowUtils.setImmersive(getWindow());

        adapter = new AIChatCallAdapter();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(false);

        binding.micButton.setSelected(true);
    }

    @Override
    public void initObservers() {
        viewModel = new ViewModelProvider(this).get(AIChatCallViewModel.class);

        viewModel.errorLiveData().observe(this, msg -> ToastUtil.show(this, msg.toString()));

        viewModel.stateLiveData().observe(this, si -> {
            // Only STOPPED is acted on, by closing the screen; other states change nothing here.
            switch (si.getState()) {
                case STOPPED:
                    finish();
                    break;
            }
        });

        // 监听聊天数据
        viewModel.listLiveData().observe(this, list -> {
            adapter.submitList(list);
            MainThreadHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Scrolls to the last index of the submitted list 100 ms later, after the
                    // adapter has had time to apply it.
                    binding.recyclerView.scrollToPosition(list.size() - 1);
                }
            }, 100);
        });

        // 监听麦克风状态
        viewModel.micStateLiveData().observe(this, value -> {
            // A true value unselects the mic and hides the wave view; false selects it and shows
            // the wave.
            if (value) {
                binding.micButton.setSelected(false);
                binding.waveView.setVisibility(View.INVISIBLE);
            } else {
                binding.micButton.setSelected(true);
                binding.waveView.setVisibility(View.VISIBLE);
            }
        });

        // The call starts only if allowed; a denial closes the screen without starting the view
        // model or CallManager.
        viewModel.checkPermission(10, new TalkCallback.TalkCallbackItem() {
            @Override
            public void onAllowed() {
                viewModel.startCall();
                startTime = System.currentTimeMillis();
                CallManager.getInstance().start(10);
            }

            @Override
            public void onUsageExceeded() {
                finish();
            }
        });
    }

    @Override
    public void bindListeners() {
        // Registers backPressCallback with this activity so system back uses the same confirmation
        // as the back button.
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);

        binding.backButton.setOnClickListener(v -> {
            if (viewModel.isChatting()) {
                showChattingTipDialog();
            } else {
                finish();
            }
        });

        // Swaps the two text buttons. The stored flag becomes false here and true in the hide
        // handler.
        binding.showTextButton.setOnClickListener(v -> {
            binding.showTextButton.setVisibility(View.INVISIBLE);
            binding.hideTextButton.setVisibility(View.VISIBLE);

            isTextShown = false;
        });

        binding.hideTextButton.setOnClickListener(v -> {
            binding.hideTextButton.setVisibility(View.INVISIBLE);
            binding.showTextButton.setVisibility(View.VISIBLE);

            isTextShown = true;
        });

        binding.toggleListButton.setOnClickListener(v -> {
            // Hiding the list brings back whichever text button isTextShown selects; showing the
            // list hides both.
            if (binding.recyclerView.getVisibility() == View.VISIBLE) {
                binding.toggleListButton.setSelected(false);
                binding.recyclerView.setVisibility(View.INVISIBLE);

                binding.showTextButton.setVisibility(isTextShown ? View.VISIBLE : View.INVISIBLE);
                binding.hideTextButton.setVisibility(isTextShown ? View.INVISIBLE : View.VISIBLE);
            } else {
                binding.toggleListButton.setSelected(true);
                binding.recyclerView.setVisibility(View.VISIBLE);

                binding.showTextButton.setVisibility(View.INVISIBLE);
                binding.hideTextButton.setVisibility(View.INVISIBLE);
            }
        });

        binding.micButton.setOnClickListener(v -> {
            // The mic button flips recording based on the view model's own isRecording state
            // rather than on the button's selected flag.
            if (viewModel.isRecording()) {
                viewModel.stopRecording();
            } else {
                viewModel.startRecording();
            }
        });

        binding.closeButton.setOnClickListener(v -> finish());
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (startTime != 0) {
            CallManager.getInstance().stop(10);

            // Integer seconds: for example, 125300 ms elapsed is reported as 125.
            Analytics.getInstance().trackCallDuration((System.currentTimeMillis() - startTime) / 1000);
        }
    }

    public final void showChattingTipDialog() {
        // Returns without doing anything if either dialog using usageDialog is already on screen.
        if (usageDialog.isAdded()) return;

        usageDialog.setTitle(getString(R.string.ysai_tip));
        usageDialog.setMessage(getString(R.string.ysai_ai_chatting_tip));
        usageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                // Confirming ends the screen, which triggers onDestroy's CallManager stop and
                // duration report.
                finish();
            }

            @Override
            public void onCancel() {
                // ignore
            }
        });
        usageDialog.show(getSupportFragmentManager(), logTag);
    }

    private void showUsageExceededDialog() {
        // Uses the same usageDialog instance, so its title, message, confirm text and callback
        // overwrite whatever the chatting tip set.
        if (usageDialog.isAdded()) return;

        usageDialog.setTitle(getString(R.string.ysai_usage_exceeded_title));
        usageDialog.setMessage(getString(R.string.ysai_usage_exceeded_msg));
        usageDialog.setConfirmText(getString(R.string.ysai_go_recharge));
        usageDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                RechargeNavigator.openRecharge(AIChatCallActivity.this);
            }

            @Override
            public void onCancel() {
                // ignore
            }
        });
        usageDialog.show(getSupportFragmentManager(), logTag);
    }
}
