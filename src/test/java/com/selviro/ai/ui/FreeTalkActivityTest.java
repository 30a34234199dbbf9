/*
 * Tests FreeTalkActivity under Robolectric: sentences from the single talk button appear
 * translated, the languages swap, and a clear waits for a confirm. Two tests use the non-oversea
 * settings, where recording stays on and each pause in speech ends a sentence. The last test
 * checks that a used-up quota opens the recharge prompt. talk() runs one press-speak-press cycle,
 * and rows() reads the talk view model's chat list, treating a list not yet posted as empty.
 * Languages are seeded under ft_lang_in and ft_lang_out before each launch.
 */
package com.selviro.ai.ui;

import static com.selviro.ai.ui.TalkActivityTestSupport.await;
import static com.selviro.ai.ui.TalkActivityTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

import unnamed.AiEngineManager;
import unnamed.AppSettings;
import unnamed.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class FreeTalkActivityTest {

    private TalkActivityTestSupport support;
    private ActivityController<FreeTalkActivity> controller;

    @Before
    public void setUp() {
        support = new TalkActivityTestSupport();
        // These are written before launch() so the activity opens with en-US in and ja-JP out.
        PrefsCache.getInstance().putString("ft_lang_in", "en-US");
        PrefsCache.getInstance().putString("ft_lang_out", "ja-JP");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void twoSentencesAppearTranslatedThenSwapAndClearAfterConfirm() throws Exception {
        support.server.setPaid(true);   // the talk quota stays checked; the stand-in answers paid here
        FreeTalkActivity activity = launch();

        // At 32000 bytes per second, 48000 bytes is 1.5 s and 64000 is 2.0 s; each call waits for
        // the chat list to reach the given row count.
        talk(activity, 48000, 1);   // 1.5 s
        talk(activity, 64000, 2);   // 2.0 s
        List<ChatListItem> rows = rows(activity);
        // Both sentences are translated into Japanese, shown with the short [ja] prefix.
        assertEquals("1.5 seconds of audio", rows.get(0).getSrc());
        assertEquals("[ja] 1.5 seconds of audio", rows.get(0).getTrans());
        assertEquals("2.0 seconds of audio", rows.get(1).getSrc());
        assertEquals("[ja] 2.0 seconds of audio", rows.get(1).getTrans());
        assertEquals(2, activity.chatAdapter.getItemCount());

        // Swap exchanges srcLang and outLang and stores the new source under ft_lang_in.
        activity.binding.ivSwap.performClick();
        assertEquals("ja-JP", activity.srcLang);
        assertEquals("en-US", activity.outLang);
        assertEquals("ja-JP", PrefsCache.getInstance().getString("ft_lang_in", ""));

        // Clear only opens confirmDialog; the rows survive until confirmView is clicked.
        activity.binding.ivClear.performClick();
        idle();
        assertEquals(2, rows(activity).size());   // not before the confirm
        activity.confirmDialog.confirmView.performClick();
        idle();
        assertTrue(rows(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.binding.emptyView.getVisibility());
    }

    @Test
    public void underDefaultSettingsEachSentenceIsListedRecognisedAndTranslated() throws Exception {
        AppSettings.getInstance().setOversea(false);   // FreeTalkModelImpl2 on the SparkChain ASR
        // Called after setOversea so the engines are set up under that setting.
        AiEngineManager.getInstance().init();
        support.server.setPaid(true);
        FreeTalkActivity activity = launch();

        // Lets launch-time work on the main looper finish before the talk button is pressed.
        idle();
        activity.binding.ivTalk.performClick();
        await(() -> activity.talkViewModel.isRecording());
        // Recording stays on across both passes; each one speaks, pauses, then waits for the row
        // count (1, then 2) and a filled translation on the newest row.
        for (int row = 0; row < 2; row++) {
            final int count = row + 1;
            // Row 0 gets 48000 bytes (1.5 s); row 1 gets 48000 + 16000 = 64000 bytes (2.0 s).
            support.speak(48000 + 16000 * row, () -> true);   // 1.5 s, then 2.0 s
            support.pause();
            await(() -> rows(activity).size() == count && !rows(activity).get(count - 1).getTrans().isEmpty());
        }
        List<ChatListItem> rows = rows(activity);
        assertEquals("1.5 seconds of audio", rows.get(0).getSrc());
        // On this path the translation prefix carries the full tag [ja-JP], where the first test
        // sees [ja].
        assertEquals("[ja-JP] 1.5 seconds of audio", rows.get(0).getTrans());
        assertEquals("2.0 seconds of audio", rows.get(1).getSrc());
        assertEquals("[ja-JP] 2.0 seconds of audio", rows.get(1).getTrans());
    }

    @Test
    public void underDefaultSettingsAStartRightAfterAStopBeginsANewSession() throws Exception {
        AppSettings.getInstance().setOversea(false);   // FreeTalkModelImpl2
        AiEngineManager.getInstance().init();
        support.server.setPaid(true);
        FreeTalkActivity activity = launch();

        idle();
        activity.binding.ivTalk.performClick();
        await(() -> activity.talkViewModel.isRecording());
        // The stop and the restart follow each other with nothing awaited in between; speech after
        // the restart must still produce a recognised row.
        activity.talkViewModel.stopAsr();
        activity.talkViewModel.startAsr("FreeTalk", activity.srcLang, activity.outLang);
        support.speak(48000, () -> true);   // 1.5 s
        support.pause();
        await(() -> rows(activity).size() == 1);
        assertEquals("1.5 seconds of audio", rows(activity).get(0).getSrc());
    }

    @Test
    public void usedUpTalkQuotaOpensTheRechargePromptInsteadOfRecording() throws Exception {
        // Without setPaid(true) the talk quota check refuses the press.
        FreeTalkActivity activity = launch();

        activity.binding.ivTalk.performClick();
        await(() -> activity.confirmDialog.isAdded());
        assertFalse(activity.talkViewModel.isRecording());
        // Only the confirm dialog appears: recording never starts and no progress dialog is shown.
        assertFalse(activity.progressDialog.isAdded());
    }

    private FreeTalkActivity launch() {
        controller = Robolectric.buildActivity(FreeTalkActivity.class).setup();
        return controller.get();
    }

    /** One press starts recording, the speech goes in, a second press ends the sentence. */
    private void talk(FreeTalkActivity activity, int bytes, int rowCount) throws Exception {
        idle();
        idle();   // past the talk button's 500 ms guard against repeated presses
        activity.binding.ivTalk.performClick();
        await(() -> activity.talkViewModel.isRecording());
        support.speak(bytes, () -> rows(activity).size() == rowCount);
        // The same guard applies before the second press, which ends recording; the await then
        // needs recording off, the row present and its translation filled.
        idle();
        idle();
        activity.binding.ivTalk.performClick();
        await(() -> !activity.talkViewModel.isRecording() && rows(activity).size() == rowCount
                && !rows(activity).get(rowCount - 1).getTrans().isEmpty());
    }

    private static List<ChatListItem> rows(FreeTalkActivity activity) {
        List<ChatListItem> list = activity.talkViewModel.getChatList().getValue();
        // A null LiveData value before the first post reads as no rows.
        return list == null ? Collections.emptyList() : list;
    }
}
