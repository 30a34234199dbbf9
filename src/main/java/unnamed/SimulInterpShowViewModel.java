/*
 * Loads and deletes go to SimulInterpRepository's single background thread, which runs them in
 * call order.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.ChatListItem;

import java.util.ArrayList;
import java.util.List;

/** View model of one saved session: loadDetail publishes its sentences; delete removes it. */
public class SimulInterpShowViewModel extends ViewModel {

    private final MutableLiveData<List<ChatListItem>> items = new MutableLiveData<>();

    public LiveData<List<ChatListItem>> getItems() {
        return items;
    }

    public void loadDetail(long id) {
        // The answer comes on that thread, hence postValue. An unknown id publishes an empty list,
        // but a session whose stored sentences were empty or unreadable publishes null.
        SimulInterpRepository.getInstance().get(id,
                info -> items.postValue(info == null ? new ArrayList<>() : info.getRecords()));
    }

    public void delete(long id) {
        // No callback is given, and items keeps the deleted session's sentences.
        SimulInterpRepository.getInstance().delete(id, null);
    }
}
