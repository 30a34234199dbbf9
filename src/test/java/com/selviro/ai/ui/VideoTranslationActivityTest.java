package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.selviro.ai.R;
import com.selviro.ai.service.AudioRecordService;
import com.selviro.ai.service.FloatingWindowService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.ConfigManager;
import unnamed.LanguageEntry;
import unnamed.LanguageSelectDialog;
import unnamed.PrefsCache;
import unnamed.TranslatorApiClient;

@RunWith(RobolectricTestRunner.class)
public class VideoTranslationActivityTest {

    /** What the played video sounds like to the recognition: PCM the test queues. */
    private final ConcurrentLinkedQueue<byte[]> audio = new ConcurrentLinkedQueue<>();
    private StandInServer server;
    private ActivityController<VideoTranslationActivity> controller;
    private ServiceController<FloatingWindowService> window;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        server = StandInServer.start();
        ConfigManager.getInstance().init();
        TranslatorApiClient.setBaseUrl(server.baseUrl() + "/");
        AppSettings.getInstance().setOversea(true);
        AppSettings.getInstance().setUseIflyApi(true);
        AppSettings.getInstance().setUseMicrosoftTranslation(false);
        server.setPaid(true);   // usage stays checked; the stand-in answers paid for this test
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        AudioRecordService service = Robolectric.buildService(AudioRecordService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioRecordService.class),
                service.onBind(null));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private byte[] current;
            private int offset;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (current == null || offset >= current.length) {
                    current = audio.poll();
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

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (window != null) window.destroy();
        ShadowAudioRecord.clearSource();
        server.setPaid(false);
        AppSettings.getInstance().setOversea(false);
        TranslatorApiClient.setBaseUrl(TranslatorApiClient.DEFAULT_BASE_URL);
    }

    @Test
    public void subtitlesTwoUtterancesInTheWindowStopsWhenItClosesAndAsksToRechargeWhenUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(VideoTranslationActivity.class).setup();
        VideoTranslationActivity activity = controller.get();
        pick(activity, activity.binding.sourceLangButton, "en-US");
        pick(activity, activity.binding.targetLangButton, "ja-JP");
        assertEquals("ja-JP", PrefsCache.getInstance().getString("video_lang_out", ""));

        activity.binding.recordButton.performClick();
        await(() -> activity.recording);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        window = Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
        FloatingWindowService service = window.get();

        play(51200, () -> service.currentContent.equals("[ja] 1.6 seconds of audio"));
        play(64000, () -> service.currentContent.equals("[ja] 1.6 seconds of audio\n[ja] 2.0 seconds of audio"));
        assertEquals(service.currentContent, service.tvContent.getText().toString());

        // Closing the window tells the screen, which stops translating.
        service.floatingView.findViewById(R.id.iv_vt_close).performClick();
        idle();
        assertFalse(activity.recording);
        assertEquals(activity.getString(R.string.ysai_videot_start), activity.binding.recordButton.getText().toString());

        // Without paid usage, the next start only opens the recharge dialog.
        server.setPaid(false);
        Thread.sleep(1100);
        activity.binding.recordButton.performClick();
        await(activity.confirmDialog::isAdded);
        assertEquals(activity.getString(R.string.ysai_usage_exceeded_title), activity.confirmDialog.titleView.getText().toString());
        assertFalse(activity.recording);
    }

    /** The video plays bytes of speech, then a pause; started-service intents reach the window. */
    private void play(int bytes, BooleanSupplier shown) throws Exception {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        for (int off = 0; off < bytes; off += 3840) {
            byte[] piece = new byte[Math.min(3840, bytes - off)];
            System.arraycopy(pcm, off, piece, 0, piece.length);
            audio.add(piece);
            Thread.sleep(100);
        }
        await(audio::isEmpty);
        audio.add(new byte[2560]);
        await(() -> {
            Intent update;
            while ((update = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                window.get().onStartCommand(update, 0, 2);
            }
            return shown.getAsBoolean();
        });
    }

    private static void pick(VideoTranslationActivity activity, android.view.View button, String tag) {
        button.performClick();
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("LanguageSelectorBottomSheet");
        LanguageSelectDialog dialog = (LanguageSelectDialog) f;
        assertNotNull(dialog);
        for (LanguageEntry entry : dialog.languages) {
            if (entry.getCode().equals(tag)) {
                dialog.onItemSelected(entry);
                break;
            }
        }
        idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
