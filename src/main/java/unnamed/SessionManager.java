package unnamed;

import com.selviro.ai.data.TTSRequest;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The module's one speech-output session: speak reads a text aloud under a tag (the caller's
 * name or an item's id), in the voice of its language, through the TTS engine of the current backend
 * (TtsModelImpl with the Microsoft backend, else TtsWebSocketClient) and TtsAudioPlayer. Texts
 * spoken while one is playing are queued. Listeners hear, on the main thread, when a text starts
 * and when it is complete (also when it is stopped). stop ends the speech and drops the queue.
 */
public final class SessionManager implements TtsModel.Listener {

    public static final String TAG = "SessionManager";
    /** Normal speaking speed of a TTSRequest. */
    public static final int SPEED_NORMAL = 50;

    private static final SessionManager INSTANCE = new SessionManager();

    private final Set<SessionListener> listeners = new CopyOnWriteArraySet<>();
    private TtsModel ttsModel;
    /** Whether ttsModel was made for the Microsoft backend. */
    private boolean ttsModelMicrosoft;
    private TtsAudioPlayer player;
    private volatile boolean speaking;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    private synchronized TtsModel engine() {
        boolean microsoft = AppSettings.getInstance().isUseMicrosoftTranslation();
        if (ttsModel != null && ttsModelMicrosoft != microsoft) {
            ttsModel.removeListener(this);
            ttsModel.release();
            ttsModel = null;
        }
        if (ttsModel == null) {
            ttsModel = microsoft ? new TtsModelImpl() : new TtsWebSocketClient();
            ttsModelMicrosoft = microsoft;
            ttsModel.addListener(this);
        }
        return ttsModel;
    }

    private synchronized TtsAudioPlayer player() {
        if (player == null) {
            player = new TtsAudioPlayer();
        }
        return player;
    }

    /** Reads text aloud under tag in the voice of language lang (a tag such as "zh-CN" or a code). */
    public void speak(String tag, String text, String lang) {
        if (StringUtils.isEmpty(text)) return;
        LanguageEntry entry = DefaultLanguageTable.findLanguage(lang, DefaultLanguageTable.getSpeechLanguages());
        if (entry == null) {
            entry = DefaultLanguageTable.findLanguage("zh-CN", DefaultLanguageTable.getSpeechLanguages());
        }
        boolean microsoft = AppSettings.getInstance().isUseMicrosoftTranslation();
        String voice = entry == null ? null : (microsoft ? entry.getVoiceName() : entry.getSpokesman());
        speaking = true;
        engine().enqueue(new TTSRequest(tag, text, voice, SPEED_NORMAL));
    }

    public boolean isSpeaking() {
        return speaking || (ttsModel != null && ttsModel.isPlaying());
    }

    /** Ends the speech in progress and drops the queued texts. */
    public void stop() {
        speaking = false;
        TtsModel model = ttsModel;
        if (model != null) {
            model.stop();
        }
        TtsAudioPlayer p = player;
        if (p != null) {
            p.stop();
        }
    }

    /** Like stop, then runs callback on the main thread. */
    public void stop(Runnable callback) {
        stop();
        if (callback != null) {
            MainThreadHandler.getInstance().post(callback);
        }
    }

    public void addListener(SessionListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /** Stops and frees the engine and the player; the next speak makes new ones. */
    public synchronized void release() {
        stop();
        if (ttsModel != null) {
            ttsModel.removeListener(this);
            ttsModel.release();
            ttsModel = null;
        }
        player = null;
    }

    @Override
    public void onPlayStart(String tag) {
        speaking = true;
        player().start();
        MainThreadHandler.getInstance().post(() -> {
            for (SessionListener l : listeners) {
                l.onStart(tag);
            }
        });
    }

    @Override
    public void onAudio(String tag, byte[] audio) {
        if (!speaking || audio == null) return;
        TtsAudioPlayer p = player();
        if (!p.start()) return;
        int chunk = Math.max(1, p.getBufferSize());
        for (int offset = 0; offset < audio.length; offset += chunk) {
            p.write(audio, offset, Math.min(chunk, audio.length - offset));
        }
    }

    @Override
    public void onPlayEnd(String tag) {
        TtsModel model = ttsModel;
        if (model == null || !model.isPlaying()) {
            speaking = false;
        }
        MainThreadHandler.getInstance().post(() -> {
            for (SessionListener l : listeners) {
                l.onComplete(tag);
            }
        });
    }

    /** Start and completion of each spoken text, with the tag it was spoken under. */
    public interface SessionListener {
        void onStart(String tag);

        void onComplete(String tag);
    }
}
