package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;
import static stubs.server.SpeechTestSupport.pick;

import android.app.Application;
import android.content.Intent;

import com.selviro.ai.R;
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
import org.robolectric.shadows.ShadowSettings;

import java.util.function.BooleanSupplier;

import stubs.server.SpeechTestSupport;
import unnamed.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class VideoTranslationActivityTest {

    /** The server stand-in and the microphone: what the played video sounds like to the recognition is PCM the test queues. */
    private SpeechTestSupport support;
    private ActivityController<VideoTranslationActivity> controller;
    private ServiceController<FloatingWindowService> window;

    @Before
    public void setUp() {
        support = new SpeechTestSupport();
        // Settings.canDrawOverlays reports true, so the screen can open its floating window.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        // The service is built by hand, so it has to be destroyed here as well.
        if (window != null) window.destroy();
        support.tearDown();
    }

    @Test
    public void subtitlesTwoUtterancesInTheWindowStopsWhenItClosesAndAsksToRechargeWhenUnpaid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(VideoTranslationActivity.class).setup();
        VideoTranslationActivity activity = controller.get();
        pick(activity, activity.binding.sourceLangButton, "en-US");
        pick(activity, activity.binding.targetLangButton, "ja-JP");
        // The chosen target language is stored under "video_lang_out".
        assertEquals("ja-JP", PrefsCache.getInstance().getString("video_lang_out", ""));

        activity.binding.recordButton.performClick();
        await(() -> activity.recording);
        // Robolectric records the startService call without creating the service, so the test
        // takes the intent and builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        window = Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
        FloatingWindowService service = window.get();

        // 51200 bytes is 1.6 s at 32000 bytes a second; the second call adds 2.0 s, so the content
        // holds two lines joined by a newline.
        play(51200, () -> service.currentContent.equals("[ja] 1.6 seconds of audio"));
        play(64000, () -> service.currentContent.equals("[ja] 1.6 seconds of audio\n[ja] 2.0 seconds of audio"));
        assertEquals(service.currentContent, service.tvContent.getText().toString());
        // The window is the layout's 300dp wide, so each subtitle takes one line.
        idle();
        // The window's width in pixels is 300 dp times the display density, rounded.
        assertEquals(Math.round(300 * app.getResources().getDisplayMetrics().density), service.floatingView.getWidth());
        assertEquals(2, service.tvContent.getLineCount());

        // Closing the window tells the screen, which stops translating.
        service.floatingView.findViewById(R.id.iv_vt_close).performClick();
        idle();
        // Closing the window also ends recording on the screen and puts the start label back on
        // the button.
        assertFalse(activity.recording);
        assertEquals(activity.getString(R.string.ysai_videot_start), activity.binding.recordButton.getText().toString());

        // Without paid usage, the next start only opens the recharge dialog.
        support.server.setPaid(false);
        // Waits just over a second of real time before tapping the button again.
        Thread.sleep(1100);
        activity.binding.recordButton.performClick();
        await(activity.confirmDialog::isAdded);
        assertEquals(activity.getString(R.string.ysai_usage_exceeded_title), activity.confirmDialog.titleView.getText().toString());
        // An unpaid start opens only the dialog and leaves recording off.
        assertFalse(activity.recording);
    }

    /** The video plays bytes of speech, then a pause; started-service intents reach the window. */
    private void play(int bytes, BooleanSupplier shown) throws Exception {
        support.speak(bytes);
        await(support::allRead);
        // 2560 bytes of silence is 80 ms at 32 bytes a millisecond, which ends the utterance.
        support.silence(2560);
        await(() -> {
            Intent update;
            // Each later startService intent holds a window update, so every queued intent is
            // passed to the built service's onStartCommand until none remain, on each poll.
            while ((update = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                window.get().onStartCommand(update, 0, 2);
            }
            return shown.getAsBoolean();
        });
    }
}
