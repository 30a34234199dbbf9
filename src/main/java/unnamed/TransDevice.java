package unnamed;

import com.selviro.ai.data.TransDeviceConfig;

/**
 * A connected translation/card-recorder device, as its device library hands it to the app: its
 * config and the recording interface it offers (a RecordEngine, or for type one a RecordDevice).
 */
public class TransDevice {
    private final TransDeviceConfig config;
    private final RecordEngine recordEngine;
    private final RecordDevice recordDevice;

    public TransDevice(TransDeviceConfig config, RecordEngine recordEngine, RecordDevice recordDevice) {
        this.config = config;
        this.recordEngine = recordEngine;
        this.recordDevice = recordDevice;
    }

    public TransDeviceConfig getConfig() {
        return config;
    }

    public RecordEngine getRecordEngine() {
        return recordEngine;
    }

    public RecordDevice getRecordDevice() {
        return recordDevice;
    }
}
