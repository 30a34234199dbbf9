package unnamed;

/**
 * Audio output of the conversation screens (conversation and face-to-face translation). The
 * source side hears through the earphone (AudioPlayer routed to Bluetooth), the translation side
 * through the phone. stopSrcAudio ends the speech being played to the source side; stopAudio ends
 * any speech output. (VoiceChannelManager of the face-to-face screen is this class: its
 * stopSourceChannel is stopSrcAudio, its stopTargetChannel stopAudio.)
 */
public final class AudioController {

    private static final AudioController INSTANCE = new AudioController();

    private AudioController() {
    }

    public static AudioController getInstance() {
        return INSTANCE;
    }

    /** Ends the speech played to the source side (output on the earphone route). */
    public void stopSrcAudio() {
        if (!AudioPlayer.getInstance().isSpeaker()) {
            SessionManager.getInstance().stop();
        }
    }

    /** Ends any speech output. */
    public void stopAudio() {
        SessionManager.getInstance().stop();
    }
}
