/*
 * Drives VoiceTranslationActivity under Robolectric, with SpeechTestSupport feeding PCM to the
 * microphone, and checks that each hold-to-talk press ends as one chat row holding the recognised
 * text and its translation. talk() presses the button, queues the bytes, waits until they are read
 * and a new row appears, then releases. rows() reads the view model's chat list. Each test builds
 * its own controller, and tearDown ends the activity before tearing the support down. The second
 * test changes AppSettings and re-inits AiEngineManager before the activity exists, so that the
 * activity starts on the other engine.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;
import static stubs.server.SpeechTestSupport.pick;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.selviro.ai.data.ChatListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.SpeechTestSupport;
import unnamed.AiEngineManager;
import unnamed.AppSettings;
import unnamed.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class VoiceTranslationActivityTest {

    /**
     * Built fresh in setUp for every test, so queued audio never carries over from one test to the
     * next.
     */
    private SpeechTestSupport support;
    /**
     * Stays null until a test builds the activity, which is why tearDown checks it before driving
     * the lifecycle.
     */
    private ActivityController<VoiceTranslationActivity> controller;

    @Before
    public void setUp() {
        support = new SpeechTestSupport();
    }

    @After
    public void tearDown() {
        // Runs the activity down through pause, stop and destroy before support.tearDown, so
        // nothing still reads the microphone source when it is cleared.
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void holdTalkRecognisesAndTranslatesTwoUtterancesSwapsClearsAndReadsOut() throws Exception {
        // setup() takes the activity through create, start and resume, so the binding and view
        // model exist before pick is called.
        controller = Robolectric.buildActivity(VoiceTranslationActivity.class).setup();
        VoiceTranslationActivity activity = controller.get();

        pick(activity, activity.binding.srcLangButton, "en-US");
        pick(activity, activity.binding.targetLangButton, "ja-JP");
        assertEquals("en-US", activity.srcLang);
        assertEquals("ja-JP", activity.targetLang);

        // 48000 bytes is 1.5 s at 32000 bytes a second, and the recognised text asserted below
        // names that duration.
        talk(activity, 48000);   // 1.5 s
        // talk only waits for a row to appear, so this also waits until that row's translation is
        // filled in.
        await(() -> rows(activity).size() == 1 && rows(activity).get(0).getTrans().length() > 0);
        talk(activity, 64000);   // 2.0 s
        await(() -> rows(activity).size() == 2 && rows(activity).get(1).getTrans().length() > 0);
        List<ChatListItem> rows = rows(activity);
        assertEquals("1.5 seconds of audio", rows.get(0).getSrc());
        // The translation is the source text prefixed with "[ja] ", the language part of the
        // target "ja-JP".
        assertEquals("[ja] 1.5 seconds of audio", rows.get(0).getTrans());
        assertEquals("2.0 seconds of audio", rows.get(1).getSrc());
        assertEquals("[ja] 2.0 seconds of audio", rows.get(1).getTrans());
        assertEquals(2, activity.chatAdapter.getItemCount());

        // The row's play button reads the translation out through SessionManager.
        List<String> started = new CopyOnWriteArrayList<>();
        SessionManager.SessionListener readOut = new SessionManager.SessionListener() {
            @Override public void onStart(String tag) { started.add(tag); }
            @Override public void onComplete(String tag) { }
        };
        SessionManager.getInstance().addListener(readOut);
        // Measuring and laying out the list creates its row views; without this, getChildAt(1)
        // would have no second row to click.
        activity.binding.chatList.measure(0, 0);
        activity.binding.chatList.layout(0, 0, 1080, 1600);
        activity.binding.chatList.getChildAt(1).findViewById(com.selviro.ai.R.id.iv_play).performClick();
        // The listener records the tag of each session that starts, and the row's read-out starts
        // under activity.TAG.
        await(() -> started.contains(activity.TAG));
        // SessionManager is a process-wide instance, so the listener is removed and playback
        // stopped before later steps.
        SessionManager.getInstance().removeListener(readOut);
        SessionManager.getInstance().stop();

        activity.binding.swapButton.performClick();
        assertEquals("ja-JP", activity.srcLang);
        assertEquals("en-US", activity.targetLang);

        activity.binding.clearButton.performClick();
        // idle() runs the main-looper work posted by the click, so the confirmation dialog is up
        // before the rows are checked.
        idle();
        assertEquals(2, rows(activity).size());   // not before the confirm
        activity.tipDialog.confirmView.performClick();
        idle();
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void overseasSdkEngineKeepsOneRowPerUtterance() throws Exception {
        // Set before AiEngineManager.init() and before the activity is built, so the engine is
        // chosen from this value.
        AppSettings.getInstance().setUseIflyApi(false);   // OverseasRtasrModel on the SparkChain RTASR
        AiEngineManager.getInstance().init();
        controller = Robolectric.buildActivity(VoiceTranslationActivity.class).setup();
        VoiceTranslationActivity activity = controller.get();
        pick(activity, activity.binding.srcLangButton, "en");   // this engine keys languages by iFlytek code
        pick(activity, activity.binding.targetLangButton, "ja");

        talk(activity, 48000);   // 1.5 s
        await(() -> !rows(activity).get(rows(activity).size() - 1).getTrans().isEmpty());
        talk(activity, 64000);   // 2.0 s
        await(() -> rows(activity).size() >= 2 && !rows(activity).get(rows(activity).size() - 1).getTrans().isEmpty());
        List<ChatListItem> rows = rows(activity);
        // Partial results do not add rows of their own, so two utterances leave exactly two rows.
        assertEquals(2, rows.size());
        for (ChatListItem row : rows) {
            assertEquals("[ja] " + row.getSrc(), row.getTrans());
        }
    }

    /** Holds talk, speaks bytes of PCM, waits until they were sent, releases. */
    private void talk(VoiceTranslationActivity activity, int bytes) throws Exception {
        // The 1100 ms pause keeps each press outside the one-second window in which the talk
        // button ignores presses.
        Thread.sleep(1100);   // the talk button ignores presses within a second of the last one
        touch(activity, MotionEvent.ACTION_DOWN);
        // The count is taken after the press, so a row only counts as new if it appears while
        // these bytes are spoken.
        int before = rows(activity).size();
        support.speak(bytes);
        await(() -> support.allRead() && rows(activity).size() > before);   // spoken, and a partial result arrived
        Thread.sleep(600);
        touch(activity, MotionEvent.ACTION_UP);
    }

    private static void touch(VoiceTranslationActivity activity, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at (10, 10) with no meta state; the button only
        // sees the action.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        activity.binding.talkButton.dispatchTouchEvent(event);
        // Recycling after dispatch returns the event to MotionEvent's pool.
        event.recycle();
        // Runs anything the touch posted to the main looper before the caller goes on.
        idle();
    }

    private static List<ChatListItem> rows(VoiceTranslationActivity activity) {
        List<ChatListItem> list = activity.viewModel.getChatList().getValue();
        // A list that has not been set yet reads as empty, so the size checks work before the
        // first row arrives.
        return list == null ? java.util.Collections.emptyList() : list;
    }
}
