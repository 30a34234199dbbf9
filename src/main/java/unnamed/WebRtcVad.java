/*
 * Wraps a native WebRTC voice activity detector and turns its per-frame speech answers into start,
 * frame and end events. The constructor creates a native handle, initializes it and sets mode 3.
 * processFrame runs each PCM frame through the detector and feeds the result to updateState, a
 * two-state machine that needs 100 ms of unbroken speech to enter SPEAKING and 600 ms of unbroken
 * non-speech to leave it. After release frees the handle, both frame methods return at once.
 */
package unnamed;

import com.selviro.ai.webrtc.NativeVad;

import java.util.concurrent.atomic.AtomicBoolean;

public class WebRtcVad {

    public static final int VAD_MODE = 3; // WebRTC VAD 模式
    public static final int MIN_SPEECH_MS = 100;  // 至少持续语音多久才算有效
    public static final int MIN_SILENCE_MS = 600;  // 至少持续静音多久才算结束

    public int speechFrameCount = 0;
    public int silenceFrameCount = 0;
    public int frameMs = 10;

    public enum VadState {
        SILENCE,   // 静音/噪声
        SPEAKING   // 说话中
    }

    public VadState state = VadState.SILENCE;


    public interface Listener {

        void onSpeechStart();

        void onSpeechFrame(short[] pcmFrame);

        void onSpeechEnd();
    }

    public VadState getState() {
        return state;
    }

    public final void updateState(boolean isSpeech, short[] pcmFrame) {

        switch (state) {
            case SILENCE:
                if (isSpeech) {
                    speechFrameCount++;
                    // Example: with 20 ms frames, five speech frames in a row reach 100 ms and
                    // fire onSpeechStart, and a single non-speech frame before that resets the
                    // count to zero.
                    if (speechFrameCount * frameMs >= MIN_SPEECH_MS) {
                        state = VadState.SPEAKING;
                        speechFrameCount = 0;
                        silenceFrameCount = 0;
                        if (listener != null) listener.onSpeechStart();
                    }
                } else {
                    speechFrameCount = 0;
                }
                break;

            case SPEAKING:
                if (isSpeech) {
                    silenceFrameCount = 0;
                    // Only speech frames in SPEAKING reach onSpeechFrame; the frames that built up
                    // to the start and silent frames inside speech are not delivered.
                    if (listener != null) listener.onSpeechFrame(pcmFrame);
                } else {
                    silenceFrameCount++;
                    // Example: with 30 ms frames, 20 non-speech frames in a row make 600 ms and
                    // end the speech, and one speech frame in between restarts the count.
                    if (silenceFrameCount * frameMs >= MIN_SILENCE_MS) {
                        // 说话结束
                        state = VadState.SILENCE;
                        silenceFrameCount = 0;
                        speechFrameCount = 0;
                        if (listener != null) listener.onSpeechEnd();
                    }
                }
                break;
        }



    }


    public final int sampleRate;
    public final int frameSize;
    public final Listener listener;

    public final AtomicBoolean released = new AtomicBoolean(false);

    public long nativeHandle = 0;

    public WebRtcVad(int sampleRate, int frameMs, Listener listener) {
        this.sampleRate = sampleRate;
        // frameSize is the sample count per frame, for example 16000 Hz and 20 ms give 320
        // samples, and frames of any other length are ignored by both frame methods.
        this.frameSize = sampleRate * frameMs / 1000;
        this.listener = listener;

        // WebRTC VAD 帧长必须是 10/20/30ms
        if (frameMs != 10 && frameMs != 20 && frameMs != 30) {
            throw new IllegalArgumentException("WebRTC VAD only supports 10/20/30 ms frames");
        }

        // frameMs is stored only after validation, so a bad value throws before any native handle
        // is created.
        this.frameMs = frameMs;

        nativeHandle = NativeVad.nativeCreate();
        NativeVad.nativeInit(nativeHandle);
        NativeVad.nativeSetMode(nativeHandle, VAD_MODE);
    }


    public boolean isSpeechFrame(short[] pcmFrame) {
        if (released.get()) return false;
        // Unlike processFrame, this only asks the detector and leaves the state machine and
        // listener untouched.
        if (pcmFrame == null || pcmFrame.length != frameSize) return false;
        int ret = NativeVad.nativeProcess(nativeHandle, sampleRate, pcmFrame, pcmFrame.length);
        return ret == 1;
    }

    public void processFrame(short[] pcmFrame) {
        if (released.get()) return;
        if (pcmFrame == null || pcmFrame.length != frameSize) return;
        boolean isSpeech = NativeVad.nativeProcess(nativeHandle, sampleRate, pcmFrame, pcmFrame.length) == 1;

        updateState(isSpeech, pcmFrame);
    }


    public void release() {
        // compareAndSet lets only the first call free the handle, so later calls do nothing.
        if (released.compareAndSet(false, true)) {
            NativeVad.nativeFree(nativeHandle);
            nativeHandle = 0;
        }
    }


}
