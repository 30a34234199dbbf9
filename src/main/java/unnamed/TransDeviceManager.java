package unnamed;

/**
 * Holds the translation/card-recorder device that is connected now. The device library sets it
 * when a device connects (and null when it goes away); recording screens and CardRecordService
 * read it.
 */
public class TransDeviceManager {

    private static final TransDeviceManager INSTANCE = new TransDeviceManager();

    private volatile TransDevice currentDevice;

    public static TransDeviceManager getInstance() {
        return INSTANCE;
    }

    public TransDevice getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(TransDevice device) {
        currentDevice = device;
    }
}
