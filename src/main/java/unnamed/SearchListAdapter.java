/*
 * Fills each row of the search_list_item layout from a DeviceInfo, showing its name, its classic
 * address and an image that DeviceImages picks for that device.
 */
package unnamed;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selviro.tangmai.other.bean.DeviceInfo;

public final class SearchListAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    public SearchListAdapter() {
        super(ResourceIds.layout.search_list_item);
    }

    @Override
    public void convert(@NonNull2 BaseViewHolder holder, DeviceInfo deviceInfo) {
        // Each setter returns the holder, so the three bindings chain on the same row.
        holder.setText(ResourceIds.id.tv_name, deviceInfo.getName())
                .setText(ResourceIds.id.tv_mac, deviceInfo.getClassicsAddress())
                .setImageResource(ResourceIds.id.iv_image, com.selviro.tangmai.other.DeviceImages.getImageResource(deviceInfo));
    }
}
