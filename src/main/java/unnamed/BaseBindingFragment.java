/*
 * Base of the module's fragments that show a view binding: onCreateView asks createBinding for the
 * binding and returns its root; onViewCreated then calls initViews, initData and bindListeners.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

public abstract class BaseBindingFragment<VB extends ViewBinding> extends Fragment {

    /** The fragment's class name, used as log tag and as the tag of the dialogs it shows. */
    public final String TAG = getClass().getSimpleName();

    /** The view binding, set in onCreateView. */
    public VB binding;

    public abstract VB createBinding(@NonNull LayoutInflater inflater, @Nullable ViewGroup container);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        binding = createBinding(inflater, container);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initData();
        bindListeners();
    }

    public void initViews() {
    }

    public void initData() {
    }

    public void bindListeners() {
    }
}
