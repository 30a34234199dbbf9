package unnamed;

import com.selviro.ai.data.StateInfo;

/**
 * The recording side of a "type one" card recorder (JieLi chips): it records on the device and
 * hands the app its state, its audio as 16-bit PCM and its button events (1 = record or resume,
 * 2 = stop, 3 = pause, 4 = resume). It comes from the connected device through
 * DeviceManager.getRecordDevice().
 */
public interface RecordDevice {

    interface DataListener<T> {
        void onData(T data);
    }

    interface EventListener {
        void onEvent(int event);
    }

    void setStateListener(DataListener<StateInfo> listener);

    void setAudioListener(DataListener<byte[]> listener);

    void setEventListener(EventListener listener);

    /** Whether the device is connected and can record. */
    void setStatusListener(DataListener<Boolean> listener);

    void startRecord();

    void stopRecord();

    void enable();

    void disable();

    boolean isAvailable();

    void release();
}
