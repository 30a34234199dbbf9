// Binding of the data-binding layout ai_item_device (what the data-binding compiler generates for it):
// variable deviceInfo, whose name and MAC it shows.
package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.selviro.ai.R;
import com.selviro.ai.data.DeviceInfo;

public class AiItemDeviceBindingImpl extends ViewDataBinding {
    /** BR id of the variable deviceInfo (DataBinderMapperImpl.BindingNameLookup). */
    public static final int BR_DEVICE_INFO = 1;

    public final TextView tvDeviceName;
    public final TextView tvDeviceMac;
    private DeviceInfo mDeviceInfo;

    public AiItemDeviceBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        tvDeviceName = root.findViewById(R.id.tv_device_name);
        tvDeviceMac = root.findViewById(R.id.tv_device_mac);
        // The layout tag has done its job once the binding exists.
        root.setTag(null);
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        executePendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR_DEVICE_INFO) {
            setDeviceInfo((DeviceInfo) value);
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        DeviceInfo info = mDeviceInfo;
        tvDeviceName.setText(info == null ? null : info.getDeviceName());
        tvDeviceMac.setText(info == null ? null : info.getMac());
    }
}
