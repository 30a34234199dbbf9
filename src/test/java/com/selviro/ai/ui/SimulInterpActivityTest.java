package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;

import android.view.View;
import android.widget.TextView;

import com.selviro.ai.R;
import com.selviro.ai.data.ChatListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import stubs.server.SpeechTestSupport;
import unnamed.PrefsCache;
import unnamed.SimulInterpInfoListItem;
import unnamed.SimulInterpRepository;
import unnamed.TimeFormat;

@RunWith(RobolectricTestRunner.class)
public class SimulInterpActivityTest {

    private SpeechTestSupport support;
    private ActivityController<SimulInterpActivity> controller;

    @Before
    public void setUp() {
        support = new SpeechTestSupport();
        PrefsCache.getInstance().putString("si_lang_in", "en-US");
        PrefsCache.getInstance().putString("si_lang_out", "ja-JP");
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the speech support is torn down, so nothing is still
        // reading the microphone when the support goes away.
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void interpretsTwoSentencesShowsTimeAndSavesTheSession() throws Exception {
        controller = Robolectric.buildActivity(SimulInterpActivity.class).setup();
        SimulInterpActivity activity = controller.get();

        speak(activity, 48000);   // 1.5 s
        await(() -> rows(activity).size() == 1 && !rows(activity).get(0).getTrans().isEmpty());
        speak(activity, 64000);   // 2.0 s, after pausing: the same session goes on
        await(() -> rows(activity).size() == 2 && !rows(activity).get(1).getTrans().isEmpty());
        // Waits until the session has ended before the rows are laid out and checked.
        await(() -> !activity.viewModel.isInSession());

        // measure(0, 0) gives the list unspecified size specs, and the layout at 1080 by 1600
        // makes both rows child views, so getChildAt can find them.
        activity.binding.rvContent.measure(0, 0);
        activity.binding.rvContent.layout(0, 0, 1080, 1600);
        assertEquals("1.5 seconds of audio", text(activity, 0, R.id.tv_src));
        assertEquals("[ja] 1.5 seconds of audio", text(activity, 0, R.id.tv_trans));
        assertEquals("2.0 seconds of audio", text(activity, 1, R.id.tv_src));
        assertEquals("[ja] 2.0 seconds of audio", text(activity, 1, R.id.tv_trans));
        long running = activity.viewModel.getDuration().getValue();
        // Two turns of 1.5 s and 2.0 s of audio must add up to at least one second of session
        // time.
        assertTrue(running >= 1000);
        assertEquals(TimeFormat.formatDuration(running), activity.binding.tvTime.getText().toString());
        assertEquals(View.VISIBLE, activity.binding.tvSave.getVisibility());

        activity.binding.tvSave.performClick();
        idle();
        // After saving, the screen's list is emptied at once; the repository write is awaited
        // separately.
        assertTrue(rows(activity).isEmpty());
        await(() -> SimulInterpRepository.getInstance().getAllSync().size() == 1);
        SimulInterpInfoListItem saved = SimulInterpRepository.getInstance().getAllSync().get(0);
        assertEquals(2, saved.getRecords().size());
        assertEquals("[ja] 2.0 seconds of audio", saved.getRecords().get(1).getTrans());
        // The saved duration must be the same value the timer showed.
        assertEquals(running, saved.getDuration());
        assertNotEquals(0, saved.getAddTime());
    }

    @Test
    public void leavingTheScreenWhileRecordingFreesTheControls() throws Exception {
        controller = Robolectric.buildActivity(SimulInterpActivity.class).setup();
        SimulInterpActivity activity = controller.get();
        activity.binding.ivStart.performClick();
        // Waits for recording to begin before the activity is paused and stopped.
        await(activity.viewModel::isRecording);
        controller.pause().stop();
        await(() -> !activity.viewModel.isInSession());
        idle();
        assertTrue(!activity.viewModel.isRecording());
        // The language selector and history button work again after the session ends.
        assertTrue(activity.binding.llSrcLang.isEnabled());
        assertTrue(activity.binding.ivHistory.isEnabled());
        assertEquals(View.GONE, activity.binding.ivRecording.getVisibility());
        // Brings the activity back to resumed, so tearDown's pause, stop and destroy run from the
        // state they expect.
        controller.start().resume();
    }

    /** Taps start, speaks bytes of PCM, waits until they were heard, taps stop. */
    private void speak(SimulInterpActivity activity, int bytes) throws Exception {
        Thread.sleep(600);   // the start button ignores taps within 500 ms of the last one
        // Another turn can start only when the last session step has ended.
        await(() -> !activity.viewModel.isInSession());
        activity.binding.ivStart.performClick();
        await(activity.viewModel::isRecording);
        support.speak(bytes);
        // The count is taken after the PCM is queued; a new row shows that a partial result for
        // this turn arrived.
        int before = rows(activity).size();
        await(() -> support.allRead() && rows(activity).size() > before);   // all read, a partial result arrived
        // Gives the recogniser a short real-time gap after the last partial result before stop is
        // tapped.
        Thread.sleep(200);
        activity.binding.ivRecording.performClick();
        await(() -> !activity.viewModel.isRecording());
    }

    private static String text(SimulInterpActivity activity, int row, int id) {
        return ((TextView) activity.binding.rvContent.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static List<ChatListItem> rows(SimulInterpActivity activity) {
        List<ChatListItem> list = activity.viewModel.getRecords().getValue();
        // Before the LiveData holds a value, this returns an empty list, so the size checks in the
        // waits do not throw.
        return list == null ? Collections.emptyList() : list;
    }
}
