/*
 * Shows a bottom-anchored dialog that lists chat items from a view model, follows the call state,
 * and closes itself after a quiet period. onCreateDialog calls setupDialog, which inflates the
 * binding, creates the view model and adapter, and registers the observers. Each non-empty chat
 * list is copied into the adapter, then a scroll to the last item is posted and the auto-dismiss
 * timer restarts. A STOPPED or START_FAILED state closes the dialog, and so does a task when a
 * listener is set. onDestroyView cancels pending callbacks, drops the listener, and resets and
 * releases the view model.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.VoiceAssistantTask;

import java.util.ArrayList;
import java.util.List;

public class VoiceAssistantDialog extends BaseDialogFragment {
    public static final String TAG = "VoiceAssistantDialogFragment";
    // 自动关闭延迟时间(毫秒)
    public static final long AUTO_DISMISS_DELAY_MS = 60000;

    /**
     * Callback for the host; onTask has an empty default, so implementers only need onDismiss.
     */
    public interface VoiceAssistantListener {
        void onDismiss();

        default void onTask(VoiceAssistantTask task) {

        }
    }

    public DialogVoiceAssistantBinding binding;
    public VoiceAssistantViewModel viewModel;
    public AIChatListAdapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Bound to the main looper, so the auto-dismiss runnable runs on the UI thread, where it reads
     * the adapter and calls dismiss.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public VoiceAssistantListener listener;
    /**
     * Mirrors the observed state: true on RUNNING, false on STOPPED or START_FAILED.
     */
    public boolean listening = false;
    /**
     * Read once by onResume, which clears it after scheduling the welcome speech; onDestroyView
     * also clears it.
     */
    public boolean playWelcome;
    public final TipDialog tipDialog = new TipDialog();
    /**
     * Set when the user starts dragging and cleared only when the list settles at its bottom;
     * while it is true, scrollToBottom does nothing.
     */
    public boolean userScrolling = false;

    /**
     * Kept as one instance so the same runnable can be posted after every list update and removed
     * by reference.
     */
    public final Runnable scrollToBottomTask = this::scrollToBottom;
    public final Runnable autoDismissTask = () -> {
        // 检查是否有正在播放的项目
        if (hasPlayingItem()) {
            // 如果有正在播放的项目，重新安排自动关闭任务
            scheduleAutoDismiss();
        } else {
            // 没有正在播放的项目，可以安全关闭对话框
            if (isAdded() && !isRemoving() && !isDetached()) {
                // The guard above skips a fragment that is no longer attached; dismiss can still
                // throw IllegalStateException, which is logged instead of propagated.
                try {
                    dismiss();
                } catch (IllegalStateException e) {
                    Logger.e(TAG, "dismiss failed: " + e.getMessage());
                }
            }
        }
    };

    public boolean shouldPlayWelcome() {
        return playWelcome;
    }

    /**
     * Must run before the dialog is created, because the binding, adapter and layout manager used
     * by every other method are assigned here; the observers are tied to this fragment's
     * lifecycle.
     */
    public final void setupDialog(AlertDialog.Builder dialogBuilder) {
        binding = DialogVoiceAssistantBinding.inflate(requireActivity().getLayoutInflater());
        dialogBuilder.setView(binding.getRoot());
        viewModel = new ViewModelProvider(this).get(VoiceAssistantViewModel.class);
        adapter = new AIChatListAdapter();
        // Stop halts all playback in the view model; play asks it to speak the clicked item by its
        // sid.
        adapter.setClickListener(new AIChatListAdapter.ItemClickListener() {
            @Override
            public void onStopClick(AIChatListItem item) {
                viewModel.stopAll();
            }

            @Override
            public void onPlayClick(AIChatListItem item) {
                viewModel.playTts(item.getSid());
            }
        });
        layoutManager = new LinearLayoutManager(requireContext());
        binding.chatRecyclerView.setLayoutManager(layoutManager);
        binding.chatRecyclerView.setAdapter(adapter);
        binding.chatRecyclerView.setHasFixedSize(false);

        binding.chatRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // A drag marks manual scrolling. Reaching idle clears the flag only when
                // canScrollVertically(1) is false, that is, when the list is at its bottom. A user
                // who stops mid-list therefore keeps automatic scrolling suppressed.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    userScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!recyclerView.canScrollVertically(1)) {
                        userScrolling = false;
                    }
                }
            }
        });

        binding.closeButton.setOnClickListener(v -> dismiss());
        viewModel.getChatListLive().observe(this, chatListItems -> {
            // Null or empty lists are ignored, so the list stays hidden and the timer is not
            // restarted until the first item arrives.
            if (chatListItems != null && !chatListItems.isEmpty()) {
                if (binding.chatRecyclerView.getVisibility() != View.VISIBLE) {
                    binding.chatRecyclerView.setVisibility(View.VISIBLE);
                }
                // A copy is submitted, so later changes to the observed list cannot alter what the
                // adapter holds.
                adapter.submitList(new ArrayList<>(chatListItems));
                // Posting defers the scroll until the RecyclerView has handled the new items, so
                // the last item's view and height can be looked up.
                binding.chatRecyclerView.post(scrollToBottomTask);
                // Each new list restarts the full countdown, so the dialog stays open while the
                // conversation continues.
                scheduleAutoDismiss();
            }
        });

        viewModel.getSidLive().observe(this, sid -> adapter.updateItemPlayState(sid));

        viewModel.getStateLive().observe(this, stateInfo -> {
            if (stateInfo == null) return;
            Logger.i(TAG, "AI Call state: " + stateInfo.getState());
            // STOPPED and START_FAILED are handled alike: listening ends and the dialog closes,
            // which reaches the listener through onDismiss.
            switch (stateInfo.getState()) {
                case RUNNING:
                    listening = true;
                    showListening();
                    break;
                case STOPPED:
                    listening = false;
                    dismiss();
                    break;
                case START_FAILED:
                    listening = false;
                    dismiss();
                    break;
                default:
                    break;
            }
        });
        viewModel.getErrorLive().observe(this, errorMsg -> {
            Logger.e(TAG, "AI Call error: " + errorMsg);
        });
        viewModel.getTaskLive().observe(this, voiceAssistantTask -> {
            if (voiceAssistantTask != null) {
                // Without a listener the task is dropped and the dialog stays open.
                if(listener!=null){
                    dismiss();
                    listener.onTask(voiceAssistantTask);
                }
            }
        });
    }

    private void scrollToBottom() {
        // Does nothing once the view is gone, before setup has run, or while the user is scrolling
        // by hand.
        if (binding == null || layoutManager == null || userScrolling) return;

        // An empty adapter gives -1, so no scroll is attempted.
        int lastPos = adapter.getItemCount() - 1;
        if (lastPos >= 0) {
            View lastChildView = layoutManager.findViewByPosition(lastPos);
            // An off-screen last item has no view, so a plain scrollToPosition brings it into
            // view.
            if (lastChildView == null) {
                binding.chatRecyclerView.scrollToPosition(lastPos);
            } else {
                int itemHeight = lastChildView.getHeight();
                int containerHeight = binding.chatRecyclerView.getHeight();
                // Example: a 900px item in a 600px list gives an offset of 300.
                // scrollToPositionWithOffset(lastPos, -300) then places the item's top 300px above
                // the list, so its bottom lines up with the list's bottom. An item that fits uses
                // a plain scroll.
                int offset = itemHeight - containerHeight;

                if (offset > 0) {
                    layoutManager.scrollToPositionWithOffset(lastPos, -offset);
                } else {
                    binding.chatRecyclerView.scrollToPosition(lastPos);
                }
            }
        }
    }

    /**
     * The early return keeps repeated calls from showing a second copy; confirming the tip also
     * closes this dialog, while cancelling does nothing.
     */
    private void showTipDialog() {
        if (tipDialog.isAdded()) {
            return;
        }

        tipDialog.setTitle(getString(R.string.ysai_tip));
        tipDialog.setContent(getString(R.string.ysai_ai_chatting_tip));
        tipDialog.setListener(new TipDialog.OnActionListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                dismiss();
            }
        });
        tipDialog.show(getChildFragmentManager(), TAG);
    }

    /**
     * The no-argument constructor lets the platform recreate the fragment; listener and
     * playWelcome are set through setters afterwards.
     */
    public VoiceAssistantDialog() {
    }

    /**
     * Scans the adapter's current list and relies on setupDialog having created the adapter.
     */
    public final boolean hasPlayingItem() {
        List<AIChatListItem> items = adapter.getCurrentList();
        for (AIChatListItem item : items) {
            if (item.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    public void setListener(VoiceAssistantListener listener) {
        this.listener = listener;
    }

    public void setPlayWelcome(boolean playWelcome) {
        this.playWelcome = playWelcome;
    }

    /**
     * Removing the runnable first keeps at most one pending auto-dismiss, so each call restarts
     * the full delay instead of stacking timers.
     */
    public final void scheduleAutoDismiss() {
        handler.removeCallbacks(autoDismissTask);
        handler.postDelayed(autoDismissTask, AUTO_DISMISS_DELAY_MS);
    }

    public final void cancelAutoDismiss() {
        handler.removeCallbacks(autoDismissTask);
    }

    public void stopChat() {
        if (viewModel != null) {
            viewModel.stopAll();
        }
    }

    public final void showListening() {
        binding.statusText.setText(R.string.ysai_listening);
        binding.listeningView.setVisibility(View.VISIBLE);
    }

    /**
     * Touches outside do not close the dialog, and the window gets a transparent background with
     * 40% dimming.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.AIBottomSheetDialogTheme);
        setupDialog(dialogBuilder);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.4f);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending work is cleared and the listener dropped, so neither a late scroll nor a late
        // callback reaches a destroyed view or host.
        handler.removeCallbacks(scrollToBottomTask);
        listener = null;
        playWelcome = false;
        cancelAutoDismiss();
        if (viewModel != null) {
            viewModel.reset();
            viewModel.release();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reports every dismissal, whether it comes from the close button, a state change, a task,
        // the tip dialog or the timer, as long as a listener is still set.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The welcome text is processed by the view model and spoken 500 ms later through the
        // shared main-thread handler; clearing the flag keeps later resumes from repeating it.
        if (playWelcome) {
            String welcome = getString(R.string.ysai_ivw_welcome_word_new);
            String welcome_en = viewModel.processText(welcome);
            MainThreadHandler.getInstance().postDelayed(() -> viewModel.playTts(welcome_en), 500L);
            playWelcome = false;
        }
        // Every resume cancels any running recognition and restarts the auto-dismiss timer.
        viewModel.cancelRecognition();
        scheduleAutoDismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                DisplayMetrics dm = new DisplayMetrics();
                requireActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                WindowManager.LayoutParams params = window.getAttributes();
                // Anchors the window at the bottom at full width, with its height following the
                // content.
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.x = 0;
                params.y = 0;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                WindowUtils.setLightMode(window, true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The view model is paused each time the dialog stops.
        if (viewModel != null) {
            viewModel.pause();
        }
    }
}
