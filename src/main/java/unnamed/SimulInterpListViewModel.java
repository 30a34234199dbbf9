package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/** View model of the saved-sessions list: loadData publishes the stored sessions, newest first. */
public class SimulInterpListViewModel extends ViewModel {

    private final MutableLiveData<List<SimulInterpInfoListItem>> items = new MutableLiveData<>();

    public LiveData<List<SimulInterpInfoListItem>> getItems() {
        return items;
    }

    public void loadData() {
        SimulInterpRepository.getInstance().getAll(list -> items.postValue(list));
    }
}
