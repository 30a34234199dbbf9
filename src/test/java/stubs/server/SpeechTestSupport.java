package stubs.server;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.selviro.ai.service.AudioRecordService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfigManager;
import unnamed.LanguageEntry;
import unnamed.LanguageSelectDialog;
import unnamed.PrefsCache;

/**
 * Test support (not a stand-in) shared by the speech screens' tests: starts the server stand-in
 * (iFlytek API backend, Azure translator, answering paid), binds AudioRecordService and feeds
 * ShadowAudioRecord with the PCM the test queues, at the pace of speech (16 kHz 16-bit: 32 bytes a
 * millisecond); the microphone has nothing to read otherwise.
 */
public final class SpeechTestSupport {

    private final ConcurrentLinkedQueue<byte[]> mic = new ConcurrentLinkedQueue<>();
    /** Queued bytes not yet read by the recorder. */
    private final AtomicInteger unread = new AtomicInteger();
    public final StandInServer server;
    private final ServiceController<AudioRecordService> recorder;

    public SpeechTestSupport() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        server = StandInServer.start();
        ConfigManager.getInstance().init();
        AppSettings.getInstance().setOversea(true);
        AppSettings.getInstance().setUseIflyApi(true);
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        server.setPaid(true);   // usage stays checked; the stand-in answers paid for these tests
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder = Robolectric.buildService(AudioRecordService.class).create();
        AudioRecordService service = recorder.get();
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
                unread.addAndGet(-n);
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
        recorder.destroy();   // its microphone thread would go on reading in the next test
        ShadowAudioRecord.clearSource();
        server.setPaid(false);
        AppSettings.getInstance().setOversea(false);
    }

    /**
     * A real-time microphone of shorts (what the one-shot recognisers read): a sawtooth while
     * speech, counted down a sample at a time, is above zero, then silence.
     */
    public static void shortMicrophone(AtomicLong speech) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInShorts / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = speech.getAndDecrement() > 0 ? (short) (i * 7 + 1) : 0;
                return sizeInShorts;
            }
        });
    }

    /** Queues bytes of a 440 Hz tone for the microphone. */
    public void speak(int bytes) {
        unread.addAndGet(bytes);
        mic.add(tone(bytes));
    }

    /** Queues bytes of silence (all zero) for the microphone. */
    public void silence(int bytes) {
        unread.addAndGet(bytes);
        mic.add(new byte[bytes]);
    }

    /** Whether the recorder has read all that was queued. */
    public boolean allRead() {
        return unread.get() == 0;
    }

    public static byte[] tone(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** Opens the language sheet with the button and picks the language of that code. */
    public static void pick(FragmentActivity activity, View button, String code) {
        button.performClick();
        idle();
        LanguageSelectDialog dialog = (LanguageSelectDialog)
                activity.getSupportFragmentManager().findFragmentByTag("LanguageSelectorBottomSheet");
        assertNotNull(dialog);
        for (LanguageEntry entry : dialog.languages) {
            if (entry.getCode().equals(code)) {
                dialog.onItemSelected(entry);
                break;
            }
        }
        idle();
    }

    /** Waits up to 30 s for the condition while the main looper runs. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
