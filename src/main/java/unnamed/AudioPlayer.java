package unnamed;

/**
 * Where spoken answers and translations are played: the Bluetooth earphone (the default) or the
 * phone's own speaker. The screens' play-type buttons switch it; TtsAudioPlayer reads it each
 * time it starts.
 */
public final class AudioPlayer {

    private static final AudioPlayer INSTANCE = new AudioPlayer();

    private volatile boolean speaker;

    private AudioPlayer() {
    }

    public static AudioPlayer getInstance() {
        return INSTANCE;
    }

    public void switchToSpeaker() {
        speaker = true;
    }

    public void switchToBluetooth() {
        speaker = false;
    }

    public boolean isSpeaker() {
        return speaker;
    }
}
