package unnamed;

import com.selviro.ai.data.StateInfo;

/**
 * The recording engine of a card recorder (Bluetrum chips): it records on the device and hands
 * the app its state (RUNNING, STOPPED, IDLE, START_FAILED), the device's encoded audio and the
 * commands of the device's buttons (1 = record/resume, 2 = stop). It comes from the connected
 * device (TransDevice.getRecordEngine) through RecordManager.getEngine().
 */
public interface RecordEngine {

    interface Listener<T> {
        void onData(T data);
    }

    interface CommandListener {
        void onCommand(int command);
    }

    void setStateListener(Listener<StateInfo> listener);

    /** Encoded audio as it comes from the device. */
    void setPcmListener(Listener<byte[]> listener);

    void setCommandListener(CommandListener listener);

    void start();

    void pause();

    void resume();

    void stop();

    /** Ends the recording on the device. */
    void finish();

    void release();

    /** Whether the device can record now. */
    boolean isReady();

    /** Asks the device whether it can record; the answer may come on another thread. */
    void checkAvailability(Listener<Boolean> callback);

    // Other names the callers use for the same members.

    default void setDataListener(Listener<byte[]> listener) {
        setPcmListener(listener);
    }

    default boolean isAvailable() {
        return isReady();
    }

    default void checkReady(Listener<Boolean> callback) {
        checkAvailability(callback);
    }
}
