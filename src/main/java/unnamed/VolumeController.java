package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Media volume steps for the voice assistant's volume commands:
 * adjust(+1 or -1, flags) raises or lowers the music stream one step.
 */
public class VolumeController {

    private final AudioManager audioManager;

    public VolumeController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void adjust(int direction, int flags) {
        if (audioManager == null) {
            return;
        }
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, flags);
    }
}
