/*
 * Checks the face-to-face conversation screen, whose source and target halves each show the talk
 * in their own language. Turns are taken by tapping: A taps the source button, speaks 1.5 s and
 * taps again. After the translation arrives, B does the same with the other button, and a tap on
 * A's button during B's turn is ignored. The test then checks each half's rows, swaps the
 * languages, and clears everything through the more menu and its confirm. The helpers read the
 * view model's records or lay out a list to read its texts.
 */
package com.selviro.ai.ui;

import static com.selviro.ai.ui.TalkActivityTestSupport.await;
import static com.selviro.ai.ui.TalkActivityTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selviro.ai.R;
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

import unnamed.PrefsCache;

@RunWith(RobolectricTestRunner.class)
public class ConvFtfTranslationActivityTest {

    private TalkActivityTestSupport support;
    private ActivityController<ConvFtfTranslationActivity> controller;

    @Before
    public void setUp() {
        support = new TalkActivityTestSupport();
        // ct_lang_in and ct_lang_out set Chinese as the source and English as the target before
        // the activity reads them at setup.
        PrefsCache.getInstance().putString("ct_lang_in", "zh-CN");
        PrefsCache.getInstance().putString("ct_lang_out", "en-US");
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void eachHalfShowsTheConversationInItsOwnLanguage() throws Exception {
        support.server.setPaid(true);   // usage stays checked; the stand-in answers paid for this test
        controller = Robolectric.buildActivity(ConvFtfTranslationActivity.class).setup();
        ConvFtfTranslationActivity activity = controller.get();
        // Each half's hint is in that half's language.
        assertEquals("点击按钮开始说话", activity.binding.tvSrcHint.getText().toString());
        assertEquals("Tap the button to speak", activity.binding.tvOutHint.getText().toString());

        tap(activity.binding.btnSrcTalk);
        // Role.A means the source side holds the turn; null means no turn is open.
        await(() -> activity.role == Role.A);
        // 48000 bytes at 32000 bytes per second is 1.5 s of audio.
        support.speak(48000, () -> rows(activity).size() == 1);   // 1.5 s in Chinese
        tap(activity.binding.btnSrcTalk);
        // Waits until the turn has closed and the first row's translation has arrived.
        await(() -> activity.role == null && translated(activity, 0));
        Thread.sleep(200);   // the engine closes the finished turn before the next one starts
        tap(activity.binding.btnOutTalk);
        // No wait is needed here, because tap has already idled the looper.
        assertEquals(Role.B, activity.role);
        assertEquals("Listening, tap again to finish", activity.binding.tvOutHint.getText().toString());
        tap(activity.binding.btnSrcTalk);   // the other side is talking: ignored
        idle();
        assertEquals(Role.B, activity.role);
        support.speak(64000, () -> rows(activity).size() == 2);   // 2.0 s in English
        tap(activity.binding.btnOutTalk);
        await(() -> activity.role == null && translated(activity, 1));

        List<ChatListItem> rows = rows(activity);
        String aSaid = rows.get(0).getSrc();
        String aTranslated = rows.get(0).getTrans();
        String bSaid = rows.get(1).getSrc();
        String bTranslated = rows.get(1).getTrans();
        assertEquals("1.5 seconds of audio", aSaid);
        assertTrue(aTranslated, aTranslated.startsWith("[en] "));
        assertEquals("2.0 seconds of audio", bSaid);
        // B spoke English, so its translation goes into Chinese and starts with [zh.
        assertTrue(bTranslated, bTranslated.startsWith("[zh"));
        // The source half (Chinese) shows A's words and B's translation; the other half the reverse.
        assertEquals(List.of(aSaid, bTranslated), texts(activity.binding.rvSource));
        assertEquals(List.of(aTranslated, bSaid), texts(activity.binding.rvTarget));

        activity.binding.ivSwap.performClick();
        assertEquals("en-US", activity.srcLang);
        assertEquals("Tap the button to speak", activity.binding.tvSrcHint.getText().toString());
        // After the swap, the source half takes English and shows the lines that were in the
        // target half.
        assertEquals(List.of(aTranslated, bSaid), texts(activity.binding.rvSource));

        activity.binding.ivMore.performClick();
        // Clear goes through a confirm dialog; the records are emptied only after the confirm.
        activity.moreMenu.getContentView().findViewById(R.id.ll_clear).performClick();
        idle();
        activity.confirmDialog.confirmView.performClick();
        idle();
        assertTrue(rows(activity).isEmpty());
        // With no rows, the source half's welcome view shows again.
        assertEquals(View.VISIBLE, activity.binding.tvSrcWelcome.getVisibility());
    }

    private static List<String> texts(RecyclerView list) {
        // An exact 1080×1600 layout makes the list create its row views. Only rows that fit on
        // screen are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_conv_text)).getText().toString());
        }
        return out;
    }

    /** Taps and lets the main looper run past the button's repeat guard. */
    private static void tap(View button) {
        button.performClick();
        idle();
        idle();
    }

    private static boolean translated(ConvFtfTranslationActivity activity, int index) {
        List<ChatListItem> rows = rows(activity);
        // An empty translation means the row has not been translated yet.
        return rows.size() > index && !rows.get(index).getTrans().isEmpty();
    }

    private static List<ChatListItem> rows(ConvFtfTranslationActivity activity) {
        List<ChatListItem> list = activity.viewModel.getRecords().getValue();
        // A null value before the first post counts as no rows.
        return list == null ? Collections.emptyList() : list;
    }
}
