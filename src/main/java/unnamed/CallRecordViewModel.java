package unnamed;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.RTASRData;
import com.selviro.ai.data.RecordPartListItem;
import com.selviro.ai.database.entity.RecordInfoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A phone call recorded as a record (CallRecordActivity). Both sides are captured as the call
 * translation captures them: the user's side by a recogniser recording the microphone itself (its
 * recording becomes the record's audio), the other party's side from the call's downlink
 * (CallTranslationViewModel.DownlinkCapture) by a second one; both are the real-time recogniser the
 * settings pick (RecordViewModel.newAsrModel). Their sentences, in the order first heard, are the
 * transcript; save ends the recording and keeps it as a record (RecordRepository).
 */
public class CallRecordViewModel extends ViewModel {

    public static final String TAG = "CallRecordViewModel";
    /** Roles of the parts: the user, the other party. */
    public static final int ROLE_ME = 0;
    public static final int ROLE_OTHER = 1;

    /** The transcript, one sentence a line. */
    private final MutableLiveData<String> text = new MutableLiveData<>("");
    /** Sentences by role and recogniser pid, in first-heard order. */
    private final Map<String, RecordPartListItem> parts = new LinkedHashMap<>();

    private AsrModel meEngine;
    private AsrModel otherEngine;
    private CallTranslationViewModel.DownlinkCapture downlink;
    private String lang;
    private String pcmPath;
    private long startTime;
    private boolean started;

    public LiveData<String> getText() {
        return text;
    }

    /** Whether a phone call is connected. */
    public boolean isConnected() {
        return CallManager.getInstance().isPhoneCallConnected();
    }

    public boolean isStarted() {
        return started;
    }

    public void start(String lang) {
        if (started) {
            return;
        }
        this.lang = lang;
        started = true;
        startTime = System.currentTimeMillis();
        Context context = AppContextProvider.getContext();
        pcmPath = context.getCacheDir() + File.separator + "call_record_" + startTime + ".pcm";
        meEngine = engine(ROLE_ME, pcmPath);
        otherEngine = engine(ROLE_OTHER, new File(context.getCacheDir(), "call_record_other.pcm").getAbsolutePath());
        otherEngine.setUseExternalAudio(true);
        meEngine.startWithLanguage(TAG, lang);
        otherEngine.startWithLanguage(TAG, lang);
        downlink = new CallTranslationViewModel.DownlinkCapture(otherEngine);
        downlink.start();
    }

    private AsrModel engine(int role, String path) {
        AsrModel engine = RecordViewModel.newAsrModel();
        engine.setCachePath(path);
        engine.setResultCallback(data -> onResult(role, data));
        engine.setErrorCallback(e -> Logger.e(TAG, "asr error " + e));
        return engine;
    }

    private void onResult(int role, RTASRData data) {
        if (data == null || StringUtils.isEmpty(data.getPid())) {
            return;
        }
        String sentence = StringUtils.clean(data.getData());
        if (StringUtils.isEmpty(sentence)) {
            return;
        }
        synchronized (parts) {
            String key = role + "-" + data.getPid();
            RecordPartListItem old = parts.get(key);
            long time = old != null ? old.getTime() : System.currentTimeMillis() - startTime;
            parts.put(key, new RecordPartListItem(data.getPid(), sentence, time, role));
            text.postValue(transcript());
        }
    }

    private String transcript() {
        StringBuilder builder = new StringBuilder();
        for (RecordPartListItem part : parts.values()) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(part.getText());
        }
        return builder.toString();
    }

    /**
     * Ends the recording and saves it as a record titled with its start time; the callback gets the
     * new id on the main thread.
     */
    public void save(RecordModel.ResultCallback<Long> callback) {
        if (!started) {
            return;
        }
        started = false;
        downlink.stop();
        otherEngine.release();
        final RecordInfoEntity entity = RecordViewModel.newRecord(TimeFormat.formatFileName(startTime), startTime, lang);
        entity.setDuration(entity.getEndTime() - startTime);
        synchronized (parts) {
            entity.setListData(Json.toJson(new ArrayList<>(parts.values())));
            entity.setTextData(transcript());
        }
        RecordViewModel.saveWithRecording(meEngine, entity, pcmPath, id -> MainThreadHandler.getInstance().post(() -> callback.onResult(id)));
    }

    @Override
    protected void onCleared() {
        if (started) {
            downlink.stop();
            meEngine.release();
            otherEngine.release();
            started = false;
        }
    }
}
