package unnamed;

/**
 * Asks whether the user may still use a feature (usage type as the feature screens pass it). The
 * usage and billing service cannot be had here: this stand-in answers as for an unpaid account,
 * that is every check ends in onExceeded, unless paid was set (tests only).
 */
public class UsageChecker {

    private static final UsageChecker INSTANCE = new UsageChecker();

    private volatile boolean paid;

    public static UsageChecker getInstance() {
        return INSTANCE;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void check(int usageType, Callback callback) {
        boolean allowed = paid;
        MainThreadHandler.getInstance().post(() -> {
            if (allowed) {
                callback.onAllowed();
            } else {
                callback.onExceeded();
            }
        });
    }

    public interface Callback {
        void onAllowed();

        void onExceeded();
    }
}
