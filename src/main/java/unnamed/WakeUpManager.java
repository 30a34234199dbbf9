package unnamed;

/**
 * Wake-word listening for the voice assistant. The wake-word engine runs on the earphone device, which cannot be had here: start only
 * marks listening on while the settings allow wake-up, and a heard word reaches the listener
 * through onWakeUp.
 */
public class WakeUpManager {

    public static final String TAG = "WakeUpManager";

    private static final WakeUpManager INSTANCE = new WakeUpManager();

    private WakeUpListener listener;
    private boolean listening;

    public static WakeUpManager getInstance() {
        return INSTANCE;
    }

    public void setListener(WakeUpListener listener) {
        this.listener = listener;
    }

    public void start() {
        listening = AppSettings.getInstance().isVoiceWakeUp();
        Logger.d(TAG, "start listening=" + listening);
    }

    public void stop() {
        listening = false;
    }

    /**
     * Called by the wake-word engine with the word it heard; ignored while not listening.
     */
    public void onWakeUp(String word) {
        if (listening && listener != null) {
            MainThreadHandler.getInstance().post(() -> listener.onWakeUp(word));
        }
    }

    public interface WakeUpListener {
        void onWakeUp(String word);
    }
}
