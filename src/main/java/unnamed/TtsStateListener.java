/*
 * Tracks speech playback for the model and, when the model's own utterance ends, releases the hold
 * on new user input.
 */
package unnamed;

/**
 * TTS 状态监听。播放结束只处理 VoiceAssistantModelImplIfApi 的 speak。
 */
public class TtsStateListener implements SessionManager.SessionListener {
    private final VoiceAssistantModelImpl2 model;

    public TtsStateListener(final VoiceAssistantModelImpl2 model) {
        this.model = model;
    }

    @Override
    public void onStart(String tag) {
        VoiceAssistantModelImpl2.dispatchPlaybackState(model, true);
    }

    @Override
    public void onComplete(String tag) {
        // Completions with any other tag are ignored, while every start event marks the latest
        // assistant item as playing whatever its tag.
        if (!"VoiceAssistantModelImplIfApi".equals(tag)) {
            return;
        }
        VoiceAssistantModelImpl2.dispatchPlaybackState(model, false);
        SessionManager.getInstance().removeListener(this);
        // Decremented and clamped at zero, so a completion arriving after stop or interrupt has
        // reset the count to zero cannot leave it negative.
        VoiceAssistantModelImpl2.setTtsActiveCount(model, VoiceAssistantModelImpl2.getTtsActiveCount(model) - 1);
        if (VoiceAssistantModelImpl2.getTtsActiveCount(model) < 0) {
            VoiceAssistantModelImpl2.setTtsActiveCount(model, 0);
        }
        VoiceAssistantModelImpl2.setLastTtsEndTime(model, System.currentTimeMillis());
        Logger.i("VoiceAssistantModelImplIfApi", "TTS 结束, ttsActiveCount=" + VoiceAssistantModelImpl2.getTtsActiveCount(model));
        // A sentence recognised while speech was playing was parked in the model. It is cleared
        // first so it is handled only once, then added as a user message and sent to the LLM on
        // the main thread.
        String pending = VoiceAssistantModelImpl2.getPendingText(model);
        if (pending != null) {
            VoiceAssistantModelImpl2.setPendingText(model, null);
            MainThreadHandler.getInstance().post(() -> {
                VoiceAssistantModelImpl2.addMessageFor(model, 0, pending);
                VoiceAssistantModelImpl2.dispatchLlmRequest(model, pending);
            });
        }
    }
}
