package unnamed;

/**
 * The usage answer of the current talk. refresh asks UsageChecker again, reset forgets the answer
 * (the homes call it before a feature starts, so the feature asks afresh) and release forgets it
 * when the recharge page closes.
 */
public class TalkCallback {

    private static final TalkCallback INSTANCE = new TalkCallback();

    private Boolean allowed;

    public static TalkCallback getInstance() {
        return INSTANCE;
    }

    public synchronized void reset() {
        allowed = null;
    }

    public synchronized void release() {
        allowed = null;
    }

    public void refresh() {
        UsageChecker.getInstance().check(0, new UsageChecker.Callback() {
            @Override
            public void onAllowed() {
                set(true);
            }

            @Override
            public void onExceeded() {
                set(false);
            }
        });
    }

    private synchronized void set(boolean value) {
        allowed = value;
    }

    /** A screen's answer to a usage check. */
    public interface TalkCallbackItem {
        void onAllowed();

        void onUsageExceeded();
    }
}
