/*
 * Single-choice picker on the select_1_dialog layout: a list of options with the selected one
 * checked, and a confirm button. Tapping a row moves the check; confirm closes the dialog and
 * reports the checked position and its text.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class OptionPickerDialog extends BaseDialogFragment {

    /**
     * Called once, on confirm, with the checked index and that option's text.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int position, String item);
    }

    /**
     * The dialog keeps its own copy of the options, so later changes to the caller's list do not
     * shift the rows.
     */
    public final List<String> options = new ArrayList<>();
    /**
     * Index into options: the default 0 checks the first row, and an out-of-range value such as -1
     * leaves every row unchecked and makes confirm report nothing.
     */
    public int selectedPosition;
    public OnItemSelectedListener listener;
    /**
     * Valid only between onCreateView and onDestroyView; it is null outside that span.
     */
    public Select1DialogBinding binding;

    /**
     * Sends no change notification, so it should be called before the view is created; a null list
     * leaves the dialog empty.
     */
    public void setOptions(List<String> options) {
        this.options.clear();
        if (options != null) {
            this.options.addAll(options);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        binding = Select1DialogBinding.inflate(inflater, container, false);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(new OptionAdapter());
        binding.confirmText.setOnClickListener(v -> {
            // The dialog closes first and the listener runs afterwards; dismissAllowingStateLoss
            // does not throw if the host's state was already saved.
            dismissAllowingStateLoss();
            // The range check means an empty list, or a position such as -1 or 5 with three
            // options, closes the dialog without a callback.
            if (listener != null && selectedPosition >= 0 && selectedPosition < options.size()) {
                listener.onItemSelected(selectedPosition, options.get(selectedPosition));
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Dropping the binding lets the destroyed view tree be collected while the fragment itself
        // lives on.
        binding = null;
        super.onDestroyView();
    }

    public final class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated row.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CheckedTextView view = (CheckedTextView) holder.itemView;
            view.setText(options.get(position));
            // The check is recomputed at every bind, so a recycled row never keeps an old tick.
            view.setChecked(position == selectedPosition);
            view.setOnClickListener(v -> {
                int previous = selectedPosition;
                // The position is read at click time rather than taken from the bind. For example,
                // with row 2 checked and row 5 tapped, both rows are rebound, row 2 unchecked and
                // row 5 checked.
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(previous);
                notifyItemChanged(selectedPosition);
            });
        }

        @Override
        public int getItemCount() {
            return options.size();
        }
    }
}
