package com.selviro.ai.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.selviro.ai.service.AudioRecordService;

import stubs.server.ChatHandlers;
import stubs.server.SpeechTestSupport;
import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfigManager;
import unnamed.PrefsCache;

/** Shared set-up of the records tests: the server stand-in, the iFlytek API recogniser, a fed microphone. */
public final class RecordsTestSupport {

    private RecordsTestSupport() {
    }

    /**
     * The context and preferences cache are set before the server and ConfigManager start, and the
     * settings flags are written only after ConfigManager.init has run.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        StandInServer server = StandInServer.start();
        ChatHandlers.register(server);
        ConfigManager.getInstance().init();
        AppSettings.getInstance().setOversea(true);
        AppSettings.getInstance().setUseIflyApi(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return app;
    }

    public static void tearDown() {
        ShadowAudioRecord.clearSource();
        // StandInServer.start() is called again, and the server it returns is set unpaid.
        StandInServer.start().setPaid(false);
        AppSettings.getInstance().setOversea(false);
    }

    /** Waits in real time (Robolectric's SystemClock.sleep only moves its fake clock). */
    private static void pace(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
            // the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The microphone gives 3 s of a tone, as fast as speech comes (32 bytes a millisecond), then
     * nothing, to the bound AudioRecordService.
     */
    public static void feedMicrophone(Application app) {
        // This is a one-element array so the anonymous source can add to the byte count, which a
        // plain local captured by the class could not do.
        long[] given = {0};
        AudioRecordService service = Robolectric.buildService(AudioRecordService.class).create().get();
        // A bindService call for this component receives the service's own binder, so the code
        // under test talks to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecordService.class),
                service.onBind(null));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Sleeps one millisecond per 32 bytes asked for, so a 3200-byte read takes 100 ms;
                // the floor of 1 keeps reads under 32 bytes from running without a pause.
                pace(Math.max(1, sizeInBytes / 32));
                // The check runs before the count is added, so the last read may pass 96000 bytes
                // by up to one buffer; after that every read returns 0.
                if (given[0] >= 3 * 32000) return 0;
                given[0] += sizeInBytes;
                System.arraycopy(SpeechTestSupport.tone(sizeInBytes), 0, audioData, offsetInBytes, sizeInBytes);
                return sizeInBytes;
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                pace(Math.max(1, sizeInShorts / 16));
                // 16 shorts per millisecond is the same 32 bytes/ms; the sine has amplitude 8000
                // and starts again at sample 0 on each read, and this path never runs out.
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i / 5.0));
                return sizeInShorts;
            }
        });
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass moves the fake clock 300 ms but sleeps only 20 ms of real time, so queued
            // main-thread work runs well ahead of the wall clock; the 20 s limit is measured in
            // real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(20);
        }
    }

    public static void idle() {
        // Runs main-looper work due within the next 500 ms of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
