package com.selviro.ai.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.selviro.ai.service.AudioRecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfigManager;
import unnamed.PrefsCache;
import unnamed.TranslatorApiClient;

/**
 * Shared by the conversation, face-to-face and free talk tests: the server stand-in (iFlytek API
 * backend, Azure translator), a bound AudioRecordService and a microphone fed with queued PCM.
 */
final class TalkActivityTestSupport {

    /** Microphone fed with the PCM the test queues; silent (nothing to read) otherwise. */
    final ConcurrentLinkedQueue<byte[]> mic = new ConcurrentLinkedQueue<>();
    final StandInServer server;

    TalkActivityTestSupport() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        server = StandInServer.start();
        ConfigManager.getInstance().init();
        TranslatorApiClient.setBaseUrl(server.baseUrl() + "/");
        AppSettings.getInstance().setOversea(true);
        AppSettings.getInstance().setUseIflyApi(true);
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordService service = Robolectric.buildService(AudioRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecordService.class),
                service.onBind(null));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte[] current;
            private int offset;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (current == null || offset >= current.length) {
                    current = mic.poll();
                    offset = 0;
                    if (current == null) return 0;
                }
                int n = Math.min(sizeInBytes, current.length - offset);
                System.arraycopy(current, offset, audioData, offsetInBytes, n);
                offset += n;
                return n;
            }
        });
    }

    void tearDown() {
        ShadowAudioRecord.clearSource();
        server.setPaid(false);
        AppSettings.getInstance().setOversea(false);
        TranslatorApiClient.setBaseUrl(TranslatorApiClient.DEFAULT_BASE_URL);
    }

    /** Speaks bytes of 16 kHz PCM and waits until they were read and heard holds (a partial result). */
    void speak(int bytes, BooleanSupplier heard) throws InterruptedException {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        // In 100 ms pieces at about the speed of speech, as a microphone delivers it.
        for (int off = 0; off < bytes; off += 3200) {
            byte[] piece = new byte[Math.min(3200, bytes - off)];
            System.arraycopy(pcm, off, piece, 0, piece.length);
            mic.add(piece);
            Thread.sleep(100);
        }
        await(() -> mic.isEmpty() && heard.getAsBoolean());
        Thread.sleep(400);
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
