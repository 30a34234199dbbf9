/*
 * Fills each row of the search_list_item layout from a DeviceInfo, showing its name, its classic
 * address and an image that DeviceImages picks for that device.
 */
package unnamed;

import androidx.annotation.NonNull;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;

public final class SearchListAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    public SearchListAdapter() {
        super(R.layout.search_list_item);
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, DeviceInfo deviceInfo) {
        // Each setter returns the holder, so the three bindings chain on the same row.
        holder.setText(R.id.tv_name, deviceInfo.getName())
                .setText(R.id.tv_mac, deviceInfo.getClassicsAddress())
                .setImageResource(R.id.iv_image, com.selviro.tangmai.other.DeviceImages.getImageResource(deviceInfo));
    }
}
