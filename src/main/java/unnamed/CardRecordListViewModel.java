/*
 * Loads the recordings through RecordRepository, keeps only those of card type, and publishes them
 * with a loading flag for the list screen. Deleting a recording starts a fresh load once the
 * repository answers, so the list shows the repository's state after the delete.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.AudioRecordListItem;
import com.selviro.ai.database.entity.RecordInfoEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings made on the card recorder (CardRecordListActivity), newest first.
 */
public class CardRecordListViewModel extends ViewModel {

    private final MutableLiveData<List<AudioRecordListItem>> recordList = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    public LiveData<List<AudioRecordListItem>> getRecordListLiveData() {
        return recordList;
    }

    public LiveData<Boolean> getLoadingLiveData() {
        return loading;
    }

    /**
     * Must be called on the main thread, since it sets loading with setValue. The repository's
     * callback may run on another thread, so its results are posted. An empty repository gives an
     * empty list, not null.
     */
    public void loadRecords() {
        loading.setValue(true);
        RecordRepository.getInstance().getAll(entities -> {
            List<AudioRecordListItem> list = new ArrayList<>();
            for (RecordInfoEntity entity : entities) {
                if (entity.getRecordType() == RecordInfoEntity.TYPE_CARD) {
                    list.add(AudioRecordListItem.of(entity));
                }
            }
            recordList.postValue(list);
            loading.postValue(false);
        });
    }

    /**
     * Reloads whatever the callback reports. The reload is posted to the main thread because
     * loadRecords calls setValue, which LiveData allows only there.
     */
    public void deleteRecord(long id) {
        RecordRepository.getInstance().delete(id, deleted -> loadRecords2());
    }

    private void loadRecords2() {
        MainThreadHandler.getInstance().post(this::loadRecords);
    }
}
