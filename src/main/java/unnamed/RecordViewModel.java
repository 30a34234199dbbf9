package unnamed;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.ErrorMsg;
import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.RecordPartListItem;
import com.selviro.ai.database.entity.RecordInfoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live recording with the microphone (RecordActivity): a real-time recogniser records and
 * recognises; its sentences fill the content list; save keeps the audio (AAC) and the text as a
 * record. The recogniser follows the settings as for card recordings: Microsoft, else oversea
 * (iFlytek API or SparkChain oversea), else SparkChain.
 */
public class RecordViewModel extends ViewModel {

    public static final String TAG = "RecordViewModel";

    /** Shorter recordings are not saved. */
    public static final long MIN_DURATION_MS = 1000;

    private final MutableLiveData<List<RecordPartListItem>> contentList = new MutableLiveData<>();
    private final MutableLiveData<Long> duration = new MutableLiveData<>(0L);
    private final MutableLiveData<Double> volume = new MutableLiveData<>(0d);
    private final MutableLiveData<ErrorMsg> error = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();

    /** Sentences by recogniser pid, in first-seen order. */
    private final Map<String, RecordPartListItem> parts = new LinkedHashMap<>();
    private final Map<String, String> texts = new LinkedHashMap<>();

    private AsrModel asrModel;
    private String lang;
    private String pcmPath;
    private long startTime;
    private boolean started;
    private boolean paused;

    /** The real-time recogniser the settings pick. */
    public static AsrModel newAsrModel() {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isUseMicrosoftTranslation()) {
            return new AzureRtasrModel();
        } else if (settings.isOversea()) {
            return settings.isUseIflyApi() ? new RtasrApiModelImpl() : new OverseasRtasrModel();
        }
        return new RtasrModelImpl2();
    }

    public LiveData<List<RecordPartListItem>> getContentList() {
        return contentList;
    }

    public LiveData<Long> getDuration() {
        return duration;
    }

    public LiveData<Double> getVolume() {
        return volume;
    }

    public LiveData<ErrorMsg> getError() {
        return error;
    }

    /** True while a save runs. */
    public LiveData<Boolean> getLoading() {
        return loading;
    }

    /** Whether the screen shows the recording; nothing depends on it: results are always kept. */
    public void setActive(boolean active) {
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    /** When the current recording was started. */
    public long getStartTime() {
        return startTime;
    }

    public boolean isTooShort() {
        Long d = duration.getValue();
        long recorded = Math.max(d == null ? 0 : d, asrModel == null ? 0 : asrModel.getDuration());
        return recorded < MIN_DURATION_MS;
    }

    /** The usage check of this feature (type 8): only onAllowed lets recording go on. */
    public void checkUsage(int type, UsageChecker.Callback callback) {
        UsageChecker.getInstance().check(type, callback);
    }

    public void start(String lang) {
        if (started) {
            return;
        }
        this.lang = lang;
        Context context = AppContextProvider.getContext();
        parts.clear();
        texts.clear();
        contentList.postValue(new ArrayList<>());
        pcmPath = context.getCacheDir() + File.separator + "record_" + System.currentTimeMillis() + ".pcm";
        asrModel = newAsrModel();
        asrModel.setCachePath(pcmPath);
        asrModel.setSpeakerDiarization(true);
        asrModel.setResultCallback(this::onResult);
        asrModel.setDurationCallback(d -> duration.postValue(d));
        asrModel.setVolumeCallback(v -> volume.postValue(v));
        asrModel.setErrorCallback(e -> {
            Logger.e(TAG, "asr error " + e);
            error.postValue(e);
        });
        started = true;
        paused = false;
        startTime = System.currentTimeMillis();
        asrModel.startWithLanguage(TAG, lang);
    }

    private void onResult(RTASRData data) {
        if (data == null || StringUtils.isEmpty(data.getPid())) {
            return;
        }
        String text = StringUtils.clean(data.getData());
        if (StringUtils.isEmpty(text)) {
            return;
        }
        synchronized (parts) {
            Long d = duration.getValue();
            RecordPartListItem old = parts.get(data.getPid());
            long time = old != null ? old.getTime() : (d == null ? 0 : d);
            parts.put(data.getPid(), new RecordPartListItem(data.getPid(), text, time, data.getRole()));
            texts.put(data.getPid(), data.getData());
            contentList.postValue(new ArrayList<>(parts.values()));
        }
    }

    public void pause() {
        if (!started || paused || asrModel == null) {
            return;
        }
        paused = true;
        asrModel.pause();
    }

    public void resume() {
        if (!started || !paused || asrModel == null) {
            return;
        }
        paused = false;
        asrModel.resume();
    }

    /**
     * Ends the recording and saves it as a record named name (a time stamp when empty); the
     * callback, if any, gets the new id on the main thread.
     */
    public void save(String name, RecordModel.ResultCallback<Long> callback) {
        if (!started || asrModel == null) {
            return;
        }
        started = false;
        paused = false;
        loading.postValue(true);
        final AsrModel model = asrModel;
        String title = StringUtils.isEmpty(name) ? TimeFormat.formatFileName(startTime) : name.trim();
        final RecordInfoEntity entity = newRecord(title, startTime, lang);
        Long d = duration.getValue();
        entity.setDuration(Math.max(d == null ? 0 : d, model.getDuration()));
        synchronized (parts) {
            entity.setListData(Json.toJson(new ArrayList<>(parts.values())));
            StringBuilder text = new StringBuilder();
            for (String t : texts.values()) {
                text.append(t);
            }
            entity.setTextData(text.toString());
        }
        saveWithRecording(model, entity, pcmPath, id -> {
            loading.postValue(false);
            if (callback != null) {
                MainThreadHandler.getInstance().post(() -> callback.onResult(id));
            }
        });
    }

    /** A record of lang begun at startTime and ending now, titled title. */
    static RecordInfoEntity newRecord(String title, long startTime, String lang) {
        RecordInfoEntity entity = new RecordInfoEntity();
        entity.setTitle(title);
        entity.setAddTime(startTime);
        entity.setStartTime(startTime);
        entity.setEndTime(System.currentTimeMillis());
        entity.setLang(lang);
        entity.setRecordType(RecordInfoEntity.TYPE_PHONE);
        return entity;
    }

    /** Keeps entity with model's recording (AAC, else the PCM at pcmPath), then frees model. */
    static void saveWithRecording(AsrModel model, RecordInfoEntity entity, String pcmPath, RecordRepository.Callback<Long> saved) {
        model.pause();
        model.saveAsAac(path -> {
            // Without the AAC file the PCM recording is kept.
            entity.setFilePath(path != null ? path : pcmPath);
            RecordRepository.getInstance().save(entity, saved);
            model.release();
        });
    }

    /** Drops the recording and its audio. */
    public void discard() {
        started = false;
        paused = false;
        if (asrModel != null) {
            asrModel.release();
        }
        if (pcmPath != null) {
            //noinspection ResultOfMethodCallIgnored
            new File(pcmPath).delete();
        }
    }

    /** Frees the recogniser (after save or discard). */
    public void release() {
        if (asrModel != null && started) {
            asrModel.release();
        }
        started = false;
    }

    @Override
    protected void onCleared() {
        release();
        super.onCleared();
    }
}
