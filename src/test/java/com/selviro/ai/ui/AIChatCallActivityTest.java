/*
 * Drives the call screen under Robolectric, with CallTestSupport supplying a test server, a
 * microphone byte queue, a record service and a played-audio counter. Each test builds the
 * activity through its full lifecycle. It then waits with await until background work has reached
 * the state checked next, and reads the conversation from the view model's LiveData list. tearDown
 * destroys the activity first, then closes the support and sets the paid and overseas flags back
 * to false. The last test sets neither flag, so it relies on the paid flag being false.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;

import android.view.View;
import android.widget.TextView;

import com.selviro.ai.R;
import com.selviro.ai.data.AIChatListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

import stubs.server.CallTestSupport;
import stubs.server.ChatHandlers;
import stubs.server.SpeechTestSupport;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class AIChatCallActivityTest {

    /**
     * A new instance is created before every test and torn down after it, so server handlers and
     * queued microphone data never carry over.
     */
    private CallTestSupport support;
    private ActivityController<AIChatCallActivity> controller;

    @Before
    public void setUp() {
        support = new CallTestSupport();
    }

    @After
    public void tearDown() {
        // The controller is only set once a test has built the activity, hence the null check; the
        // activity is destroyed before the support it uses is torn down.
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
        // These flags outlive a single test, so they are reset here; otherwise the paid answer
        // from the first test would make the no-talk-time test start a call.
        support.server.setPaid(false);
        AppSettings.getInstance().setOversea(false);
    }

    @Test
    public void twoSpokenTurnsAreAnsweredShownAndPlayedThenTheCallEndsAfterConfirm() throws Exception {
        support.server.setPaid(true);   // usage stays checked; the stand-in answers paid for this test
        controller = Robolectric.buildActivity(AIChatCallActivity.class).setup();
        AIChatCallActivity activity = controller.get();
        // Audio is only queued once the call is chatting and the record service is recording, so
        // the first turn is read from the microphone.
        await(() -> activity.viewModel.isChatting() && support.recordService.isRecording());

        // 96000 bytes make 3 s, which is 32000 bytes per second; the transcript below reads it as
        // "3.0 seconds of audio".
        support.mic.add(new byte[96000]);   // 3 s
        // Each turn adds two rows, the transcript and the reply; waiting for the closing quote
        // means the reply text is complete, not merely that its row exists.
        await(() -> rows(activity).size() == 2 && rows(activity).get(1).getMsg().endsWith("\""));
        await(() -> support.played.get() > 16000);
        // The counter after the first reply is kept so the next wait measures only the playback of
        // the second reply.
        long afterFirst = support.played.get();
        support.mic.add(new byte[96000]);
        await(() -> rows(activity).size() == 4 && rows(activity).get(3).getMsg().endsWith("\""));
        await(() -> support.played.get() > afterFirst + 16000);
        assertEquals("3.0 seconds of audio", rows(activity).get(2).getMsg());
        assertEquals("You said: \"3.0 seconds of audio\"", rows(activity).get(3).getMsg());

        // The list starts hidden; the toggle button is what shows it.
        assertEquals(View.INVISIBLE, activity.binding.recyclerView.getVisibility());
        activity.binding.toggleListButton.performClick();
        idle();
        assertEquals(View.VISIBLE, activity.binding.recyclerView.getVisibility());
        // Measuring and laying out gives the RecyclerView child views, so getChildAt(3) reaches
        // the fourth row; without this it has no children to read.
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
        assertTrue(support.recordService.isRecording());

        // Back does not end the call at once; it first shows the usage dialog, and only its
        // confirm button finishes the screen.
        activity.binding.backButton.performClick();
        idle();
        assertTrue(activity.usageDialog.isAdded());
        assertFalse(activity.isFinishing());   // not before the confirm
        activity.usageDialog.confirmView.performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOverseasCallAnswersASpokenSentence() throws Exception {
        support.server.setPaid(true);
        ChatHandlers.register(support.server);
        AppSettings.getInstance().setOversea(true);   // AiChatCallModelImpl: /v2/ist and the chat completions
        controller = Robolectric.buildActivity(AIChatCallActivity.class).setup();
        AIChatCallActivity activity = controller.get();
        await(() -> activity.viewModel.isChatting() && support.recordService.isRecording());

        support.mic.add(SpeechTestSupport.tone(64000));   // 2 s of speech, then silence ends the sentence
        await(() -> rows(activity).size() == 2);
        assertEquals("2.0 seconds of audio", rows(activity).get(0).getMsg());
        assertEquals(1, rows(activity).get(1).getRole());
    }

    @Test
    public void withoutTalkTimeLeftTheCallDoesNotStart() throws Exception {
        controller = Robolectric.buildActivity(AIChatCallActivity.class).setup();
        AIChatCallActivity activity = controller.get();
        // With the paid flag left false, the screen finishes on its own and neither chats nor
        // records.
        await(activity::isFinishing);
        assertFalse(activity.viewModel.isChatting());
        assertFalse(support.recordService.isRecording());
    }

    /**
     * While the LiveData has no value yet, an empty list is returned, so the size checks inside
     * await do not throw before the first rows are posted.
     */
    private static List<AIChatListItem> rows(AIChatCallActivity activity) {
        List<AIChatListItem> list = activity.viewModel.listLiveData().getValue();
        return list == null ? Collections.emptyList() : list;
    }
}
