/*
 * Holds one lazily built AudioFocusRequest and one bound AudioRecord in static fields, so the
 * static methods and the shared instance all act on the same focus state. requestFocus builds the
 * request once, with the shared listener, and reuses it for every later request and for
 * abandonFocus, which also unbinds the record. The alias methods only forward to requestFocus,
 * abandonFocus or a media-key sender. When the context is null, each of these returns quietly:
 * false, no AudioManager call, or no key sent.
 */
package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.KeyEvent;

/**
 * Audio focus and media control. Before recording or speaking, the models take transient
 * exclusive focus (requestFocus and its other names), so other apps' playback pauses, and give it
 * back with abandonFocus. The media methods send media-key events (play, pause, stop, next,
 * previous) to the player that owns the media session. getInstance() serves AudioRecorder, which
 * works on an instance: requestFocus()/abandonFocus() on the application context, and
 * bindAudioRecord to stop its record when focus is lost for good.
 */
public class AudioFocusHelper {
    public static final String TAG = "AudioFocusHelper";

    private static final AudioFocusHelper INSTANCE = new AudioFocusHelper();
    /**
     * It is built on the first requestFocus and never cleared, so abandonFocus before any request
     * makes no AudioManager call.
     */
    private static AudioFocusRequest focusRequest;
    private static AudioRecord boundRecord;

    private static final AudioManager.OnAudioFocusChangeListener FOCUS_LISTENER = change -> {
        Logger.d(TAG, "focus change " + change);
        // Only a permanent loss stops the bound record; transient losses are only logged.
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            AudioRecord record = boundRecord;
            if (record != null) {
                try {
                    // stop throws IllegalStateException on an uninitialized record; catching it
                    // keeps the listener from failing.
                    record.stop();
                } catch (RuntimeException ignore) {
                }
            }
        }
    };

    public static AudioFocusHelper getInstance() {
        return INSTANCE;
    }

    /** Takes transient exclusive audio focus; true when granted. */
    public static synchronized boolean requestFocus(Context context) {
        AudioManager am = audioManager(context);
        if (am == null) {
            return false;
        }
        // The same request object is reused, because abandonAudioFocusRequest must receive the
        // request that was granted.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setOnAudioFocusChangeListener(FOCUS_LISTENER)
                    .build();
        }
        // A delayed or failed request returns false.
        return am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public static boolean requestAudioFocus(Context context) {
        return requestFocus(context);
    }

    public static boolean request(Context context) {
        return requestFocus(context);
    }

    public static boolean prepare(Context context) {
        return requestFocus(context);
    }

    public static boolean init(Context context) {
        return requestFocus(context);
    }

    public static synchronized void abandonFocus(Context context) {
        AudioManager am = audioManager(context);
        if (am != null && focusRequest != null) {
            am.abandonAudioFocusRequest(focusRequest);
        }
        // The record is unbound even without an AudioManager, so a later focus loss no longer
        // stops it.
        boundRecord = null;
    }

    public static void abandon(Context context) {
        abandonFocus(context);
    }

    // ---- instance form (AudioRecorder) ----
    public boolean requestFocus() {
        return requestFocus(AppContextProvider.getContext());
    }

    public void abandonFocus() {
        abandonFocus(AppContextProvider.getContext());
    }

    public void bindAudioRecord(AudioRecord record) {
        // Replaces any earlier binding, because only one record is tracked.
        boundRecord = record;
    }

    // ---- media keys ----
    public static void playMedia(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY);
    }

    public static void play(Context context) {
        playMedia(context);
    }

    public static void pauseMedia(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PAUSE);
    }

    public static void pause(Context context) {
        pauseMedia(context);
    }

    public static void stopMedia(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_STOP);
    }

    public static void nextMedia(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public static void next(Context context) {
        nextMedia(context);
    }

    public static void nextTrack(Context context) {
        nextMedia(context);
    }

    public static void previousMedia(Context context) {
        sendMediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public static void previous(Context context) {
        previousMedia(context);
    }

    private static void sendMediaKey(Context context, int keyCode) {
        AudioManager am = audioManager(context);
        if (am == null) {
            return;
        }
        // A down event followed by an up event with the same timestamp makes one full key press.
        long now = SystemClock.uptimeMillis();
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }

    private static AudioManager audioManager(Context context) {
        if (context == null) {
            return null;
        }
        // The application context keeps the service lookup from being tied to an activity.
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
