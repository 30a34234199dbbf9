/*
 * Loading dialog: a spinner with a line of text. The text may be changed while it shows. With a
 * timeout set, the dialog closes itself when it has been showing that long.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selviro.ai.R;

public class LoadingDialogFragment extends BaseDialogFragment {

    public CharSequence text;
    /** Milliseconds after which the showing dialog closes itself; 0 means never. */
    public long timeout;
    public TextView textView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeoutTask = this::dismissAllowingStateLoss;

    public void setText(CharSequence text) {
        this.text = text;
        if (textView != null) {
            textView.setText(text == null ? getString(R.string.uibase_loading) : text);
        }
    }

    public void setLoadingText(CharSequence text) {
        setText(text);
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_loading, container, false);
        textView = root.findViewById(R.id.tv_loading_text);
        setText(text);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.removeCallbacks(timeoutTask);
        if (timeout > 0) {
            handler.postDelayed(timeoutTask, timeout);
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(timeoutTask);
        textView = null;
        super.onDestroyView();
    }
}
