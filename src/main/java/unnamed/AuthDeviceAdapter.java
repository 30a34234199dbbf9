/*
 * The adapter is handed whole lists and diffs each one against the list before it using the
 * callback below. A row's identity comes from its MAC and its redraw from its name and permanent
 * flag. Binding fills the three texts and attaches a click handler that reports the device it was
 * bound with. One listener, held by the adapter and looked up at click time, serves all rows.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;

/**
 * Rows of the authorised-device list (ai_item_auth_device): the device's name, its MAC and, for a
 * permanent authorisation, the permanent-activation text. A tap reports the row's device.
 */
public class AuthDeviceAdapter extends ListAdapter<AuthDevice, AuthDeviceAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(AuthDevice device);
    }

    private OnItemClickListener onItemClickListener;

    public AuthDeviceAdapter() {
        super(new DiffUtil.ItemCallback<AuthDevice>() {
            @Override
            public boolean areItemsTheSame(@NonNull AuthDevice oldItem, @NonNull AuthDevice newItem) {
                // Rows are matched by MAC. A device whose MAC is null never matches anything, so
                // on each new list DiffUtil treats it as removed and re-inserted rather than
                // changed in place.
                return oldItem.getMac() != null && oldItem.getMac().equals(newItem.getMac());
            }

            @Override
            public boolean areContentsTheSame(@NonNull AuthDevice oldItem, @NonNull AuthDevice newItem) {
                // String.valueOf turns a null name into "null", so two null names count as equal
                // and the comparison never throws. The MAC is not compared here because
                // areItemsTheSame already required it to match.
                return oldItem.isPermanent() == newItem.isPermanent()
                        && String.valueOf(oldItem.getName()).equals(String.valueOf(newItem.getName()));
            }
        });
    }

    /**
     * The handlers read this field only when tapped, so a listener set after rows are bound still
     * receives their clicks.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ai_item_auth_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AuthDevice device = getItem(position);
        // An empty name falls back to one derived from the MAC, so the row always shows some
        // label.
        holder.nameText.setText(StringUtils.isEmpty(device.getName()) ? MacUtils.toDeviceName(device.getMac()) : device.getName());
        holder.macText.setText(device.getMac());
        // GONE rather than INVISIBLE collapses the row. Setting it both ways also resets a
        // recycled holder that last showed a permanent device.
        holder.stateText.setVisibility(device.isPermanent() ? View.VISIBLE : View.GONE);
        // The handler captures this binding's device, so a recycled holder reports whichever
        // device it was most recently bound to.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(device);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView macText;
        final TextView stateText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_device_name);
            macText = itemView.findViewById(R.id.tv_device_mac);
            stateText = itemView.findViewById(R.id.tv_device_state);
        }
    }
}
