/*
 * Tests RecordActivity recording from a fed microphone. A paid session fills the transcript and is
 * saved under a name. An unpaid press opens the recharge tip, and a save right after starting gets
 * the too-short tip. Rotation keeps the recording going. Before the activity is built with lang
 * en-US, RecordsTestSupport prepares the app and repository and ShadowMediaCodec gets a
 * pass-through AAC encoder. Paid tests call setPaid(true) on the StandInServer before pressing
 * ivControl.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;

import com.selviro.ai.R;
import com.selviro.ai.data.RecordPartListItem;
import com.selviro.ai.database.entity.RecordInfoEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;

import stubs.server.StandInServer;
import unnamed.RecordRepository;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;

    @Before
    public void setUp() {
        Application app = RecordsTestSupport.setUp();
        // The microphone feed is set up before the activity is built.
        RecordsTestSupport.feedMicrophone(app);
        // the AAC encoder of this test passes the PCM through
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in)));
        // lang in the intent is the recognition language, en-US here.
        controller = Robolectric.buildActivity(RecordActivity.class,
                new Intent(app, RecordActivity.class).putExtra("lang", "en-US")).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        RecordsTestSupport.tearDown();
        ShadowMediaCodec.clearCodecs();
        controller.pause().stop().destroy();
    }

    @Test
    public void recordedSpeechFillsTheScreen_namedSaveKeepsItAndOpensSummary() throws Exception {
        StandInServer.start().setPaid(true);
        activity.binding.ivControl.performClick();
        RecordsTestSupport.await(() -> activity.viewModel.isStarted());

        // Waits for a first transcript part ending in the recogniser's "seconds of audio" text and
        // for the recording to be long enough to save.
        RecordsTestSupport.await(() -> {
            List<RecordPartListItem> parts = activity.viewModel.getContentList().getValue();
            return parts != null && !parts.isEmpty() && parts.get(0).getText().endsWith("seconds of audio")
                    && !activity.viewModel.isTooShort();
        });
        assertEquals(View.VISIBLE, activity.binding.rvContent.getVisibility());
        assertTrue(activity.binding.rvContent.getAdapter().getItemCount() > 0);

        activity.binding.llSave.performClick();
        RecordsTestSupport.idle();
        assertTrue(activity.nameDialog.isAdded());
        // Calling the name dialog's listener directly stands for typing the name and confirming.
        activity.nameDialog.listener.onConfirm("Team meeting");

        // Saving runs asynchronously; exactly one stored record and a finishing activity show that
        // it is done.
        RecordsTestSupport.await(() -> RecordRepository.getInstance().getAllSync().size() == 1 && activity.isFinishing());
        RecordInfoEntity saved = RecordRepository.getInstance().getAllSync().get(0);
        assertEquals("Team meeting", saved.getTitle());
        // A record made on this screen is TYPE_PHONE, as opposed to the TYPE_IMPORT of an imported
        // file.
        assertEquals(RecordInfoEntity.TYPE_PHONE, saved.getRecordType());
        assertTrue(saved.getTextData().endsWith("seconds of audio"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordSummaryActivity.class.getName(), next.getComponent().getClassName());
        // The summary screen is opened with the saved record's id.
        assertEquals(saved.getId(), next.getLongExtra("id", -1));
    }

    @Test
    public void unpaidUsageShowsRechargeDialogAndDoesNotRecord() throws Exception {
        // Without setPaid(true) the usage check refuses, so nothing starts.
        activity.binding.ivControl.performClick();
        RecordsTestSupport.await(() -> activity.tipDialog.isAdded());
        assertFalse(activity.viewModel.isStarted());
    }

    @Test
    public void tooShortTipAfterTheUsagePromptHasItsOwnButton() throws Exception {
        activity.binding.ivControl.performClick();
        RecordsTestSupport.await(() -> activity.tipDialog.isAdded());
        // The recharge tip is cancelled and awaited gone so the later tip is read from a fresh
        // showing.
        activity.tipDialog.cancelView.performClick();
        RecordsTestSupport.await(() -> !activity.tipDialog.isAdded());
        StandInServer.start().setPaid(true);
        activity.binding.ivControl.performClick();
        RecordsTestSupport.await(() -> activity.viewModel.isStarted());

        // Saving right after the start, before enough audio is in, shows the too-short message
        // with a plain confirm button; clicking it opens no other screen.
        activity.binding.llSave.performClick();
        RecordsTestSupport.await(() -> activity.tipDialog.isAdded());
        assertEquals(activity.getString(R.string.ysai_record_too_short), activity.tipDialog.messageView.getText().toString());
        assertEquals(activity.getString(R.string.uibase_confirm), activity.tipDialog.confirmView.getText().toString());
        activity.tipDialog.confirmView.performClick();
        RecordsTestSupport.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rotationWhileRecordingKeepsTheRecordingGoing() throws Exception {
        StandInServer.start().setPaid(true);
        activity.binding.ivControl.performClick();
        RecordsTestSupport.await(() -> activity.viewModel.isStarted());

        // recreate() rebuilds the activity as on rotation, and controller.get() then returns the
        // new instance, whose view model still reports the recording started.
        controller.recreate();
        activity = controller.get();
        RecordsTestSupport.idle();
        assertTrue(activity.viewModel.isStarted());
        assertEquals(View.VISIBLE, activity.binding.llSave.getVisibility());
        // The rebuild stores nothing.
        assertTrue(RecordRepository.getInstance().getAllSync().isEmpty());
    }
}
