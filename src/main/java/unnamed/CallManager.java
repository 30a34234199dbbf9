package unnamed;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The running AI call of each usage type (10 is the voice call). start marks the talk as begun,
 * stop ends it and hands its whole seconds to UsageTracker's report; a stop without a start
 * reports nothing.
 */
public class CallManager {

    private static final CallManager INSTANCE = new CallManager();

    private final Map<Integer, Long> startTimes = new HashMap<>();

    public static CallManager getInstance() {
        return INSTANCE;
    }

    /** Whether a phone call is up (the telephony call state is off-hook). */
    public boolean isPhoneCallConnected() {
        Context context = AppContextProvider.getContext();
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
        } catch (SecurityException e) {
            Logger.e("CallManager", "call state not readable: " + e.getMessage());
            return false;
        }
    }

    public synchronized void start(int type) {
        startTimes.put(type, System.currentTimeMillis());
        UsageTracker.getInstance().onTalkStart();
    }

    public void stop(int type) {
        Long started;
        synchronized (this) {
            started = startTimes.remove(type);
        }
        if (started == null) {
            return;
        }
        UsageTracker.getInstance().onTalkEnd((System.currentTimeMillis() - started) / 1000);
    }
}
