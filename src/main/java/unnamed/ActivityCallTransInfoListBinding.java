/*
 * View binding for the call translation record list (ai_activity_call_trans_info_list).
 */
package unnamed;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.selviro.ai.R;

/**
 * The only way to build one is inflate, which passes a fresh detached root. There is no bind over
 * an existing view and no attach-to-parent overload.
 */
public final class ActivityCallTransInfoListBinding implements ViewBinding {
    @NonNull public final LinearLayout rootView;
    @NonNull public final ImageView backButton;
    @NonNull public final RecyclerView recyclerView;
    @NonNull public final TextView emptyView;

    /**
     * Field names differ from the layout ids (iv_back, rv_trans_info, tv_empty). Lookups are
     * unchecked, so an absent id leaves its field null.
     */
    private ActivityCallTransInfoListBinding(@NonNull LinearLayout root) {
        rootView = root;
        backButton = root.findViewById(R.id.iv_back);
        recyclerView = root.findViewById(R.id.rv_trans_info);
        emptyView = root.findViewById(R.id.tv_empty);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCallTransInfoListBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated with a null parent, so the root gets no container layout parameters. The cast
        // requires a LinearLayout root.
        return new ActivityCallTransInfoListBinding((LinearLayout) inflater.inflate(R.layout.ai_activity_call_trans_info_list, null, false));
    }
}
