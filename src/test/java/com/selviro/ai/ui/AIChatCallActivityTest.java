package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;
import com.selviro.ai.service.AiCallRecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.AppSettings;
import unnamed.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class AIChatCallActivityTest {

    private final ConcurrentLinkedQueue<byte[]> mic = new ConcurrentLinkedQueue<>();
    private final AtomicLong played = new AtomicLong();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.addAndGet(data.length);
    private StandInServer server;
    private AiCallRecordService recordService;
    private ActivityController<AIChatCallActivity> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        PrefsCache.getInstance().init(app, "shared_preferences_ai");
        server = StandInServer.start();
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

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        server.setPaid(false);
    }

    @Test
    public void twoSpokenTurnsAreAnsweredShownAndPlayedThenTheCallEndsAfterConfirm() throws Exception {
        server.setPaid(true);   // usage stays checked; the stand-in answers paid for this test
        controller = Robolectric.buildActivity(AIChatCallActivity.class).setup();
        AIChatCallActivity activity = controller.get();
        await(() -> activity.viewModel.isChatting() && recordService.isRecording());

        mic.add(new byte[96000]);   // 3 s
        await(() -> rows(activity).size() == 2 && rows(activity).get(1).getMsg().endsWith("\""));
        await(() -> played.get() > 16000);
        long afterFirst = played.get();
        mic.add(new byte[96000]);
        await(() -> rows(activity).size() == 4 && rows(activity).get(3).getMsg().endsWith("\""));
        await(() -> played.get() > afterFirst + 16000);
        assertEquals("3.0 seconds of audio", rows(activity).get(2).getMsg());
        assertEquals("You said: \"3.0 seconds of audio\"", rows(activity).get(3).getMsg());

        assertEquals(View.INVISIBLE, activity.binding.recyclerView.getVisibility());
        activity.binding.toggleListButton.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.binding.recyclerView.getVisibility());
        activity.binding.recyclerView.measure(0, 0);
        activity.binding.recyclerView.layout(0, 0, 1080, 1600);
        assertEquals(4, activity.adapter.getItemCount());
        TextView answer = activity.binding.recyclerView.getChildAt(3).findViewById(R.id.call_item_text);
        assertEquals("You said: \"3.0 seconds of audio\"", answer.getText().toString());

        activity.binding.micButton.performClick();   // the mic pauses, the call goes on
        idle();
        assertFalse(activity.binding.micButton.isSelected());
        assertTrue(activity.viewModel.isChatting());
        assertFalse(activity.isFinishing());
        activity.binding.micButton.performClick();
        idle();
        assertTrue(activity.binding.micButton.isSelected());
        assertTrue(recordService.isRecording());

        activity.binding.backButton.performClick();
        idle();
        assertTrue(activity.usageDialog.isAdded());
        assertFalse(activity.isFinishing());   // not before the confirm
        activity.usageDialog.confirmView.performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTalkTimeLeftTheCallDoesNotStart() throws Exception {
        controller = Robolectric.buildActivity(AIChatCallActivity.class).setup();
        AIChatCallActivity activity = controller.get();
        await(activity::isFinishing);
        assertFalse(activity.viewModel.isChatting());
        assertFalse(recordService.isRecording());
    }

    private static List<AIChatListItem> rows(AIChatCallActivity activity) {
        List<AIChatListItem> list = activity.viewModel.listLiveData().getValue();
        return list == null ? Collections.emptyList() : list;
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
