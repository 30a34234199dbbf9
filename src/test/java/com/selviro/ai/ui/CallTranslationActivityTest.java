/*
 * Runs the call translation, saved-session list and call recording screens end to end under
 * Robolectric, with SpeechTestSupport providing the speech and translation servers. setUp replaces
 * the recorder source so that each reading thread drains its own queue: the thread named
 * call-downlink reads downlink, and every other thread reads mic. This lets a test speak for
 * either side of a call. Each session test first puts the phone off-hook so that the waiting start
 * can proceed, feeds PCM through say, then checks transcripts, translations, saved records and
 * lists. tearDown destroys the window service and the activity before the support's own teardown.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.server.SpeechTestSupport.await;
import static stubs.server.SpeechTestSupport.idle;
import static stubs.server.SpeechTestSupport.pick;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.selviro.ai.R;
import com.selviro.ai.data.CallTransInfoListItem;
import com.selviro.ai.data.ChatListItem;
import com.selviro.ai.service.CallTransFloatWindowService;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import stubs.server.SpeechTestSupport;
import unnamed.CallTransStore;
import unnamed.CallTranslationViewModel;
import unnamed.PrefsCache;
import unnamed.RecordRepository;

@RunWith(RobolectricTestRunner.class)
public class CallTranslationActivityTest {

    private SpeechTestSupport support;
    /** The user's side (the microphone) and the other party's side (the call's downlink). */
    private final ConcurrentLinkedQueue<byte[]> mic = new ConcurrentLinkedQueue<>();
    /**
     * Chunks are consumed in the order they are added. An empty queue makes a read return 0 bytes.
     */
    private final ConcurrentLinkedQueue<byte[]> downlink = new ConcurrentLinkedQueue<>();
    private ActivityController<?> controller;
    /**
     * Set only when a test starts the floating window, which is why tearDown checks for null.
     */
    private ServiceController<CallTransFloatWindowService> window;

    @Before
    public void setUp() {
        // The server stand-in (iFlytek API backend, Azure translator) and a bound AudioRecordService.
        support = new SpeechTestSupport();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting the overlay permission lets the floating window service show its view.
        ShadowSettings.setCanDrawOverlays(true);
        // Replaces the support's microphone: each side reads its own queue.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each thread keeps its own current chunk and read position, so the two sides reading
            // at the same time never share a position.
            private final java.util.Map<String, byte[]> current = new java.util.concurrent.ConcurrentHashMap<>();
            private final java.util.Map<String, Integer> offset = new java.util.concurrent.ConcurrentHashMap<>();

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                String t = Thread.currentThread().getName();
                // The reading thread's name decides the side; any thread not named call-downlink
                // counts as the microphone.
                ConcurrentLinkedQueue<byte[]> queue = t.equals("call-downlink") ? downlink : mic;
                byte[] cur = current.get(t);
                int off = offset.getOrDefault(t, 0);
                // When no chunk is held or the held one is used up, the next queued chunk replaces
                // it. For example, a 3840-byte chunk read with sizeInBytes 2560 gives 2560 bytes,
                // then 1280, then moves on to the next chunk.
                if (cur == null || off >= cur.length) {
                    cur = queue.poll();
                    off = 0;
                    // On an empty queue the spent chunk stays in place, so the next read polls
                    // again.
                    if (cur == null) return 0;
                    current.put(t, cur);
                }
                int n = Math.min(sizeInBytes, cur.length - off);
                System.arraycopy(cur, off, audioData, offsetInBytes, n);
                offset.put(t, off + n);
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        if (window != null) window.destroy();
        if (controller != null) controller.pause().stop().destroy();
        support.tearDown();
    }

    @Test
    public void translatesBothSidesOfACallAndSavesTheSessionUnderAName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // cat_lang_in and cat_lang_out hold the source and target languages the screen loads at
        // setup. Tibetan is chosen here so that the first start hits the Chinese-only rule.
        PrefsCache.getInstance().putString("cat_lang_in", "cn_tibetan");
        PrefsCache.getInstance().putString("cat_lang_out", "en-US");
        ActivityController<CallTranslationActivity> c = Robolectric.buildActivity(CallTranslationActivity.class).setup();
        controller = c;
        CallTranslationActivity activity = c.get();

        // Tibetan goes only with Chinese: refused before anything starts.
        activity.binding.startButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.ysai_language_only_chinese_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.callViewModel.isRunning());

        pick(activity, activity.binding.sourceLangLayout, "en-US");
        pick(activity, activity.binding.targetLangLayout, "ja-JP");
        // Picking a language writes it back under the same keys.
        assertEquals("en-US", PrefsCache.getInstance().getString("cat_lang_in", ""));
        assertEquals("ja-JP", PrefsCache.getInstance().getString("cat_lang_out", ""));

        // No call yet: the waiting dialog polls until the call is up, then the session starts.
        Thread.sleep(1100);
        activity.binding.startButton.performClick();
        // With the phone idle, start shows the waiting dialog instead of running the session.
        await(() -> activity.callWaitingDialog != null && activity.callWaitingDialog.isAdded());
        assertFalse(activity.callViewModel.isRunning());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The waiting dialog polls the call state. Once it sees off-hook, the session runs and the
        // dialog is removed.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        await(() -> activity.callViewModel.isRunning());
        assertFalse(activity.callWaitingDialog.isAdded());

        // The floating window shows the running transcript.
        activity.binding.windowToggle.performClick();
        // The engine's external-audio mode may start DeviceRecordLiveService first: find the window's intent.
        Intent started = null;
        // Started-service intents are popped in order until the window's intent is found. Intents
        // before it, such as the engine's, are skipped.
        for (Intent i; started == null && (i = shadowOf(app).getNextStartedService()) != null; )
            if (CallTransFloatWindowService.class.getName().equals(i.getComponent().getClassName())) started = i;
        assertNotNull(started);
        // Robolectric only records startService, so the test builds the service from the same
        // intent and calls onCreate itself.
        window = Robolectric.buildService(CallTransFloatWindowService.class, started).create();
        assertTrue(CallTransFloatWindowService.isShowing());

        // At 32000 bytes per second, 51200 bytes is 1.6 s and 64000 bytes is 2.0 s. The server's
        // transcript names that length, which the assertions below match.
        say(mic, 51200, () -> translated(activity, CallTranslationViewModel.ROLE_ME) != null);
        say(downlink, 64000, () -> translated(activity, CallTranslationViewModel.ROLE_OTHER) != null);
        ChatListItem me = translated(activity, CallTranslationViewModel.ROLE_ME);
        ChatListItem other = translated(activity, CallTranslationViewModel.ROLE_OTHER);
        assertEquals("1.6 seconds of audio", me.getSrc());
        // My side is translated into the target language, hence [ja]. The other party is
        // translated back into the source language, hence [en].
        assertEquals("[ja] 1.6 seconds of audio", me.getTrans());
        assertEquals("2.0 seconds of audio", other.getSrc());
        assertEquals("[en] 2.0 seconds of audio", other.getTrans());
        idle();
        // Once a session has run, the latency label ends in ms and the timer has moved off its
        // zero text.
        assertTrue(activity.binding.latencyText.getText().toString().endsWith("ms"));
        assertFalse(TimeText.ZERO.equals(activity.binding.timerText.getText().toString()));
        assertTrue(window.get().tvContent.getText().toString().contains("[en] 2.0 seconds of audio"));

        // Stop asks for a name; confirming saves the session.
        activity.binding.stopButton.performClick();
        // Stop shows the naming dialog; nothing is saved until it is confirmed.
        await(() -> activity.recordNameDialog.isAdded());
        // The window closes with the session.
        List<String> stopped = new java.util.ArrayList<>();
        // Drains every stopped-service intent, because the window's stop may be mixed in among
        // others.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        assertTrue(stopped.contains(CallTransFloatWindowService.class.getName()));
        ((EditText) activity.recordNameDialog.getDialog().findViewById(R.id.et_input)).setText("Call with Tokyo");
        activity.recordNameDialog.getDialog().findViewById(R.id.tv_confirm).performClick();
        // A save both adds the session to CallTransStore and clears the live transcripts. Waiting
        // for both keeps the checks from racing the save.
        await(() -> !CallTransStore.getInstance().list().isEmpty()
                && activity.callViewModel.getTranscripts().getValue().isEmpty());
        CallTransInfoListItem saved = CallTransStore.getInstance().list().get(0);
        assertEquals("Call with Tokyo", saved.getName());
        assertTrue(saved.getContent().contains("[ja] 1.6 seconds of audio"));
        assertTrue(saved.getContent().contains("[en] 2.0 seconds of audio"));
    }

    @Test
    public void infoListShowsSavedSessionsOpensOneAndDeletesOneAfterConfirm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallTransStore.getInstance().insert("First call", "en-US", "ja-JP", 1000L, 61, "[]");
        ActivityController<CallTransInfoListActivity> c = Robolectric.buildActivity(CallTransInfoListActivity.class).setup();
        controller = c;
        CallTransInfoListActivity activity = c.get();
        await(() -> activity.adapter.getItemCount() == 1);

        // insert returns the new row's id, which is matched against the summary intent below.
        long second = CallTransStore.getInstance().insert("Second call", "en-US", "ja-JP", 2000L, 30,
                "[{\"id\":\"me-1\",\"role\":\"me\",\"src\":\"hello\",\"trans\":\"[ja] hello\"}]");
        // Pausing and resuming makes the list reload from the store and pick up the row inserted
        // after setup.
        c.pause().resume();
        await(() -> activity.adapter.getItemCount() == 2);
        // measure(0, 0) passes UNSPECIFIED specs; the layout that follows creates the row views
        // the test clicks.
        activity.binding.recyclerView.measure(0, 0);
        activity.binding.recyclerView.layout(0, 0, 1080, 1600);
        // The session inserted later is shown at position 0.
        assertEquals("Second call", ((android.widget.TextView) activity.binding.recyclerView.getChildAt(0)
                .findViewById(R.id.tv_info_name)).getText().toString());

        activity.binding.recyclerView.getChildAt(0).performClick();
        Intent summary = shadowOf(app).getNextStartedActivity();
        // -1 would mean the intent carries no id extra.
        assertEquals(second, summary.getLongExtra("id", -1));
        CallTransSummaryActivity summaryActivity = Robolectric.buildActivity(CallTransSummaryActivity.class, summary).setup().get();
        assertEquals("Second call", summaryActivity.titleView.getText().toString());
        // Each transcript entry in the JSON shows as its source line, then its translation, joined
        // by a newline.
        assertEquals("hello\n[ja] hello", summaryActivity.contentView.getText().toString());

        // Row 1 holds First call. Its delete button only asks; the item stays until the confirm.
        activity.binding.recyclerView.getChildAt(1).findViewById(R.id.tv_info_delete).performClick();
        idle();
        assertEquals(2, activity.adapter.getItemCount());   // not before the confirm
        activity.confirmDialog.confirmView.performClick();
        await(() -> activity.adapter.getItemCount() == 1);
        assertEquals(Collections.singletonList("Second call"), names(CallTransStore.getInstance().list()));
    }

    @Test
    public void callRecordOfBothSidesIsSavedAndListedWithItsTranscript() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<CallRecordActivity> c = Robolectric.buildActivity(CallRecordActivity.class).setup();
        controller = c;
        CallRecordActivity activity = c.get();

        // No call yet: start waits, and the recording begins once the call is up.
        activity.controlButton.performClick();
        // callWaiting turns true while start is waiting for a call to come up.
        await(() -> activity.callWaiting);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        await(() -> activity.viewModel.isStarted());

        say(mic, 51200, () -> activity.textView.getText().toString().equals("1.6 seconds of audio"));
        // The record view appends each side's transcript on a new line, in the order spoken.
        say(downlink, 64000, () -> activity.textView.getText().toString().equals("1.6 seconds of audio\n2.0 seconds of audio"));

        // Finish saves the record and opens its summary; the record list shows it.
        activity.controlButton.performClick();
        Intent[] summary = {null};
        // The assignment inside the condition keeps the first started activity, which must be the
        // record summary.
        await(() -> (summary[0] = shadowOf(app).getNextStartedActivity()) != null);
        long id = summary[0].getLongExtra(RecordSummaryActivity.EXTRA_ID, -1);
        // The saved text is the two transcripts joined by a newline.
        assertEquals("1.6 seconds of audio\n2.0 seconds of audio", RecordRepository.getInstance().getSync(id).getTextData());
        RecordListActivity list = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        await(() -> list.viewModel.getRecordList().getValue().size() == 1);
        assertEquals(id, list.viewModel.getRecordList().getValue().get(0).getId());
    }

    /** Speaks bytes of PCM on one side, then a pause that ends the sentence, and waits for done. */
    private void say(ConcurrentLinkedQueue<byte[]> side, int bytes, java.util.function.BooleanSupplier done) throws Exception {
        // Audio is queued in 3840-byte chunks, one every 100 ms. For example, 51200 bytes gives 13
        // full chunks and a last one of 1280.
        byte[] pcm = SpeechTestSupport.tone(bytes);
        for (int off = 0; off < bytes; off += 3840) {
            byte[] piece = new byte[Math.min(3840, bytes - off)];
            System.arraycopy(pcm, off, piece, 0, piece.length);
            side.add(piece);
            Thread.sleep(100);
        }
        // Waiting for the queue to drain keeps the closing pause from being read before the
        // speech.
        await(side::isEmpty);
        // 2560 bytes of zeros form the silence that ends the sentence.
        side.add(new byte[2560]);
        await(done);
    }

    private static ChatListItem translated(CallTranslationActivity activity, String role) {
        List<ChatListItem> rows = activity.callViewModel.getTranscripts().getValue();
        // null until the view model has posted any transcript.
        if (rows == null) return null;
        for (ChatListItem row : rows) {
            // Returns the first row of that role whose translation is non-empty; rows still
            // waiting for a translation are skipped.
            if (role.equals(row.getRole()) && row.getTrans() != null && !row.getTrans().isEmpty()) return row;
        }
        return null;
    }

    private static List<String> names(List<CallTransInfoListItem> items) {
        List<String> names = new java.util.ArrayList<>();
        for (CallTransInfoListItem item : items) names.add(item.getName());
        return names;
    }

    private static final class TimeText {
        /**
         * The timer's text at zero, used to tell a moving timer from an unstarted one.
         */
        static final String ZERO = unnamed.TimeFormat.formatDuration(0L);
    }
}
