/*
 * Connects a speech assistant engine to the UI through lazily created live data, and runs manual
 * text-to-speech for single chat items alongside the engine's own playback. Engine callbacks push
 * errors, states, chat lists and tasks into the live data, and a change to an item's playing flag
 * is announced by posting its sid to currentSidLive. pendingSid tracks the item the engine reports
 * as playing and playingSid the item spoken manually through a TtsCallback; stopPlayback clears
 * both. release runs at most once, stopping all playback before it releases the engine.
 */
package unnamed;

import android.text.TextUtils;

import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.data.VoiceAssistantTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VoiceAssistantViewModel extends BaseViewModel {
    public static final String TAG = "VoiceAssistantViewModel";

    public final VoiceAssistantModel engine;
    public SettableLiveData<String> currentSidLive;
    public SettableLiveData<VoiceAssistantTask> taskLive;
    public SettableLiveData<ErrorMsg> errorLive;
    public SettableLiveData<List<AIChatListItem>> chatListLive;
    public SettableLiveData<StateInfo> stateLive;

    /**
     * Read inside the delayed task of playTts, so a release during the 300 ms wait cancels the
     * start.
     */
    public volatile boolean released = false;
    /**
     * Item the engine reports as playing; stopPlayback and onPlayStateChanged clear it.
     */
    public String pendingSid;
    /**
     * Item being spoken manually; a TtsCallback acts only while this still equals its own sid.
     */
    public String playingSid;
    public TtsCallback ttsCallback;

    /**
     * With a manual playback active, stopThen ends it and runs callback once the session stops;
     * otherwise the playing marks are cleared and callback runs at once.
     */
    private void stopTtsThen(Runnable callback) {
        if (ttsCallback != null) {
            ttsCallback.stopThen(callback);
            ttsCallback = null;
        } else {
            stopPlayback();
            if (callback != null) {
                callback.run();
            }
        }
    }

    public VoiceAssistantViewModel() {
        // Settings choose VoiceAssistantModelImpl first, VoiceAssistantModelImpl2 when isOversea,
        // and SparkVoiceAssistant otherwise.
        if (AppSettings.getInstance().isUseMicrosoftTranslation()) {
            engine = new VoiceAssistantModelImpl();
        } else if (AppSettings.getInstance().isOversea()) {
            engine = new VoiceAssistantModelImpl2();
        } else {
            engine = new SparkVoiceAssistant();
        }
        // Engine speech is not held back until the text answer has ended.
        engine.setDelayEnabled(false);
        // Listeners are set before start, so no early event is missed.
        bindEngineCallbacks();
        // The assistant listens from the moment the dialog creates its view model.
        engine.start();
    }

    public final void bindEngineCallbacks() {
        // Each listener drops its update while the matching live data has not yet been created by
        // its getter.
        engine.setErrorListener(msg -> {
            if (errorLive != null) errorLive.update(msg);
        });
        engine.setStateListener(info -> {
            if (stateLive != null) stateLive.update(info);
        });
        engine.setChatListener(list -> {
            if (chatListLive != null) {
                // Posts a new ArrayList, so the UI holds a different list object from the
                // engine's; the items inside are shared.
                chatListLive.update(new ArrayList<>(list));
            }
        });
        engine.setPlayingListener(sid -> onPlayStateChanged(sid));
        engine.setCommandCallback(task -> {
            if (taskLive != null) taskLive.update(task);
        });
    }

    public String processText(String text) {
        return engine.addUserMessage(text);
    }

    public SettableLiveData<StateInfo> getStateLive() {
        if (stateLive == null) stateLive = new SettableLiveData<>();
        return stateLive;
    }

    public SettableLiveData<VoiceAssistantTask> getTaskLive() {
        if (taskLive == null) taskLive = new SettableLiveData<>();
        return taskLive;
    }

    public void pause() {
        engine.pause();
    }

    public void cancelRecognition() {
        engine.markInterrupted();
    }

    public void reset() {
        // Stops manual and engine playback first, then interrupts the engine.
        stopAll();
        engine.interrupt();
    }

    public final void postSid(String sid) {
        if (currentSidLive != null) {
            currentSidLive.update(sid);
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        release();
    }

    public void release() {
        // A second call, for example onCleared after an explicit release, returns here.
        if (released) return;
        released = true;
        stopAll();
        engine.release();
    }

    public void playTts(String sid) {
        List<AIChatListItem> list = chatListLive == null ? null : chatListLive.getValue();
        if (list == null) return;
        AIChatListItem item = findItem(list, sid);
        if (item == null || TextUtils.isEmpty(item.getMsg())) return;

        // The new speaker starts only after the old one has stopped, plus a further 300 ms.
        stopTtsThen(() -> {
            MainThreadHandler.getInstance().postDelayed(() -> {
                if (released) return;
                ttsCallback = new TtsCallback(VoiceAssistantViewModel.this, sid);
                ttsCallback.startSpeaking();
            }, 300L);
        });
        // Set after stopping, because stopping an earlier manual playback clears it. It is
        // cleared again in onComplete, or when language detection fails.
        engine.setSuppressed(true);
    }

    public static class TtsCallback implements SessionManager.SessionListener {

        /**
         * Weak, so a pending language detection or speech session does not keep a cleared view
         * model alive.
         */
        public final WeakReference<VoiceAssistantViewModel> viewModelRef;
        public final String sid;

        public TtsCallback(VoiceAssistantViewModel viewModel, String sid) {
            this.viewModelRef = new WeakReference<>(viewModel);
            this.sid = sid;
        }

        @Override
        public void onStart(String tag) {
            Logger.d(TAG, "手动TTS onPlayStart: " + sid);
        }

        @Override
        public void onComplete(String tag) {
            Logger.d(TAG, "手动TTS onPlayEnd: " + sid);
            // Runs before the view model check, so the listener is dropped even when the view
            // model is gone.
            SessionManager.getInstance().removeListener(this);

            VoiceAssistantViewModel viewModel = viewModelRef.get();
            if (viewModel == null) return;

            viewModel.engine.setSuppressed(false);
            // Resets only state still owned by this sid; a newer manual playback keeps its own.
            if (TextUtils.equals(viewModel.playingSid, sid)) {
                viewModel.playingSid = null;
                List<AIChatListItem> list = viewModel.chatListLive == null ? null : viewModel.chatListLive.getValue();
                if (list != null) {
                    AIChatListItem item = viewModel.findItem(list, sid);
                    if (item != null) {
                        item.setPlaying(false);
                    }
                }
                viewModel.postSid(sid);
            }
        }

        public void startSpeaking() {
            VoiceAssistantViewModel viewModel = viewModelRef.get();
            if (viewModel == null) return;

            List<AIChatListItem> list = viewModel.chatListLive == null ? null : viewModel.chatListLive.getValue();
            if (list == null) return;

            AIChatListItem item = viewModel.findItem(list, sid);
            if (item == null || TextUtils.isEmpty(item.getMsg())) return;

            // Clears any engine or earlier manual playing mark and stops engine speech before this
            // item is marked playing.
            viewModel.stopPlayback();
            viewModel.playingSid = sid;
            item.setPlaying(true);
            viewModel.postSid(sid);

            LanguageDetector.getClient().identifyLanguage(item.getMsg())
                    .addOnSuccessListener(lang -> {
                        VoiceAssistantViewModel current = viewModelRef.get();
                        // Speaks only if no stop or newer playback has replaced this sid during
                        // detection.
                        if (current != null && TextUtils.equals(current.playingSid, sid)) {
                            SessionManager.getInstance().addListener(this);
                            SessionManager.getInstance().speak(TAG, item.getMsg(), lang);
                        }
                    })
                    .addOnFailureListener(error -> {
                        Logger.e(TAG, "语言识别失败: " + error.getMessage());
                        VoiceAssistantViewModel current = viewModelRef.get();
                        // Undoes the marks set in startSpeaking, including the suppression that
                        // playTts set.
                        if (current != null && TextUtils.equals(current.playingSid, sid)) {
                            current.playingSid = null;
                            current.engine.setSuppressed(false);
                            item.setPlaying(false);
                            current.postSid(sid);
                        }
                    });
        }

        public void stopThen(Runnable callback) {
            // Resets state synchronously before asking the session to stop, so the UI updates
            // without waiting for the stop.
            onComplete(TAG);
            SessionManager.getInstance().stop(callback);
        }
    }

    public void stopAll() {
        stopTtsThen(null);
        engine.stop();
    }

    public final void stopPlayback() {

        List<AIChatListItem> list = chatListLive == null ? null : chatListLive.getValue();
        // Posts a sid only when its item is still marked playing, but clears the sid either way.
        if (pendingSid != null && list != null) {
            AIChatListItem item = findItem(list, pendingSid);
            if (item != null && item.isPlaying()) {
                item.setPlaying(false);
                postSid(pendingSid);
            }
            pendingSid = null;
        }

        if (playingSid != null && list != null) {
            AIChatListItem item = findItem(list, playingSid);
            if (item != null && item.isPlaying()) {
                item.setPlaying(false);
                postSid(playingSid);
            }
            playingSid = null;
        }
        engine.stopTts();
    }

    public final void onPlayStateChanged(String sid) {
        List<AIChatListItem> list = chatListLive == null ? null : chatListLive.getValue();
        if (list == null) return;
        AIChatListItem item = findItem(list, sid);
        if (item == null) return;
        // When the engine starts an item during manual playback, for example pendingSid becoming a
        // while playingSid is b, the change is recorded but not posted.
        if (item.isPlaying()) {
            pendingSid = sid;
            if (playingSid != null) return;
        } else {
            // A stopped item clears pendingSid only if it is the one recorded there.
            if (TextUtils.equals(pendingSid, sid)) {
                pendingSid = null;
            }
        }
        postSid(sid);
    }

    /**
     * Linear scan that returns the first item whose sid matches, null-safe on both sides, or null
     * if none matches.
     */
    public final AIChatListItem findItem(List<AIChatListItem> list, String sid) {
        for (AIChatListItem item : list) {
            if (TextUtils.equals(item.getSid(), sid)) return item;
        }
        return null;
    }


    /**
     * Created on the first call; engine chat updates sent before then are lost.
     */
    public SettableLiveData<List<AIChatListItem>> getChatListLive() {
        if (chatListLive == null) chatListLive = new SettableLiveData<>();
        return chatListLive;
    }

    public SettableLiveData<ErrorMsg> getErrorLive() {
        if (errorLive == null) errorLive = new SettableLiveData<>();
        return errorLive;
    }

    public SettableLiveData<String> getSidLive() {
        if (currentSidLive == null) currentSidLive = new SettableLiveData<>();
        return currentSidLive;
    }

}
