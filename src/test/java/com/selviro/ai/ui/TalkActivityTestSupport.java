package com.selviro.ai.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.SpeechTestSupport;
import stubs.server.StandInServer;

/**
 * Shared by the conversation, face-to-face and free talk tests: SpeechTestSupport's server
 * stand-in, bound AudioRecordService and fed microphone, answering unpaid until a test sets it
 * paid; waits let the main looper's clock follow real time.
 */
final class TalkActivityTestSupport {

    private final SpeechTestSupport speech = new SpeechTestSupport();
    final StandInServer server = speech.server;

    TalkActivityTestSupport() {
        server.setPaid(false);
    }

    void tearDown() {
        speech.tearDown();
    }

    /** Speaks bytes of 16 kHz PCM and waits until they were read and heard holds (a partial result). */
    void speak(int bytes, BooleanSupplier heard) throws InterruptedException {
        speech.speak(bytes);
        await(() -> speech.allRead() && heard.getAsBoolean());
        Thread.sleep(400);
    }

    /** A pause after speech (all-zero PCM): it ends the sentence. */
    void pause() {
        speech.silence(2560);
    }

    /**
     * Waits up to 30 s for the condition; meanwhile the main looper's clock follows real time, so the
     * engines' delays (such as the 40 ms before a socket closes) last as long as on a device.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + 30000;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(20);
        }
    }

    static void idle() {
        SpeechTestSupport.idle();
    }
}
