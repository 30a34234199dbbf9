package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the usage-analytics (Umeng) reporting of the module, which can't be had here: it
 * keeps the app key and the on/off switch the host app sets, and records each reported event in
 * memory (while reporting is on) instead of sending it.
 */
public final class DataReportManager {

    private static final DataReportManager INSTANCE = new DataReportManager();

    private final List<String> events = new ArrayList<>();
    private String umAppKey;
    private boolean useUmReport = true;

    private DataReportManager() {
    }

    public static DataReportManager getInstance() {
        return INSTANCE;
    }

    /** Nothing to set up: the events stay in memory. */
    public synchronized void init(Context context) {
    }

    public synchronized void setUmAppKey(String key) {
        umAppKey = key;
    }

    public synchronized void setUseUmReport(boolean useUmReport) {
        this.useUmReport = useUmReport;
    }

    /** Records one event, e.g. "ai_chat_enter" or "call_duration=42". */
    public synchronized void onEvent(String event) {
        if (useUmReport) events.add(event);
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized String getUmAppKey() {
        return umAppKey;
    }
}
