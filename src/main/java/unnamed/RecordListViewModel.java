package unnamed;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.AudioRecordListItem;
import com.selviro.ai.database.entity.RecordInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved recordings of RecordListActivity (all kinds, newest first), their deletion, and the
 * import of an audio file as a new recording.
 */
public class RecordListViewModel extends ViewModel {

    /** Never holds null. */
    private final MutableLiveData<List<AudioRecordListItem>> recordList = new MutableLiveData<>(new ArrayList<>());

    /** The import waiting for its name. */
    private AudioFileImporter importer;

    public LiveData<List<AudioRecordListItem>> getRecordList() {
        return recordList;
    }

    public void loadRecords() {
        RecordRepository.getInstance().getAll(entities -> {
            List<AudioRecordListItem> list = new ArrayList<>();
            for (RecordInfoEntity entity : entities) {
                list.add(AudioRecordListItem.of(entity));
            }
            recordList.postValue(list);
        });
    }

    public void deleteRecord(long id) {
        RecordRepository.getInstance().delete(id, deleted -> loadRecords());
    }

    public void importAudio(Uri uri, String lang, AudioFileImporter.Callback callback) {
        importer = new AudioFileImporter();
        importer.importAudio(uri, lang, callback);
    }

    /**
     * Saves the last successful import under name (a time stamp when empty); the callback gets the
     * id on the main thread.
     */
    public void saveImportedRecord(String name, RecordModel.ResultCallback<Long> callback) {
        AudioFileImporter done = importer;
        if (done == null) {
            return;
        }
        importer = null;
        long now = System.currentTimeMillis();
        RecordInfoEntity entity = new RecordInfoEntity();
        entity.setTitle(StringUtils.isEmpty(name) ? TimeFormat.formatFileName(now) : name.trim());
        entity.setAddTime(now);
        entity.setDuration(done.duration);
        entity.setFilePath(done.filePath);
        entity.setLang(done.lang);
        entity.setRecordType(RecordInfoEntity.TYPE_IMPORT);
        entity.setListData(Json.toJson(done.getParts()));
        entity.setTextData(done.getText());
        RecordRepository.getInstance().save(entity, id -> {
            loadRecords();
            if (callback != null) {
                MainThreadHandler.getInstance().post(() -> callback.onResult(id));
            }
        });
    }
}
