/*
 * Drives ConvTranslationActivity under Robolectric, with TalkActivityTestSupport feeding speech
 * and answering usage calls. The tests cover two sides taking turns, the language swap, deletion
 * that waits for a confirm, and the unpaid path. Each test starts the screen with launch() and
 * presses the side buttons with tap(). It then polls the view model's chat list through rows() and
 * translated() until recognition and translation arrive. The languages are seeded in PrefsCache
 * before launch, so side A starts on en-US and side B on ja-JP.
 */
package com.selviro.ai.ui;

import static com.selviro.ai.ui.TalkActivityTestSupport.await;
import static com.selviro.ai.ui.TalkActivityTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.selviro.ai.constant.Role;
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
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class ConvTranslationActivityTest {

    private TalkActivityTestSupport support;
    private ActivityController<ConvTranslationActivity> controller;

    @Before
    public void setUp() {
        support = new TalkActivityTestSupport();
        // These are written before launch() so the activity opens with en-US as source and ja-JP
        // as translation, which the swap assertions below rely on.
        PrefsCache.getInstance().putString("ct_lang_in", "en-US");
        PrefsCache.getInstance().putString("ct_lang_out", "ja-JP");
    }

    @After
    public void tearDown() {
        // controller is still null if a test failed before launch(); the activity is wound down
        // before support.tearDown() runs.
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void twoSidesTakeTurnsEachTranslatedOnItsSideThenSwapAndDelete() throws Exception {
        support.server.setPaid(true);   // usage stays checked; the stand-in answers paid for this test
        ConvTranslationActivity activity = launch();

        tap(activity.binding.ivSrcTalk);
        // Recording starts only after the asynchronous usage answer, so the role is awaited rather
        // than asserted right after the tap.
        await(() -> activity.role == Role.A);
        // At 16 kHz 16-bit mono, speech runs at 32000 bytes per second, so 48000 bytes is the 1.5
        // s the recognised text reports; the lambda is the one-row condition passed to speak.
        support.speak(48000, () -> rows(activity).size() == 1);   // 1.5 s in English
        tap(activity.binding.ivSrcTalk);
        // A second tap on the same side ends the turn; the role clears and row 0 gets its
        // translation.
        await(() -> activity.role == null && translated(activity, 0));
        Thread.sleep(200);   // the engine closes the finished turn before the next one starts
        tap(activity.binding.ivTranTalk);
        assertEquals(Role.B, activity.role);
        // 64000 bytes / 32000 per second = 2.0 s.
        support.speak(64000, () -> rows(activity).size() == 2);   // 2.0 s in Japanese
        tap(activity.binding.ivTranTalk);
        await(() -> activity.role == null && translated(activity, 1));

        List<ChatListItem> rows = rows(activity);
        // Each row keeps the side that spoke it; side A's English turns into Japanese ([ja]) and
        // side B's Japanese into English ([en]).
        assertEquals("A", rows.get(0).getRole());
        assertEquals("1.5 seconds of audio", rows.get(0).getSrc());
        assertEquals("[ja] 1.5 seconds of audio", rows.get(0).getTrans());
        assertEquals("B", rows.get(1).getRole());
        assertEquals("2.0 seconds of audio", rows.get(1).getSrc());
        assertEquals("[en] 2.0 seconds of audio", rows.get(1).getTrans());
        assertEquals(2, activity.adapter.getItemCount());

        // The swap exchanges srcLang and tranLang and writes the new source language back under
        // ct_lang_in.
        activity.binding.ivSwap.performClick();
        assertEquals("ja-JP", activity.srcLang);
        assertEquals("en-US", activity.tranLang);
        assertEquals("ja-JP", PrefsCache.getInstance().getString("ct_lang_in", ""));

        // The delete button only opens confirmDialog; the list empties and the empty view shows
        // only after confirmView is clicked.
        activity.binding.ivDelete.performClick();
        idle();
        assertEquals(2, rows(activity).size());   // not before the confirm
        activity.confirmDialog.confirmView.performClick();
        idle();
        assertTrue(rows(activity).isEmpty());
        assertEquals(View.VISIBLE, activity.binding.emptyView.getVisibility());
    }

    @Test
    public void aPressWhileTheOtherSideTalksIsIgnored() throws Exception {
        support.server.setPaid(true);
        ConvTranslationActivity activity = launch();

        tap(activity.binding.ivSrcTalk);
        await(() -> activity.role == Role.A);
        // Pressing side B while A is recording leaves A's turn in place.
        tap(activity.binding.ivTranTalk);
        assertEquals(Role.A, activity.role);
        tap(activity.binding.ivSrcTalk);
        await(() -> activity.role == null);

        tap(activity.binding.ivTranTalk);
        assertEquals(Role.B, activity.role);
        AtomicInteger answers = new AtomicInteger();
        // The observer is registered before before is read, so a value replayed on observe is
        // already counted and only the answer to the next press raises the count.
        activity.viewModel.getUsageData().observe(activity, allowed -> answers.incrementAndGet());
        int before = answers.get();
        tap(activity.binding.ivSrcTalk);
        await(() -> answers.get() > before);   // the usage check allowed the press
        // Though the usage check let the A press through, role stays B and recording goes on, so
        // the press did not disturb B's running turn.
        assertEquals(Role.B, activity.role);
        assertTrue(activity.viewModel.isRecording());
    }

    @Test
    public void unpaidSourceTalkOpensTheRechargeDialogAndStartsNothing() throws Exception {
        // There is no setPaid(true) here, so the usage check refuses the press.
        ConvTranslationActivity activity = launch();

        tap(activity.binding.ivSrcTalk);
        await(() -> activity.confirmDialog.isAdded());
        assertNull(activity.role);
        assertFalse(activity.viewModel.isRecording());

        activity.confirmDialog.confirmView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Confirming the recharge dialog opens WebMsUsagePayActivity.
        assertEquals(WebMsUsagePayActivity.class.getName(), started.getComponent().getClassName());
    }

    private ConvTranslationActivity launch() {
        controller = Robolectric.buildActivity(ConvTranslationActivity.class).setup();
        return controller.get();
    }

    /** Taps and lets the main looper run past the button's repeat guard. */
    private static void tap(View button) {
        button.performClick();
        idle();
        idle();
    }

    private static boolean translated(ConvTranslationActivity activity, int index) {
        List<ChatListItem> rows = rows(activity);
        // A row counts as translated once it exists and its translation text is non-empty.
        return rows.size() > index && !rows.get(index).getTrans().isEmpty();
    }

    private static List<ChatListItem> rows(ConvTranslationActivity activity) {
        List<ChatListItem> list = activity.viewModel.getChatList().getValue();
        // The LiveData value is null until the view model posts a list; an empty list keeps
        // callers' size checks simple.
        return list == null ? Collections.emptyList() : list;
    }
}
