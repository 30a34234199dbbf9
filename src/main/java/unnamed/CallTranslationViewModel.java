package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.StateInfo;
import com.selviro.ai.service.CallTransFloatWindowService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View model of the call translation screen. A session translates both sides of a phone call:
 * what the user says (the microphone, through the engine's own recorder) from the source to the
 * target language, and what the other party says (the call's downlink audio, fed to a second
 * engine) from the target to the source language. Each sentence becomes one ChatListItem (role
 * "me" or "other"); the timer counts the session's seconds and the latency is the time from a
 * sentence's last recognised text to its translation. When the session stops it is kept until
 * saveRecord stores it (CallTransStore) or reset discards it.
 *
 * The engines follow the backend settings as the other real-time screens do.
 */
public class CallTranslationViewModel extends ViewModel {
    public static final String TAG = "CallTranslationViewModel";
    public static final String ROLE_ME = "me";
    public static final String ROLE_OTHER = "other";

    private final MutableLiveData<List<ChatListItem>> transcripts = new MutableLiveData<>();
    private final MutableLiveData<Long> duration = new MutableLiveData<>();
    private final MutableLiveData<Long> latency = new MutableLiveData<>();
    private final MutableLiveData<StateInfo> state = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private final MutableLiveData<Boolean> speakerOn = new MutableLiveData<>();
    private final MutableLiveData<Boolean> micOn = new MutableLiveData<>();
    private final MutableLiveData<Integer> recordAction = new MutableLiveData<>();

    private final List<ChatListItem> items = new ArrayList<>();
    /** When each sentence (by row id) last got recognised text. */
    private final Map<String, Long> heardAt = new HashMap<>();
    private String srcLang = "";
    private String tranLang = "";
    private boolean autoStartEnabled = true;
    private volatile boolean running;
    private volatile boolean pendingSave;
    private long startTime;
    private long seconds;
    private AsrModel meEngine;
    private AsrModel otherEngine;
    private DownlinkCapture downlink;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            seconds = (System.currentTimeMillis() - startTime) / 1000;
            duration.setValue(seconds * 1000);
            MainThreadHandler.getInstance().postDelayed(this, 1000);
        }
    };

    public LiveData<List<ChatListItem>> getTranscripts() { return transcripts; }
    /** The session's elapsed time in milliseconds, counted in whole seconds. */
    public LiveData<Long> getDuration() { return duration; }
    public LiveData<Long> getLatency() { return latency; }
    public LiveData<StateInfo> getState() { return state; }
    public LiveData<Boolean> getLoading() { return loading; }
    public LiveData<Boolean> getSpeakerOn() { return speakerOn; }
    public LiveData<Boolean> getMicOn() { return micOn; }
    public LiveData<Integer> getRecordAction() { return recordAction; }

    /** Whether a phone call is connected. */
    public boolean isConnected() {
        return CallManager.getInstance().isPhoneCallConnected();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasPendingSave() {
        return pendingSave;
    }

    /** With auto start, loadStatus asks for a start (record action 1) when a call is already up. */
    public void setAutoStartEnabled(boolean enabled) {
        autoStartEnabled = enabled;
    }

    public void setLanguagePair(String src, String tran) {
        srcLang = src;
        tranLang = tran;
    }

    public void setSpeakerOn(boolean on) {
        AudioManager am = audioManager();
        if (am != null) am.setSpeakerphoneOn(on);
        speakerOn.setValue(on);
    }

    /** Mutes or unmutes the user's side: the microphone and its recognition. */
    public void setMicOn(boolean on) {
        AudioManager am = audioManager();
        if (am != null) am.setMicrophoneMute(!on);
        if (running && meEngine != null) {
            if (on) meEngine.resume();
            else meEngine.pause();
        }
        micOn.setValue(on);
    }

    /** Publishes the transcript held (the session not yet saved). */
    public void loadHistory() {
        publish();
    }

    /** Publishes the session state and the phone's speaker and microphone state. */
    public void loadStatus() {
        state.setValue(new StateInfo(running ? RecognitionState.RUNNING : RecognitionState.IDLE));
        AudioManager am = audioManager();
        speakerOn.setValue(am != null && am.isSpeakerphoneOn());
        micOn.setValue(am == null || !am.isMicrophoneMute());
        if (autoStartEnabled && !running && isConnected()) {
            recordAction.setValue(1);
        }
    }

    /** Asks the usage checker whether the usage type may be used; the answer goes to callback. */
    public void requestStart(int usageType, TalkCallback.TalkCallbackItem callback) {
        UsageChecker.getInstance().check(usageType, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                callback.onAllowed();
            }

            @Override
            public void onExceeded() {
                callback.onUsageExceeded();
            }
        });
    }

    /** Starts the session: both engines and the downlink capture. */
    public void begin() {
        if (running) return;
        state.setValue(new StateInfo(RecognitionState.STARTING));
        items.clear();
        heardAt.clear();
        publish();
        Context context = AppContextProvider.getContext();
        if (meEngine == null) meEngine = engine(context, "call_me.pcm", false);
        if (otherEngine == null) otherEngine = engine(context, "call_other.pcm", true);
        running = true;
        startTime = System.currentTimeMillis();
        seconds = 0;
        duration.setValue(0L);
        meEngine.start(ROLE_ME, srcLang, tranLang, true);
        otherEngine.start(ROLE_OTHER, tranLang, srcLang, true);
        downlink = new DownlinkCapture(otherEngine);
        downlink.start();
        MainThreadHandler.getInstance().postDelayed(ticker, 1000);
        state.setValue(new StateInfo(RecognitionState.RUNNING));
    }

    /** Ends the session; its transcript is kept for saveRecord. */
    public void stop() {
        if (!running) return;
        running = false;
        MainThreadHandler.getInstance().remove(ticker);
        seconds = (System.currentTimeMillis() - startTime) / 1000;
        if (downlink != null) {
            downlink.stop();
            downlink = null;
        }
        meEngine.stopRecognition();
        otherEngine.stopRecognition();
        state.setValue(new StateInfo(RecognitionState.STOPPED));
    }

    /** Stores the stopped session under name; callback gets its id (main thread). */
    public void saveRecord(String name, AsrModel.Callback2<Long> callback) {
        pendingSave = true;
        List<ChatListItem> copy = new ArrayList<>();
        for (ChatListItem item : items) copy.add(item.copy());
        final String src = srcLang;
        final String tran = tranLang;
        final long time = startTime;
        final long length = seconds;
        new Thread(() -> {
            long id = CallTransStore.getInstance().insert(name, src, tran, time, length, Json.toJson(copy));
            MainThreadHandler.getInstance().post(() -> {
                pendingSave = false;
                callback.onResult(id);
            });
        }, "CallTransSave").start();
    }

    /** Forgets the stopped session. */
    public void reset() {
        items.clear();
        heardAt.clear();
        publish();
        seconds = 0;
        duration.setValue(0L);
        state.setValue(new StateInfo(RecognitionState.IDLE));
    }

    @Override
    protected void onCleared() {
        stop();
        if (meEngine != null) meEngine.release();
        if (otherEngine != null) otherEngine.release();
    }

    private AsrModel engine(Context context, String pcmName, boolean external) {
        AsrModel engine = RecordViewModel.newAsrModel();
        engine.setPcmPath(new File(context.getCacheDir(), pcmName).getAbsolutePath());
        engine.setUseExternalAudio(external);
        engine.setResultListener(data -> {
            RTASRData copy = data.copy();   // the engines may change the object after handing it on
            MainThreadHandler.getInstance().post(() -> onResult(copy));
        });
        engine.setErrorListener(error -> Logger.e(TAG, "engine error: " + error));
        return engine;
    }

    /** Adds or updates the sentence's row (main thread). */
    void onResult(RTASRData data) {
        if (data == null || StringUtils.isEmpty(data.getData())) return;
        String id = data.getTag() + "-" + data.getPid();
        ChatListItem item = null;
        for (ChatListItem existing : items) {
            if (id.equals(existing.getId())) {
                item = existing;
                break;
            }
        }
        if (item == null) {
            item = new ChatListItem(id, data.getTag(), data.getData(), data.getLanguage(), "", data.getTranLanguage());
            items.add(item);
        }
        long now = System.currentTimeMillis();
        boolean newText = !data.getData().equals(item.getSrc()) || !heardAt.containsKey(id);
        item.setSrc(data.getData());
        if (data.getTranState() == 2 && data.getTransData() != null && StringUtils.isEmpty(item.getTrans())) {
            item.setTrans(data.getTransData().trim());
            Long heard = heardAt.get(id);
            latency.setValue(heard == null ? 0L : now - heard);
        } else if (newText) {
            heardAt.put(id, now);
        }
        item.setFinished(data.getDataState() >= 2);
        publish();
    }

    private void publish() {
        List<ChatListItem> copy = new ArrayList<>();
        for (ChatListItem item : items) copy.add(item.copy());
        transcripts.setValue(copy);
        CallTransFloatWindowService.setTranscript(copy);
    }

    private static AudioManager audioManager() {
        Context context = AppContextProvider.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Reads the call's downlink (the other party) in 40 ms frames of 16 kHz PCM for the engine. */
    static final class DownlinkCapture {
        private final AsrModel engine;
        private volatile boolean capturing;
        private Thread thread;

        DownlinkCapture(AsrModel engine) {
            this.engine = engine;
        }

        @SuppressLint("MissingPermission")
        void start() {
            capturing = true;
            thread = new Thread(() -> {
                int size = Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), 1280 * 4);
                AudioRecord record = null;
                try {
                    record = new AudioRecord(MediaRecorder.AudioSource.VOICE_DOWNLINK, 16000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
                    record.startRecording();
                } catch (RuntimeException e) {
                    Logger.e(TAG, "downlink capture failed: " + e.getMessage());
                    if (record != null) record.release();
                    return;
                }
                byte[] buffer = new byte[1280];
                while (capturing) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        byte[] frame = new byte[read];
                        System.arraycopy(buffer, 0, frame, 0, read);
                        engine.feedExternalAudio(frame);
                    } else {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                record.stop();
                record.release();
            }, "call-downlink");
            thread.start();
        }

        void stop() {
            capturing = false;
            Thread t = thread;
            if (t != null) {
                try {
                    t.join(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
