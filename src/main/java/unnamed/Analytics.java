/*
 * Maps each screen action to a fixed event name and forwards it to DataReportManager through one
 * shared singleton. Events are either a bare name or a name with a duration appended. Every public
 * method is a one-line wrapper with no state, so calls may come in any order and repeated calls
 * send repeated events.
 */
package unnamed;

/**
 * The usage events of the screens, handed to DataReportManager (the analytics stand-in). Durations
 * are in seconds.
 */
public final class Analytics {

    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    private void report(String event) {
        DataReportManager.getInstance().onEvent(event);
    }

    /**
     * Folds the duration into the event string as name=seconds; for example, trackCallDuration(95)
     * sends "ai_call_duration=95". A negative value is passed through unchanged.
     */
    private void report(String event, long seconds) {
        DataReportManager.getInstance().onEvent(event + "=" + seconds);
    }

    // Home screens.
    public void init() {
        // init sets nothing up; it only reports the home screen entry, once for each call.
        report("home_enter");
    }

    public void trackOpen() {
        report("home_fragment_enter");
    }

    public void trackAuthDeviceList() {
        report("auth_device_list_enter");
    }

    // AI chat.
    public void trackEnter() {
        report("ai_chat_enter");
    }

    public void trackChatStart() {
        report("ai_chat_start");
    }

    // AI call.
    public void trackCallDuration(long seconds) {
        report("ai_call_duration", seconds);
    }

    // AI drawing.
    public void trackPageView() {
        report("ai_draw_enter");
    }

    public void trackDrawRequest() {
        report("ai_draw_request");
    }

    // Image understanding.
    public void start() {
        // start only sends the image-understanding entry event; it begins no session.
        report("image_understanding_enter");
    }

    // Call translation.
    public void onPageStart() {
        report("call_translation_enter");
    }

    public void onCallStart() {
        report("call_translation_start");
    }

    public void onCallDuration(long seconds) {
        report("call_translation_duration", seconds);
    }

    // Simultaneous interpretation.
    public void reportEnter() {
        report("simul_interp_enter");
    }

    public void reportStart() {
        report("simul_interp_start");
    }

    public void reportDuration(long seconds) {
        report("simul_interp_duration", seconds);
    }

    // Voice translation.
    public void onVoiceTranslationOpen() {
        report("voice_translation_enter");
    }

    public void onTalkStart() {
        report("voice_translation_talk_start");
    }

    public void onTalkEnd(long seconds) {
        report("voice_translation_talk_duration", seconds);
    }

    // Free talk.
    public void onFreeTalkEnter() {
        report("free_talk_enter");
    }

    public void onRecordStart() {
        report("free_talk_start");
    }

    public void onRecordDuration(long seconds) {
        report("free_talk_duration", seconds);
    }

    // Recordings.
    public void reportRecordListShown() {
        report("record_list_enter");
    }

    public void reportRecordClick() {
        report("record_click");
    }

    public void reportImportClick() {
        report("record_import_click");
    }

    public void reportRecordDuration(long seconds) {
        report("record_file_duration", seconds);
    }
}
