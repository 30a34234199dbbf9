/*
 * Feeds WebRtcVad 20 ms frames of silence and of a 300 Hz tone, and expects the tone alone to
 * start a segment and 800 ms of silence to end it, each event reported once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class WebRtcVadTest {

    @Test
    public void speechStartsAfterLoudFramesAndEndsAfterSilence() {
        List<String> events = new ArrayList<>();
        WebRtcVad vad = new WebRtcVad(16000, 20, new WebRtcVad.Listener() {
            @Override public void onSpeechStart() { events.add("start"); }
            @Override public void onSpeechFrame(short[] pcmFrame) { }
            @Override public void onSpeechEnd() { events.add("end"); }
        });
        // 320 samples are 20 ms at 16000 Hz, the frame length given to the constructor.
        short[] silence = new short[320];
        short[] voice = new short[320];
        for (int i = 0; i < voice.length; i++) voice[i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * i / 16000.0));

        for (int i = 0; i < 10; i++) vad.processFrame(silence);
        assertEquals(0, events.size());
        for (int i = 0; i < 10; i++) vad.processFrame(voice);    // 200 ms of speech
        assertEquals("[start]", events.toString());
        for (int i = 0; i < 40; i++) vad.processFrame(silence);  // 800 ms of silence
        assertEquals("[start, end]", events.toString());
        vad.release();
    }
}
