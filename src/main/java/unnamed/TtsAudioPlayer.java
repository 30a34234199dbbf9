package unnamed;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays 16 kHz, 16-bit mono PCM (what the TTS engines and the speech cloud send) through an
 * AudioTrack in streaming mode. start makes and starts the track (true when it plays), write
 * feeds it at most getBufferSize bytes at a time, stop ends and frees it. When AudioPlayer is
 * switched to the speaker the track is routed to the phone's built-in speaker.
 */
public class TtsAudioPlayer {

    public static final String TAG = "TtsAudioPlayer";
    public static final int SAMPLE_RATE = 16000;

    private AudioTrack audioTrack;
    private final int bufferSize;

    public TtsAudioPlayer() {
        int min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        bufferSize = min > 0 ? min : 3200;
    }

    public synchronized boolean start() {
        try {
            if (audioTrack == null) {
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(SAMPLE_RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(bufferSize * 2)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
                if (AudioPlayer.getInstance().isSpeaker()) {
                    routeToSpeaker(audioTrack);
                }
            }
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.play();
            }
            return true;
        } catch (RuntimeException e) {
            Logger.e(TAG, "start failed: " + e.getMessage());
            stop();
            return false;
        }
    }

    private static void routeToSpeaker(AudioTrack track) {
        Context context = AppContextProvider.getContext();
        if (context == null) return;
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return;
        for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                track.setPreferredDevice(device);
                return;
            }
        }
    }

    public synchronized int write(byte[] data, int offset, int length) {
        if (audioTrack == null || data == null) return 0;
        return audioTrack.write(data, offset, length);
    }

    public synchronized void stop() {
        if (audioTrack == null) return;
        try {
            audioTrack.stop();
            audioTrack.flush();
        } catch (IllegalStateException e) {
            Logger.e(TAG, "stop failed: " + e.getMessage());
        }
        audioTrack.release();
        audioTrack = null;
    }

    /** The largest number of bytes to hand to write at once. */
    public int getBufferSize() {
        return bufferSize;
    }
}
