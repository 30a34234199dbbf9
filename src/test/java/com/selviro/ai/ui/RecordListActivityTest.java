/*
 * Tests RecordListActivity: listing saved records, deleting one after a confirm, and importing a
 * WAV file. setUp saves two records before launch, so the list starts with two rows. The import
 * part writes a 3 s tone as a WAV file in the cache directory and imports it in English. It then
 * names the record and checks its stored type, duration, text and audio file.
 */
package com.selviro.ai.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.selviro.ai.data.AudioRecordListItem;
import com.selviro.ai.database.entity.RecordInfoEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.server.SpeechTestSupport;
import unnamed.CardRecorder;
import unnamed.RecordRepository;

@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {

    private Application app;
    private ActivityController<RecordListActivity> controller;
    private RecordListActivity activity;

    @Before
    public void setUp() {
        app = RecordsTestSupport.setUp();
        for (String title : new String[]{"Monday", "Tuesday"}) {
            RecordInfoEntity e = new RecordInfoEntity();
            e.setTitle(title);
            // The add time is the title length, so Monday gets 6 and Tuesday 7.
            e.setAddTime(title.length());
            RecordRepository.getInstance().saveSync(e);
        }
        controller = Robolectric.buildActivity(RecordListActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        RecordsTestSupport.tearDown();
        controller.pause().stop().destroy();
    }

    private List<AudioRecordListItem> rows() {
        // Returns the view model's current list as posted.
        return activity.viewModel.getRecordList().getValue();
    }

    @Test
    public void showsSavedRecords_deleteAfterConfirm_importedWavIsRecognisedAndSaved() throws Exception {
        RecordsTestSupport.await(() -> rows().size() == 2 && activity.adapter.getItemCount() == 2);
        // Tuesday, with the larger add time, is listed first.
        assertEquals("Tuesday", rows().get(0).getTitle());

        // Asks to delete the first row; nothing is removed until the tip dialog is confirmed.
        activity.showDeleteConfirm(rows().get(0));
        RecordsTestSupport.idle();
        activity.tipDialog.confirmView.performClick();
        RecordsTestSupport.await(() -> rows().size() == 1);
        assertEquals("Monday", rows().get(0).getTitle());

        // a 3 s WAV file made here is imported in English
        byte[] pcm = SpeechTestSupport.tone(3 * 16000 * 2);
        File wav = new File(app.getCacheDir(), "talk.wav");
        try (FileOutputStream out = new FileOutputStream(wav)) {
            // The header describes the PCM length at 16000 Hz and one channel, and the samples
            // follow it.
            out.write(CardRecorder.wavHeader(pcm.length, 16000, 1));
            out.write(pcm);
        }
        // Set directly instead of through a picker so the import is recognised in en-US.
        activity.importLang = "en-US";
        activity.importAudioFile(Uri.fromFile(wav));
        RecordsTestSupport.await(() -> activity.nameDialog.isAdded());
        activity.nameDialog.listener.onConfirm("Imported talk");

        RecordsTestSupport.await(() -> rows().size() == 2);
        RecordInfoEntity imported = RecordRepository.getInstance().getAllSync().stream()
                .filter(r -> "Imported talk".equals(r.getTitle())).findFirst().get();
        assertEquals(RecordInfoEntity.TYPE_IMPORT, imported.getRecordType());
        // 96000 bytes at 32000 bytes per second is 3000 ms.
        assertEquals(3000, imported.getDuration());
        assertTrue(imported.getTextData(), imported.getTextData().contains("seconds of audio"));
        // The imported audio is kept as a file at the stored path.
        assertTrue(new File(imported.getFilePath()).exists());
    }
}
