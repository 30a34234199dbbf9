/*
 * Drives AIChatActivity through its views with Robolectric against StandInServer with ChatHandlers
 * registered: questions are typed and sent, and answers are read back from the adapter's current
 * list. Playback, deletion, refusals and microphone input are checked the same way. setUp marks
 * the account paid and grants RECORD_AUDIO before building the activity, so the unpaid test turns
 * payment off itself. Answers and speech arrive asynchronously, so checks poll with
 * ChatTestSupport.await, and tearDown clears any ShadowAudioRecord source and destroys the
 * activity.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.data.AIChatListItem;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import stubs.server.ChatHandlers;
import stubs.server.SpeechTestSupport;
import stubs.server.StandInServer;
import unnamed.AppContextProvider;
import unnamed.ConfigManager;
import unnamed.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class AIChatActivityTest {

    private StandInServer server;
    private ActivityController<AIChatActivity> controller;
    private AIChatActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextProvider.setContext(app);
        server = StandInServer.start();
        ChatHandlers.register(server);
        ConfigManager.getInstance().init();
        // Paid by default; unpaidUsageShowsRechargeDialogAndAddsNothing turns it off.
        server.setPaid(true);
        // Granted so the mic button can record without asking.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(AIChatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Clears any ShadowAudioRecord source a test set up through
        // SpeechTestSupport.shortMicrophone.
        ShadowAudioRecord.clearSource();
        controller.pause().stop().destroy();
    }

    /**
     * Rows alternate question and answer, so question n sits at 2n with role 0 and its answer at
     * 2n+1 with role 1.
     */
    private List<AIChatListItem> rows() {
        return activity.adapter.getCurrentList();
    }

    private void ask(String question) {
        activity.binding.inputEdit.setText(question);
        // Lets work posted by the text change run before the send button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.binding.sendButton.performClick();
    }

    @Test
    public void twoQuestionsGetAnswersInOrder_playReachesPlayer_deleteClearsAfterConfirm() throws Exception {
        ask("What is two plus two?");
        // Waits for ChatHandlers.chatAnswer's text and an idle view model, so the second question
        // is not sent while the first is in flight.
        ChatTestSupport.await(() -> rows().size() == 2 && !activity.viewModel.isBusy()
                && rows().get(1).getMsg().equals(ChatHandlers.chatAnswer("What is two plus two?")));
        ask("And three plus three?");
        ChatTestSupport.await(() -> rows().size() == 4 && !activity.viewModel.isBusy()
                && rows().get(3).getMsg().equals(ChatHandlers.chatAnswer("And three plus three?")));
        assertEquals("What is two plus two?", rows().get(0).getMsg());
        assertEquals(0, rows().get(0).getRole());
        assertEquals(1, rows().get(1).getRole());
        assertEquals("And three plus three?", rows().get(2).getMsg());
        // The input is cleared after a successful send.
        assertEquals("", activity.binding.inputEdit.getText().toString());

        // play the last answer: the stand-in's speech reaches the audio track
        AtomicLong played = new AtomicLong();
        // Counts bytes written to any AudioTrack; ShadowAudioTrack listeners are registered
        // statically, so this one is removed in finally.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> played.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            RecyclerView list = activity.binding.recyclerView;
            // Measured and laid out by hand at 1080×5000, so findViewHolderForAdapterPosition
            // finds a bound holder for row 3.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 5000);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(3);
            ((unnamed.AIChatListAdapter.AiViewHolder) holder).binding.playButton.performClick();
            ChatTestSupport.await(() -> played.get() > 0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        // Delete only opens the confirm dialog; the rows stay at 4 until confirmView is clicked.
        activity.binding.deleteButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, rows().size());
        activity.tipDialog.confirmView.performClick();
        ChatTestSupport.await(() -> rows().isEmpty());
    }

    @Test
    public void aSecondAnswersPlayShowsItsRowPlayingUntilItsOwnSpeechEnds() throws Exception {
        ask("One?");
        ChatTestSupport.await(() -> rows().size() == 2 && !activity.viewModel.isBusy());
        ask("Two?");
        ChatTestSupport.await(() -> rows().size() == 4 && !activity.viewModel.isBusy());
        shadowOf(Looper.getMainLooper()).idle();
        // The same item objects the rows show, so their isPlaying flags can be read directly.
        List<AIChatListItem> items = activity.viewModel.listLiveData().getValue();
        // Plays the first answer (row 1) and waits until it is no longer playing.
        clickPlay(1);
        ChatTestSupport.await(() -> !items.get(1).isPlaying());
        // every speech end heard until the second answer's own, with that row's state after it
        AIChatListItem second = items.get(3);
        List<String> ends = new ArrayList<>();
        SessionManager.SessionListener listener = new SessionManager.SessionListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onComplete(String tag) {
                // Records each completion until the second answer's own: "own" when the tag is its
                // sid, otherwise that row's playing state at that moment.
                if (!ends.contains("own")) ends.add(tag.equals(second.getSid()) ? "own" : "other, playing=" + second.isPlaying());
            }
        };
        SessionManager.getInstance().addListener(listener);
        try {
            clickPlay(3);
            ChatTestSupport.await(() -> ends.contains("own"));
        } finally {
            SessionManager.getInstance().removeListener(listener);
        }
        // Another session's end must arrive while the second answer shows playing, and none may
        // clear it; the message lists the sequence if the check fails.
        assertTrue(ends.toString(), ends.contains("other, playing=true") && !ends.contains("other, playing=false"));
        assertFalse(second.isPlaying());
    }

    /**
     * Same manual measure and layout as in the first test; a position without a holder would make
     * the cast result null and the click throw.
     */
    private void clickPlay(int position) {
        RecyclerView list = activity.binding.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        ((unnamed.AIChatListAdapter.AiViewHolder) list.findViewHolderForAdapterPosition(position)).binding.playButton.performClick();
    }

    @Test
    public void emptyQuestionIsRefusedWithToast() {
        // An empty question is refused locally: only the toast, and no rows.
        ask("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(com.selviro.ai.R.string.ysai_please_input_chat), ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void unpaidUsageShowsRechargeDialogAndAddsNothing() throws Exception {
        server.setPaid(false);
        ask("Anything?");
        // Unpaid: tipDialog is shown, no rows are added, and the typed text stays in the input.
        ChatTestSupport.await(() -> activity.tipDialog.isAdded());
        assertTrue(rows().isEmpty());
        assertEquals("Anything?", activity.binding.inputEdit.getText().toString());
    }

    @Test
    public void micRecordsPcmAndRecognisedTextLandsInTheInput() throws Exception {
        SpeechTestSupport.shortMicrophone(new AtomicLong(Long.MAX_VALUE));   // a sawtooth at real-time pace
        activity.binding.micButton.performClick();
        // Selected marks the mic as recording; the second click below stops it.
        assertTrue(activity.binding.micButton.isSelected());
        // Partial recognition text is written into the input while recording.
        ChatTestSupport.await(() -> activity.binding.inputEdit.getText().toString().endsWith("seconds of audio"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.binding.micButton.performClick();
        // the final recognition is sent as a question
        ChatTestSupport.await(() -> rows().size() == 2 && rows().get(0).getMsg().endsWith("seconds of audio"));
    }

    @Test
    public void spokenQuestionEndedByAPauseIsSentOnce() throws Exception {
        SpeechTestSupport.shortMicrophone(new AtomicLong(32000));   // 2 s of a sawtooth, then silence
        activity.binding.micButton.performClick();
        ChatTestSupport.await(() -> rows().size() == 2 && !activity.viewModel.isBusy());
        // the recogniser's flush after the sentence end carries no audio: no second question
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, rows().size());
        // A first digit of 1 to 9 shows the question came from a non-zero length of spoken audio.
        assertTrue(rows().get(0).getMsg(), rows().get(0).getMsg().matches("[1-9].* seconds of audio"));
    }
}
