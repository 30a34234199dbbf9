package com.selviro.ai.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Voice-activity detector behind WebRtcVad, with the calls of WebRTC's VAD (create, init, set
 * mode, process, free). Its native library can't be had, so the detection is done here in Java,
 * from the frame's energy: a frame is speech when its RMS level stands clearly above the tracked
 * noise floor and above an absolute minimum. Higher modes (0-3) are more aggressive, i.e. ask for
 * a larger margin over the floor before a frame counts as speech.
 */
public final class NativeVad {

    /** Absolute minimum RMS (16-bit samples) for speech, about -50 dBFS. */
    static final double MIN_SPEECH_RMS = 100;
    /** Margin over the noise floor per mode, as a factor of the floor's RMS. */
    static final double[] MODE_MARGIN = {2.0, 2.5, 3.0, 4.0};

    private static final class State {
        int mode;
        double noiseFloor = -1;
        boolean initialized;
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, State> HANDLES = new ConcurrentHashMap<>();

    private NativeVad() {
    }

    public static long nativeCreate() {
        long handle = NEXT.getAndIncrement();
        HANDLES.put(handle, new State());
        return handle;
    }

    public static int nativeInit(long handle) {
        State s = HANDLES.get(handle);
        if (s == null) {
            return -1;
        }
        s.noiseFloor = -1;
        s.initialized = true;
        return 0;
    }

    public static int nativeSetMode(long handle, int mode) {
        State s = HANDLES.get(handle);
        if (s == null || mode < 0 || mode > 3) {
            return -1;
        }
        s.mode = mode;
        return 0;
    }

    /**
     * 1 when the frame is speech, 0 when not, -1 for a bad handle, rate or frame length (WebRTC
     * takes 8/16/32/48 kHz and 10/20/30 ms frames).
     */
    public static int nativeProcess(long handle, int sampleRate, short[] frame, int length) {
        State s = HANDLES.get(handle);
        if (s == null || !s.initialized || frame == null || length <= 0 || length > frame.length) {
            return -1;
        }
        if (sampleRate != 8000 && sampleRate != 16000 && sampleRate != 32000 && sampleRate != 48000) {
            return -1;
        }
        int per10ms = sampleRate / 100;
        if (length != per10ms && length != 2 * per10ms && length != 3 * per10ms) {
            return -1;
        }
        double sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (double) frame[i] * frame[i];
        }
        double rms = Math.sqrt(sum / length);
        if (s.noiseFloor < 0) {
            s.noiseFloor = Math.min(rms, MIN_SPEECH_RMS);
        }
        boolean speech = rms >= MIN_SPEECH_RMS && rms >= s.noiseFloor * MODE_MARGIN[s.mode];
        // The floor follows quiet frames quickly and loud ones slowly, so speech barely raises it.
        double rate = speech ? 0.002 : 0.1;
        s.noiseFloor += (rms - s.noiseFloor) * rate;
        return speech ? 1 : 0;
    }

    public static void nativeFree(long handle) {
        HANDLES.remove(handle);
    }
}
