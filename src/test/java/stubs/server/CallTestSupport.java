package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import com.selviro.ai.service.AiCallRecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.PrefsCache;

/**
 * Test support (not a stand-in) shared by the AI voice call tests (call screen, voice assistant):
 * starts the server stand-in (domestic, no Microsoft translation), binds AiCallRecordService,
 * counts the bytes played through ShadowAudioTrack and feeds ShadowAudioRecord with the PCM queued
 * in mic, in real time (16 kHz 16-bit: 32 bytes a millisecond), silence when nothing is queued.
 */
public final class CallTestSupport {

    public final ConcurrentLinkedQueue<byte[]> mic = new ConcurrentLinkedQueue<>();
    /** Bytes written to any AudioTrack. */
    public final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);
    public final StandInServer server;
    public final AiCallRecordService recordService;

    public CallTestSupport() {
        this(app -> { });
    }

    /** afterStart runs right after the server stand-in starts, before the settings are made. */
    public CallTestSupport(Consumer<Application> afterStart) {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        server = StandInServer.start();
        afterStart.accept(app);
        AppSettings.getInstance().setOversea(false);
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recordService = Robolectric.buildService(AiCallRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AiCallRecordService.class),
                recordService.onBind(null));
        ShadowAudioTrack.addAudioDataListener(speaker);
        // A microphone that plays the queued PCM in real time (40 ms per 1280 bytes), silence after.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte[] current;
            private int offset;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (current == null || offset >= current.length) {
                    current = mic.poll();
                    offset = 0;
                    if (current == null) {
                        current = new byte[sizeInBytes];
                    }
                }
                int n = Math.min(sizeInBytes, current.length - offset);
                System.arraycopy(current, offset, audioData, offsetInBytes, n);
                offset += n;
                try {
                    Thread.sleep(n / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
    }

    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }
}
