/*
 * Drives one recording on the connected card recorder and turns its events into LiveData for the
 * screen. The CardRecorder is made on construction, or later in onPageResume if no device was
 * connected then, and every command is dropped while it is null. Commands only ask the device:
 * started, paused and recordState change when the recorder's callbacks report back, and those
 * callbacks use postValue, so they may come from any thread. saveRecord exports the audio to a
 * file, fills a RecordInfoEntity from it and from the recorder's text, and stores it through
 * RecordRepository.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.database.entity.RecordInfoEntity;

/**
 * Recording on the connected card recorder (CardRecordActivity): start, pause, resume and stop go
 * to the device through a CardRecorder; the device's state, recorded time and PCM (for the
 * waveform) come back as LiveData; saveRecord keeps the audio (WAV) and the recognised text as a
 * record.
 */
public class CardRecordViewModel extends ViewModel {

    public static final String TAG = "CardRecordViewModel";

    /**
     * NEED_LANG is set when the recorder reports that no language is chosen. END is set after a
     * stop and stays until the next start callback.
     */
    public enum RecordState {
        IDLE, RECORDING, PAUSED, END, NEED_LANG
    }

    private final MutableLiveData<Boolean> started = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> paused = new MutableLiveData<>(false);
    private final MutableLiveData<Long> duration = new MutableLiveData<>(0L);
    private final MutableLiveData<short[]> pcm = new MutableLiveData<>();
    private final MutableLiveData<RecordState> recordState = new MutableLiveData<>(RecordState.IDLE);
    private final MutableLiveData<Boolean> saving = new MutableLiveData<>(false);

    /**
     * Null while no device is connected; cleanUp also sets it to null.
     */
    private CardRecorder recorder;
    private String language;
    private volatile boolean isStarted;
    private volatile boolean isPaused;
    /**
     * Holds the last value from the duration listener, in milliseconds. It is written from the
     * recorder's listener and read by getDuration, hence volatile.
     */
    private volatile long recordedMs;
    /**
     * Wall-clock time of the last start callback. It stays zero until one arrives, and saveRecord
     * treats zero as unknown.
     */
    private long startTime;

    public CardRecordViewModel() {
        initRecorder();
    }

    /**
     * Nothing is registered when no device is connected. The recorder gets the language chosen so
     * far, which is null before setLanguage.
     */
    private void initRecorder() {
        recorder = CardRecorder.forCurrentDevice();
        if (recorder == null) {
            return;
        }
        recorder.setLang(language);
        recorder.setCallback(new CardRecorder.Callback() {
            @Override
            public void onRecordStart() {
                isStarted = true;
                isPaused = false;
                startTime = System.currentTimeMillis();
                started.postValue(true);
                paused.postValue(false);
                recordState.postValue(RecordState.RECORDING);
            }

            @Override
            public void onRecordResume() {
                isPaused = false;
                paused.postValue(false);
                recordState.postValue(RecordState.RECORDING);
            }

            @Override
            public void onRecordPause() {
                isPaused = true;
                paused.postValue(true);
                recordState.postValue(RecordState.PAUSED);
            }

            @Override
            public void onRecordEnd() {
                isStarted = false;
                isPaused = false;
                started.postValue(false);
                paused.postValue(false);
                recordState.postValue(RecordState.END);
            }

            @Override
            public void onNeedSelectLang() {
                recordState.postValue(RecordState.NEED_LANG);
            }
        });
        // Copies at most length samples out of the recorder's buffer before posting, so the posted
        // array does not change if that buffer is filled again. With length 640 and a 1280-sample
        // buffer, 640 samples are posted.
        recorder.setPcmListener((data, length) -> {
            short[] copy = new short[Math.min(length, data.length)];
            System.arraycopy(data, 0, copy, 0, copy.length);
            pcm.postValue(copy);
        });
        recorder.setDurationListener(d -> {
            recordedMs = d;
            duration.postValue(d);
        });
    }

    public LiveData<Boolean> getStartedLiveData() {
        return started;
    }

    public LiveData<Boolean> getPausedLiveData() {
        return paused;
    }

    public LiveData<Long> getDurationLiveData() {
        return duration;
    }

    public LiveData<short[]> getPcmLiveData() {
        return pcm;
    }

    public LiveData<RecordState> getRecordStateLiveData() {
        return recordState;
    }

    public LiveData<Boolean> getSavingLiveData() {
        return saving;
    }

    public void setLanguage(String language) {
        this.language = language;
        if (recorder != null) {
            recorder.setLang(language);
        }
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isInCall() {
        return CardRecorder.isInCall();
    }

    /**
     * Takes the larger of the last reported time and the recorder's own count, so a save made just
     * after a listener update still gets the newest length. For example, 12000 reported and 12400
     * counted gives 12400.
     */
    public long getDuration() {
        return recorder != null ? Math.max(recordedMs, recorder.getDuration()) : recordedMs;
    }

    /**
     * Only asks the device to start; the LiveData changes when onRecordStart comes back.
     */
    public void startRecord() {
        if (recorder == null) {
            Logger.w(TAG, "no card recorder connected");
            return;
        }
        recorder.start();
    }

    public void pauseRecord() {
        if (recorder != null) recorder.pause();
    }

    public void resumeRecord() {
        if (recorder != null) recorder.resume();
    }

    public void stopRecord() {
        if (recorder != null) recorder.stop();
    }

    /** Drops the recording's audio. */
    public void discardRecord() {
        if (recorder != null) recorder.discard();
    }

    /**
     * Saves what was recorded as a card record named name (a time stamp when empty); the callback,
     * if any, gets the id (-1 when nothing could be saved) on the main thread.
     */
    public void saveRecord(String name, RecordModel.ResultCallback<Long> callback) {
        // Without a recorder, the callback gets -1 at once on the caller's thread, while all later
        // results are posted to the main thread.
        if (recorder == null) {
            if (callback != null) callback.onResult(-1L);
            return;
        }
        // setValue needs the main thread, so saveRecord must be called there. The export callback
        // may run elsewhere, so it clears saving with postValue.
        saving.setValue(true);
        final CardRecorder r = recorder;
        final long length = getDuration();
        // Without a start time, the begin time is worked back from the length: 30000 ms recorded
        // gives now minus 30000 ms.
        final long begin = startTime > 0 ? startTime : System.currentTimeMillis() - length;
        r.exportToFile(path -> {
            // A null or empty path means the export gave no file, so saving is cleared and the
            // callback gets -1.
            if (StringUtils.isEmpty(path)) {
                saving.postValue(false);
                if (callback != null) MainThreadHandler.getInstance().post(() -> callback.onResult(-1L));
                return;
            }
            RecordInfoEntity entity = new RecordInfoEntity();
            // When name is null or empty, the title falls back to a file name formatted from the
            // begin time.
            entity.setTitle(StringUtils.isEmpty(name) ? TimeFormat.formatFileName(begin) : name.trim());
            entity.setAddTime(begin);
            entity.setStartTime(begin);
            entity.setEndTime(System.currentTimeMillis());
            entity.setDuration(length);
            entity.setFilePath(path);
            entity.setLang(r.getLang());
            entity.setRecordType(RecordInfoEntity.TYPE_CARD);
            entity.setTextData(r.getTextData());
            entity.setListData(Json.toJson(r.getListData()));
            RecordRepository.getInstance().save(entity, id -> {
                saving.postValue(false);
                if (callback != null) MainThreadHandler.getInstance().post(() -> callback.onResult(id));
            });
        });
    }

    /** Back on screen: a device connected meanwhile gets a recorder. */
    public void onPageResume() {
        // Calls initRecorder only when there is no recorder, so a live recorder keeps its
        // callbacks and state.
        if (recorder == null) {
            initRecorder();
        }
    }

    public void release() {
        if (recorder != null) recorder.release();
    }

    /** Forgets the recorder and the recording's state. */
    public void cleanUp() {
        // Drops the recorder without calling release, and leaves startTime and the LiveData values
        // as they are.
        recorder = null;
        isStarted = false;
        isPaused = false;
        recordedMs = 0;
    }

    @Override
    protected void onCleared() {
        // Releases the recorder when the view model goes away and nulls it, so later commands do
        // nothing.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onCleared();
    }
}
