package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the audio for video translation: while capturing, what other apps play comes out of the
 * loudspeaker in normal mode (not a call or communication route), so the microphone the
 * recognition reads hears it; stopCapture puts back the earlier mode and speaker setting.
 */
public class AudioRouter {

    private static final AudioRouter INSTANCE = new AudioRouter();

    private boolean capturing;
    private int savedMode;
    private boolean savedSpeaker;

    public static AudioRouter getInstance() {
        return INSTANCE;
    }

    public synchronized void startCapture() {
        AudioManager am = audioManager();
        if (capturing || am == null) return;
        savedMode = am.getMode();
        savedSpeaker = am.isSpeakerphoneOn();
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(true);
        capturing = true;
    }

    public synchronized void stopCapture() {
        AudioManager am = audioManager();
        if (!capturing || am == null) return;
        am.setMode(savedMode);
        am.setSpeakerphoneOn(savedSpeaker);
        capturing = false;
    }

    private static AudioManager audioManager() {
        Context context = AppContextProvider.getContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
