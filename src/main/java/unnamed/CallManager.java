package unnamed;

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
