package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selviro.ai.data.CallTransInfoListItem;

import java.util.List;

/**
 * The saved call translation sessions for CallTransInfoListActivity: loadItems reads them from
 * CallTransStore off the main thread, deleteItem removes one and reloads.
 */
public class CallTransInfoViewModel extends ViewModel {

    private final MutableLiveData<List<CallTransInfoListItem>> items = new MutableLiveData<>();

    public LiveData<List<CallTransInfoListItem>> getItems() {
        return items;
    }

    public void loadItems() {
        new Thread(() -> items.postValue(CallTransStore.getInstance().list()), "CallTransInfo").start();
    }

    public void deleteItem(long id) {
        new Thread(() -> {
            CallTransStore.getInstance().delete(id);
            items.postValue(CallTransStore.getInstance().list());
        }, "CallTransInfo").start();
    }
}
