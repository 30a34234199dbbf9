package unnamed;

import android.content.Context;
import android.content.Intent;

import com.selviro.ai.service.CardRecordService;

/**
 * Ties the connected card recorder to the app: hands its RecordEngine to the recording models,
 * keeps the background recording (CardRecordService) running while a device is connected, and
 * lets screens save or end that recording before they use the device or the microphone.
 */
public class RecordManager {

    private static final RecordManager INSTANCE = new RecordManager();

    public static RecordManager getInstance() {
        return INSTANCE;
    }

    /** The connected device's recording engine, or null. */
    public RecordEngine getEngine() {
        TransDevice device = TransDeviceManager.getInstance().getCurrentDevice();
        return device == null ? null : device.getRecordEngine();
    }

    /** The background recording, or null when CardRecordService is not running. */
    public RecordSession getSession() {
        CardRecordService service = CardRecordService.INSTANCE;
        return service == null ? null : new RecordSession(service);
    }

    /** Whether the card recorder is recording in the background. */
    public boolean isRecording() {
        return CardRecordService.isRecording();
    }

    /** Ends the background recording; the service saves it when the recording ends. */
    public void save() {
        CardRecordService.stopRecording();
    }

    /** Starts the background recording service when a device is connected and it is not running. */
    public void refresh() {
        Context context = AppContextProvider.getContext();
        if (context == null || CardRecordService.isRunning()
                || TransDeviceManager.getInstance().getCurrentDevice() == null) {
            return;
        }
        try {
            context.startForegroundService(new Intent(context, CardRecordService.class));
        } catch (RuntimeException e) {
            Logger.e("RecordManager", "start CardRecordService failed: " + e.getMessage());
        }
    }

    /** Ends the background recording service (it saves a recording in progress) so the device is free. */
    public void release() {
        Context context = AppContextProvider.getContext();
        if (context != null && CardRecordService.isRunning()) {
            context.stopService(new Intent(context, CardRecordService.class));
        }
    }
}
